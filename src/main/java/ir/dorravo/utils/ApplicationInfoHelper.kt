/*
 * Takes a Context but keeps no state; initialize passes one to AttributionManager.
 */
package ir.dorravo.utils

import android.content.Context
import javax.inject.Inject

internal class ApplicationInfoHelper @Inject constructor(context: Context)

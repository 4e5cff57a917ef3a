/*
 * Empty injectable class that initialize passes to UserIdManager.
 */
package ir.dorravo.core

import javax.inject.Inject

internal class LegacySupport @Inject constructor()

/*
 * Mutable settings handed to ManifestInitializer; all start unset or false.
 */
package ir.dorravo

import javax.inject.Inject

internal class UserConfiguration @Inject constructor() {
    var trackerToken: String? = null
    var storeName: String? = null
    var deviceIdCollectionEnabled = false
}

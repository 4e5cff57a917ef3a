/*
 * Copies SDK settings from the application manifest metadata at startup. The app id is required,
 * and a missing or blank value is logged and thrown as MetrixManifestException, which ends the
 * load. The tracker token, store name and signature are applied only when present, so absent keys
 * leave earlier values in place.
 */
package ir.dorravo

import android.util.Log
import ir.dorravo.core.MetrixConfig
import ir.dorravo.utils.ManifestReader
import javax.inject.Inject

internal class ManifestInitializer @Inject constructor(
    private val manifestReader: ManifestReader,
    private val userConfiguration: UserConfiguration,
    private val sdkSignatureManager: SdkSignatureManager
) {
    fun load() {
        val appId = manifestReader.getMetaString("metrix_appId", null)
        if (appId == null) {
            Log.w("Metrix", "Unable to find appId in application manifest")
            throw MetrixManifestException("Unable to find appId in application manifest")
        }
        if (appId.isBlank()) {
            Log.w("Metrix", "Invalid appId provided in application manifest")
            throw MetrixManifestException("Invalid appId provided in application manifest")
        }
        // This is set before the signature is checked, because verifyAndStoreSignature uses
        // MetrixConfig.appId as its key.
        MetrixConfig.appId = appId

        manifestReader.getMetaString("metrix_trackerToken", null)?.let {
            userConfiguration.trackerToken = it
        }
        manifestReader.getMetaString("metrix_storeName", null)?.let {
            userConfiguration.storeName = it
        }
        manifestReader.getMetaString("metrix_signature", null)?.let {
            sdkSignatureManager.verifyAndStoreSignature(it)
        }
        // Device id collection stays off unless the manifest enables it.
        userConfiguration.deviceIdCollectionEnabled = manifestReader.getMetaBoolean(
            "metrix_deviceId_collection_enabled",
            false
        )
    }
}

/*
 * Reads strings and booleans from the app's manifest meta-data, which is fetched from the package
 * manager on first use and then kept for the life of this reader.
 */
package ir.dorravo.utils

import android.content.Context
import android.content.pm.PackageManager
import javax.inject.Inject

internal class ManifestReader @Inject constructor(private val context: Context) {
    private val metaData by lazy {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    }

    /**
     * A missing bundle, a missing key or a value of another type yields the default.
     */
    fun getMetaString(key: String, default: String?): String? = metaData?.getString(key) ?: default

    fun getMetaBoolean(key: String, default: Boolean): Boolean = metaData?.getBoolean(key, default) ?: default
}

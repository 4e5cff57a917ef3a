/*
 * Turns SharedPreferences keys into Kotlin property delegates. Each delegate stores its value
 * under its key as a JSON string, using a Moshi adapter for the given class, and decodes that
 * string on every read.
 */
package ir.dorravo.utils

import android.content.Context
import com.squareup.moshi.Moshi
import javax.inject.Inject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Values kept as JSON in SharedPreferences, so that they outlive the process. */
internal class MetrixStorage @Inject constructor(context: Context) {
    private val preferences = context.getSharedPreferences("metrix_storage", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().build()

    fun storedBoolean(key: String, default: Boolean) = storedObject(key, default, Boolean::class.javaObjectType)

    fun storedString(key: String, default: String) = storedObject(key, default, String::class.java)

    fun <T : Any> storedObject(key: String, default: T, type: Class<T>) = object : ReadWriteProperty<Any?, T> {
        private val adapter = moshi.adapter(type)

        // Nothing stored, or a stored JSON null, yields the default; malformed JSON throws from
        // fromJson.
        override fun getValue(thisRef: Any?, property: KProperty<*>) =
            preferences.getString(key, null)?.let(adapter::fromJson) ?: default

        // apply() writes to disk in the background, but the next read sees the new value at once.
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            preferences.edit().putString(key, adapter.toJson(value)).apply()
    }
}

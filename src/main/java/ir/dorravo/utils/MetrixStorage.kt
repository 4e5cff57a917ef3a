package ir.dorravo.utils

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import javax.inject.Inject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Values kept in SharedPreferences, objects as JSON, so that they outlive the process. */
internal class MetrixStorage @Inject constructor(context: Context) {
    private val preferences = context.getSharedPreferences("metrix_storage", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().build()

    inner class StoredValue<T>(
        private val read: SharedPreferences.() -> T,
        private val write: SharedPreferences.Editor.(T) -> Unit
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = preferences.read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) =
            preferences.edit().apply { write(value) }.apply()
    }

    fun storedBoolean(key: String, default: Boolean) =
        StoredValue({ getBoolean(key, default) }, { putBoolean(key, it) })

    fun storedString(key: String, default: String) =
        StoredValue({ getString(key, null) ?: default }, { putString(key, it) })

    fun <T : Any> storedObject(key: String, default: T, type: Class<T>): StoredValue<T> {
        val adapter = moshi.adapter(type)
        return StoredValue({ getString(key, null)?.let(adapter::fromJson) ?: default }, { putString(key, adapter.toJson(it)) })
    }
}

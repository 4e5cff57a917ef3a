/*
 * Shared logger that writes to android.util.Log, with each message followed by its key-value pairs
 * as a list.
 */
package ir.dorravo.utils.log

import android.util.Log

internal object MetrixLog {
    val logger = Logger()

    class Logger {
        fun debug(tag: String, message: String, vararg data: Pair<String, Any?>) {
            // For example, debug("Net", "Sent", "id" to 1) logs "Sent [(id, 1)]".
            Log.d(tag, "$message ${data.toList()}")
        }

        fun info(tag: String, message: String, vararg data: Pair<String, Any?>) {
            Log.i(tag, "$message ${data.toList()}")
        }

        fun infoWithThrowable(tag: String, message: String, throwable: Throwable, vararg data: Pair<String, Any?>) {
            Log.i(tag, "$message ${data.toList()}", throwable)
        }
    }
}

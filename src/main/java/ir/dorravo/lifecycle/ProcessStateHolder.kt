/*
 * Foreground flag set by the activity callbacks; Volatile makes each write visible to other
 * threads.
 */
package ir.dorravo.lifecycle

internal object ProcessStateHolder {
    @Volatile
    var isInForeground = false
}

/*
 * Callback for the user id; as a fun interface it accepts a lambda.
 */
package ir.dorravo

fun interface UserIdListener {
    fun onUserIdReceived(userId: String)
}

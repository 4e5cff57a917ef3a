package ir.dorravo

import ir.dorravo.core.MetrixUtils

/**
 * Sets the user id listener on [userIdManager] and, if a user id is already stored,
 * notifies the listener on the main thread.
 */
internal class UserIdListenerSetter(
    private val userIdManager: UserIdManager,
    private val listener: UserIdListener,
) : () -> Unit {
    override fun invoke() {
        // Stores the listener first, so an id set later also reaches it through UserIdManager.
        userIdManager.userIdListener = listener
        val currentUserId = userIdManager.getUserId()
        val pendingCallback = userIdManager.userIdListener
        // An empty string means no user id is stored, so nothing is replayed.
        if (currentUserId.isNotEmpty() && pendingCallback != null) {
            MetrixUtils.postOnMain {
                // Reads the id again on the main thread, which delivers the latest value if it
                // changed after posting.
                pendingCallback.onUserIdReceived(userIdManager.getUserId())
            }
        }
    }
}

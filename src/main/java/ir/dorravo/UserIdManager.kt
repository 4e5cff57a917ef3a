/*
 * Stores the user id in MetrixStorage and announces each new one. setUserId saves a non-null id
 * and pushes true into the MetrixLifecycle state subject, on which AttributionManager requests
 * attribution. It then calls the listener on the main thread, but only while the process is in the
 * foreground.
 */
package ir.dorravo

import ir.dorravo.core.LegacySupport
import ir.dorravo.core.MetrixLifecycle
import ir.dorravo.core.MetrixUtils
import ir.dorravo.lifecycle.ProcessStateHolder
import ir.dorravo.utils.MetrixStorage
import ir.dorravo.utils.log.MetrixLog
import javax.inject.Inject

internal class UserIdManager @Inject constructor(
    private val metrixLifecycle: MetrixLifecycle,
    private val legacySupport: LegacySupport,
    metrixStorage: MetrixStorage
) {
    private val userIdStorage = metrixStorage.storedString("metrix_user_id", "")
    private var storedUserId by userIdStorage

    var userIdListener: UserIdListener? = null

    fun getUserId(): String {
        return storedUserId
    }

    fun setUserId(userId: String?) {
        // A null id is ignored, so nothing is stored, emitted or reported.
        if (userId != null) {
            MetrixLog.logger.info("Event", "Updating userId", "New id" to userId)
            storedUserId = userId
            metrixLifecycle.stateSubject.accept(true)
            val listener = userIdListener
            if (ProcessStateHolder.isInForeground && listener != null) {
                MetrixUtils.postOnMain {
                    listener.onUserIdReceived(userId)
                }
            }
        }
    }

}

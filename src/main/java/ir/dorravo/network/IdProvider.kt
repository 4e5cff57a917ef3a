package ir.dorravo.network

import ir.dorravo.UserIdManager

internal class IdProvider(private val userIdManager: UserIdManager) {
    fun getId() = userIdManager.getUserId()
}

/*
 * Adapts a chat participant to the message-kit IUser interface, with each getter returning userId,
 * userName or userAvatar unchanged.
 */
package com.qualanor.android.models

import tz.co.hosannahighertech.messagekit.commons.models.IUser

data class ChatUser(
        val userId: String,
        val userName: String,
        val userAvatar: String
) :IUser {

    override fun getId(): String {
        return userId
    }

    override fun getName(): String {
        return userName
    }

    override fun getAvatar(): String {
        return userAvatar
        }

}

/*
 * Adapts a chat message to the message-kit IMessage interface. Each getter returns one constructor
 * property unchanged: chatId, message, userChat and dateCreated.
 */
package com.qualanor.android.models

import java.util.Date

import tz.co.hosannahighertech.messagekit.commons.models.IMessage
import tz.co.hosannahighertech.messagekit.commons.models.IUser

data class ChatMessage(
        val chatId: String,
        val message: String,
        val userChat: IUser,
        val dateCreated: Date
        ) : IMessage {
    override fun getId(): String {
        return chatId
    }

    override fun getText(): String {
        return message
    }

    override fun getUser(): IUser {
        return userChat
    }

    override fun getCreatedAt(): Date {
        return dateCreated
    }

}

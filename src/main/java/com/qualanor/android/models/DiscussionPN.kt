/*
 * A plain holder for a discussion id, user id, title and message, all copied from the constructor
 * arguments in init.
 */
package com.qualanor.android.models

class DiscussionPN (discussionId: Int, userId: Int, title: String, message: String) {
    var discussionId: Int = 0
    var userId: Int = 0
    var title: String = ""
    var message: String = ""

    init {
        this.discussionId = discussionId
        this.userId = userId
        this.title = title
        this.message = message
    }
}

/*
 * Builds a post or reply request body, tagged with a fixed "android" creator and updater.
 */
package com.qualanor.android.models

import org.apache.commons.text.StringEscapeUtils

class CommunityPutPost (discussionId: Int, message: String, userId: Int, postId: String?, replyId: String?, type: String) {
    var discussionId: Int = 0
    val createdBy = "android"
    var userId: Int = 0
    val updatedBy = "android"
    val message: String
    val postId: String
    val replyId: String
    var type: String = ""

    init {
        this.discussionId = discussionId
        this.userId = userId
        this.type = type
        // Null ids become empty strings, so these fields are never null.
        this.postId = postId ?: ""
        this.replyId = replyId ?: ""
        // The message is JSON-escaped once here, so a"b is stored as a\"b.
        this.message = StringEscapeUtils.escapeJson(message)
    }
}

/*
 * Builds the body for creating a comment: init escapes the text for JSON once, and sets both audit
 * fields to android.
 */
package com.qualanor.android.models

import org.apache.commons.text.StringEscapeUtils

class CommentCreate internal constructor(comment: String, val userId: Int, val bookId: Int) {
    val comment: String
    val createdBy: String
    val updatedBy: String

    init {
        createdBy = "android"
        updatedBy = "android"
        // Callers pass raw text, because text that is already escaped would be escaped a second
        // time here.
        this.comment = StringEscapeUtils.escapeJson(comment)
    }
}

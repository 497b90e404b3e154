/*
 * Holds a comment's id, optional text and author; hasComment is true only for non-null, non-empty
 * text.
 */
package com.qualanor.android.models

class Comment (val id: Int, val comment: String?, val User: User) {
    fun hasComment (): Boolean {
        return (this.comment != null && this.comment.isNotEmpty())
    }
}

/*
 * Carries the book ids chosen in a poll vote, always tagged as created by android.
 */
package com.qualanor.android.models

class ClubPollVote(bookIds: IntArray) {
    val bookIds: IntArray = bookIds
    val createdBy: String = "android"
}

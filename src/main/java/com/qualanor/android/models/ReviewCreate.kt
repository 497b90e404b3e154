/*
 * Builds a review to be created, with the text JSON-escaped when the object is made.
 */
package com.qualanor.android.models

import org.apache.commons.text.StringEscapeUtils

class ReviewCreate(
    review: String,
    val endorsements: List<Int>,
    val scoreId: Double
) {

    val createdBy: String = "android"
    val updatedBy: String = "android"
    val review: String

    init {
        // Quotes, backslashes and newlines become escape sequences, so the stored review differs
        // from the constructor argument.
        val escapedReview: String = StringEscapeUtils.escapeJson(review)
        this.review = escapedReview
    }

}

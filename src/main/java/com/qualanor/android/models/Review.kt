/*
 * Holds a read-only review whose nullable fields are private and exposed through getter methods,
 * plus two checks for whether text or a rating is present.
 */
package com.qualanor.android.models

class Review(
    val id: Int, private val review: String?,
    private val star_rating: Double?,
    private val read_started: String?,
    private val read_finished: String?
) {

    fun getReview(): String? {
        return this.review
    }

    fun getStar_rating(): Double? {
        return this.star_rating
    }

    fun getRead_started(): String? {
        return this.read_started
    }

    fun getRead_finished(): String? {
        return this.read_finished
    }

    /**
     * Whitespace-only text still counts as a comment.
     */
    fun hasComment(): Boolean {
        return this.review != null && this.review.isNotEmpty()
    }

    /**
     * A rating of null or 0.0 reports no rate, while 3.5 reports one.
     */
    fun hasRate(): Boolean {
        return this.star_rating != null && this.star_rating > 0
    }
}

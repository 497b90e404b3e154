/*
 * Mirrors Review with the same private fields, getters and presence checks, and adds a nullable
 * User for the reviewer.
 */
package com.qualanor.android.models

class Reviews(val id: Int, private val review: String?,
                         private val star_rating: Double?,
                         private val read_started: String?,
                         private val read_finished: String?,
                         val User: User?) {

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
     * Returns false for null or empty text, but a string of only spaces counts as a comment.
     */
    fun hasComment(): Boolean {
        return this.review != null && this.review.isNotEmpty()
    }

    /**
     * Returns false for null, zero or negative ratings.
     */
    fun hasRate(): Boolean {
        return this.star_rating != null && this.star_rating > 0
    }

}

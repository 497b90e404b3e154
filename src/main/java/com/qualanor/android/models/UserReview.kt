/*
 * Pairs a possibly null Review with a User; both checks report false without a review.
 */
package com.qualanor.android.models

class UserReview (val review: Review?, val User: User) {

    fun hasComment(): Boolean {
        return review != null && review.hasComment()
    }

    fun hasRate(): Boolean {
        return review != null && review.hasRate()
    }

}

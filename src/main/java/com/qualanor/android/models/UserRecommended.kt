/*
 * Pairs a user id with an email address.
 */
package com.qualanor.android.models

data class UserRecommended (
        val userId: Int,
        val email: String
)

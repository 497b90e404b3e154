/*
 * Holds two user ids, userId and followedId, compared by both values.
 */
package com.qualanor.android.models

data class UserFollow(
        val userId: Int,
        val followedId: Int
)

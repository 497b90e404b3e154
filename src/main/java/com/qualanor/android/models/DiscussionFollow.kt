/*
 * An immutable value holding one user id, with data-class equality and copy.
 */
package com.qualanor.android.models

data class DiscussionFollow(
    val userId: Int
)

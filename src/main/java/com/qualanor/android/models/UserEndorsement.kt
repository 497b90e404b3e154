/*
 * Pairs an endorsement id with its Badge, held in BookBadge.
 */
package com.qualanor.android.models

data class UserEndorsement(
        val id: Int,
        val BookBadge: Badge
)

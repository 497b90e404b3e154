/*
 * Data class grouping a mutable feed list under an id and an optional label.
 */
package com.qualanor.android.models

data class FeedlyCollection(
    val feeds: ArrayList<FeedlyFeed>,
    val label: String?,
    val id: String
)

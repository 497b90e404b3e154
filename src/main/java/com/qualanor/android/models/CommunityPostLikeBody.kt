/*
 * Request body for liking a post by id on behalf of a user, always tagged as created by android.
 */
package com.qualanor.android.models

// Community-post-like model
class CommunityPostLikeBody(val postId: Int, val userId: Int) {
    val createdBy: String = "android"
}

package com.qualanor.android.models

// Community-post-like model
data class CommunityPostLikeResponse(val id: Int, val post_id: Int, val user_id: Int)

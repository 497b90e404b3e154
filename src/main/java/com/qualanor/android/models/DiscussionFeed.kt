/*
 * Groups posts under a feed. Construction stamps each post with this feed's id and skips the step
 * when the list is null.
 */
package com.qualanor.android.models

class DiscussionFeed(
    var id: Int,
    var description: String,
    var type: String,
    var Posts: ArrayList<CommunityPost>?
) {
    init {
        Posts?.let {
            for(post in it) {
                post.discussion_id = id
            }
        }
    }
}

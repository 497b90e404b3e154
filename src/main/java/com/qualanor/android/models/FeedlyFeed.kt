/*
 * Holds one feed's fields; contentType and collectionTitle stay mutable after construction.
 */
package com.qualanor.android.models

class FeedlyFeed(
    val id: String,
    val title: String,
    val visualUrl: String,
    var contentType:String?,
    val website: String,
    var collectionTitle: String?
) {
    /**
     * The constructor does not set this, so it stays an empty string until a caller assigns it.
     */
    var streamId:String = ""

    companion object {
        const val TYPE_NEWS = "article"
        const val TYPE_AUDIO = "audio"
        const val TYPE_VIDEO = "video"
    }
}

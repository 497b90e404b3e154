/*
 * Routes clicks on Feedly rows to the host Listing activity, reading all data from tags set on the
 * clicked view. onClick picks a handler by view id. Article clicks log an analytics event and open
 * the URL through the activity. Horizontal elements open either a stream detail or a user popup,
 * depending on the email tag.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.View

import com.qualanor.android.Analytics
import com.qualanor.android.R
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.models.FeedlyFeed

import java.lang.ref.WeakReference

class FeedlyItemClick(act: Listing) : View.OnClickListener {
    /**
     * Held weakly so the listener does not keep the activity reachable; a collected activity makes
     * clicks no-ops.
     */
    val ref = WeakReference(act)

    override fun onClick(v: View) {
        val act = ref.get() ?: return

        when (v.id) {
            R.id.feedly_article -> onFeedlyArticleClick(act, v)
            R.id.horizontal_element, R.id.text -> onHorizontalElementClick(act, v)
        }
    }

    fun onFeedlyArticleClick(act: Listing, v: View) {
        // Each tag must be a non-null String, or the cast throws.
        val url = v.getTag(R.string.tag_feedly_item_url) as String
        val title = v.getTag(R.string.tag_feedly_item_title) as String
        val collectionType = v.getTag(R.string.tag_feedly_item_type) as String
        // For example, "audio" logs podcast_url_clicked; any type other than audio or video counts
        // as news.
        val event = when (collectionType) {
            "audio" -> "podcast_url_clicked"
            "video" -> "video_url_clicked"
            else -> "news_url_clicked"
        }

        Analytics(act).contentView(url, event, title)
        act.external(url, title)
    }

    fun onHorizontalElementClick(act: Listing, v: View) {
        val userEmail: String? = v.getTag(R.string.tag_community_user_email) as String?

        if (userEmail.isNullOrEmpty()) {
            // A null or empty email means a feed collection, so all three feedly tags must be
            // present.
            val streamId = v.getTag(R.string.tag_feedly_stream_id) as String
            val collectionTitle = v.getTag(R.string.tag_feedly_collection_title) as String
            @Suppress("UNCHECKED_CAST")
            val elements = v.getTag(R.string.tag_feedly_related_feeds) as List<FeedlyFeed>
            act.feedlyStreamDetail(streamId, collectionTitle, elements)
        } else {
            // With an email, the user popup opens instead, with a fixed "Community View" origin.
            val i = Intent(act, UserDetailPopup::class.java)
            i.putExtra("email", userEmail)
            i.putExtra("origin", "Community View")

            act.startActivity(i)
        }
    }
}

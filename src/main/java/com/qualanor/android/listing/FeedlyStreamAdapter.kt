/*
 * Turns one stream and its related feeds into a flat list of typed rows, then binds each row to
 * one of three holder kinds. The constructor fills items once. It adds an optional strip of
 * related feeds, then, if the stream has entries, a header row followed by one row per entry.
 * headerTitle is chosen from the first related feed's content type and is shared state. It titles
 * the strip, picks the header text and tells each entry row which content type to report.
 */
package com.qualanor.android.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.models.FeedlyFeed
import com.qualanor.android.models.FeedlyStream

/**
 * Adapter for RecyclerView of the Feedly stream detail view.
 */
class FeedlyStreamAdapter
    (stream: FeedlyStream, feeds: List<FeedlyFeed>,
     val collectionTitle: String,
     val click: View.OnClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Fixed after init; getItemViewType and onBindViewHolder index into it by adapter position.
    val items = ArrayList<Item>()
    // Holds a string resource id, or 0 when there are no related feeds or their type is
    // unrecognised; 0 gives an empty header and entries bound as "article".
    var headerTitle = 0

    companion object {
        const val VIEW_FEEDS = 1
        const val VIEW_ARTICLES_HEADER = 2
        const val VIEW_ARTICLES_ITEM = 3
    }

    // content is a List<FeedlyFeed>, the FeedlyStream or one FeedlyStream.Item, matching viewType;
    // onBindViewHolder casts it accordingly.
    data class Item(val viewType: Int, val content: Any)

    init {
        /**
         * For example, 2 related feeds and 3 stream entries give 5 rows: feeds strip, header, then
         * the 3 entries.
         */
        if (feeds.isNotEmpty()) {
            items.add(Item(VIEW_FEEDS, feeds))
        }

        if (stream.items.isNotEmpty()) {
            var titleId = 0
            // The header type follows the content type of the related feeds, if there are any
            when (feeds.firstOrNull()?.contentType) {
                "article" -> titleId = R.string.community_news
                "video" -> titleId = R.string.community_videos
                "audio" -> titleId = R.string.community_podcasts
            }

            // Set only when the stream has entries, so an empty stream leaves 0 even when feeds
            // exist.
            headerTitle = titleId

            items.add(Item(VIEW_ARTICLES_HEADER, stream))
            stream.items.forEach {
                items.add(Item(VIEW_ARTICLES_ITEM, it))
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(pos: Int): Int = items[pos].viewType

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        val inflate = { res: Int ->
            LayoutInflater.from(parent.context).inflate(res, parent, false)
        }

        when (viewType) {
            VIEW_FEEDS -> {
                val vh = CommunityHorizontalVH(inflate(R.layout.community_adapter_horizontal),
                    click)
                vh.arrow.visibility = View.GONE
                return vh
            }

            VIEW_ARTICLES_HEADER -> {
                return ArticlesHeaderVH(inflate(R.layout.explore_label))
            }

            else -> {
                // Any view type other than the first two is inflated as an article row.
                return ArticlesItemVH(inflate(R.layout.feedly_article),
                    click)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val viewType = getItemViewType(pos)

        when(viewType) {
            VIEW_FEEDS -> {
                val vh = holder as CommunityHorizontalVH

                @Suppress("UNCHECKED_CAST")
                val feeds = items[pos].content as List<FeedlyFeed>

                val elements = feeds.map { feed ->
                    CommunityHorizontalVH.Element.from(holder.itemView.context, feed, feeds)
                }

                vh.bind(headerTitle, elements)
            }

            VIEW_ARTICLES_HEADER -> {

                val ctx = holder.itemView.context
                // News uses a fixed title; podcasts and videos format collectionTitle into their
                // string.
                val title = when(headerTitle) {
                    R.string.community_news -> ctx.getString(R.string.community_stream_title_news)

                    R.string.community_podcasts ->
                        String.format(ctx.getString(R.string.community_stream_title_podcasts),
                            collectionTitle)

                    R.string.community_videos ->
                        String.format(ctx.getString(R.string.community_stream_title_videos),
                            collectionTitle)

                    else -> ""
                }

                val vh = holder as ArticlesHeaderVH
                vh.bind(title)
            }

            VIEW_ARTICLES_ITEM -> {
                val item = items[pos].content as FeedlyStream.Item
                // Maps the header resource back to a content type for the row; an unmatched value,
                // including 0, yields "article".
                val contentType = when(headerTitle) {
                    R.string.community_podcasts -> "audio"
                    R.string.community_videos -> "video"
                    else -> "article"
                }

                val vh = holder as ArticlesItemVH
                vh.bind(item, contentType)
            }
        }
    }
}

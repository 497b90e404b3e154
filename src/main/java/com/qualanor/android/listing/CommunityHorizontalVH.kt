/*
 * Shows a titled row whose horizontal RecyclerView lists Element thumbnails built from feeds or
 * users. bind installs a fresh layout manager and Adapter each time. Adapter creates an ElementVH
 * for each item, and ElementVH styles the thumbnail and text from its Element. clickSet writes an
 * element's user email, related feeds, stream id and collection title into view tags and attaches
 * the one shared listener, so the listener can read which element was tapped from the tapped view.
 * The title label reuses the first element's tags.
 */
package com.qualanor.android.listing

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.FeedlyFeed
import com.qualanor.android.models.User
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView

class CommunityHorizontalVH(v: View, val click: View.OnClickListener?) : RecyclerView.ViewHolder(v) {
    val label: TextView
    val arrow: View
    val recycler: RecyclerView

    /**
     * title is a string resource id. A new Adapter is made on every call, so the rows shown match
     * elements.
     */
    fun bind(title: Int, elements: List<Element>) {
        label.setText(title)
        val layoutMgr = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

        // first element serves as the element that gets the click when label is clicked
        if (elements.size > 0) {
            clickSet(label, elements[0], click)
        } else {
            // With no elements, the title stops responding to clicks.
            label.setOnClickListener(null)
        }
        recycler.layoutManager = layoutMgr
        recycler.adapter = Adapter(elements, click)
    }

    class ElementVH(v: View, val click: View.OnClickListener?) : RecyclerView.ViewHolder(v) {
        val image: SimpleDraweeView
        val label: TextView
        val secondary: TextView
        val root: View

        /**
         * Rounded elements get a circular crop with the circle placeholder and background color,
         * and others get no rounding with the square ones. Both placeholders are centered inside
         * the view.
         */
        fun bind(element: Element) {
            image.setImageURI(element.image)
            var hierarchy = image.hierarchy

            val roundingParams: RoundingParams?
            val placeholderImage: Int
            val placeholderBg: Int
            if (element.roundedImage) {
                roundingParams = RoundingParams.asCircle()
                placeholderImage = R.drawable.placeholder_circle
                placeholderBg = R.color.placeholder_circle_bg
            } else {
                roundingParams = null
                placeholderImage = R.drawable.placeholder_square
                placeholderBg = R.color.placeholder_square_bg
            }
            hierarchy.setRoundingParams(roundingParams)
            hierarchy.setPlaceholderImage(placeholderImage, ScalingUtils.ScaleType.CENTER_INSIDE)
            hierarchy.setBackgroundImage(ColorDrawable(image.context.resources.getColor(placeholderBg)))

            var imageWidth = 0
            val res = itemView.context.resources
            if (element.label != null || element.secondary != null) {
                // only show text for image if at least one non-null
                if (element.label != null) {
                    label.text = element.label
                    label.visibility = View.VISIBLE
                } else {
                    label.visibility = View.GONE
                }
                if (element.secondary != null) {
                    secondary.text = element.secondary
                    secondary.visibility = View.VISIBLE
                } else {
                    secondary.visibility = View.GONE
                }
                // A label of "" is non-null, so it still counts as text: the label shows empty and
                // the smaller thumbnail size applies.
                imageWidth = res.getDimensionPixelSize(R.dimen.community_thumb_side)
            } else {
                // no text, so image should be bigger
                imageWidth = res.getDimensionPixelSize(R.dimen.community_thumb_side_big)
                label.visibility = View.GONE
                secondary.visibility = View.GONE
            }
            // Width and height get the same size, which keeps the thumbnail square. A null
            // layoutParams skips the resize.
            var laParams = image.layoutParams
            laParams?.width = imageWidth
            laParams?.height = imageWidth

            clickSet(root, element, click)
        }

        init {
            image = v.findViewById(R.id.image)
            label = v.findViewById(R.id.text1)
            label.setTypeface(Typefaces.get(v.context, "OpenSans-Regular.ttf"))
            secondary = v.findViewById(R.id.text2)
            secondary.setTypeface(Typefaces.get(v.context, "OpenSans-Regular.ttf"))
            root = v.findViewById(R.id.horizontal_element)
        }
    }

    class Adapter(val items: List<Element>, val click: View.OnClickListener?) : RecyclerView.Adapter<ElementVH>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ElementVH, position: Int) {
            holder.bind(items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.community_horizontal_element, parent, false)
            return ElementVH(v, click)
        }

    }

    companion object {
        fun clickSet(v: View, element: Element, click: View.OnClickListener?) {
            // set all possible tags of the clicked data
            v.setTag(R.string.tag_community_user_email, element.userEmail)
            v.setTag(R.string.tag_feedly_related_feeds, element.related)
            v.setTag(R.string.tag_feedly_stream_id, element.streamId)
            v.setTag(R.string.tag_feedly_collection_title, element.collectionTitle)
            // All four tags are overwritten on every call, so a recycled view carries only the
            // latest element's data. A null userEmail stores a null tag.
            v.setOnClickListener(click)
        }
    }

    /**
     * Only label and secondary may be null to hide text. userEmail defaults to null for feed
     * elements.
     */
    class Element constructor(val image: String, val label: String?, val secondary: String?, val roundedImage: Boolean, val related: List<FeedlyFeed>, val streamId: String, val collectionTitle: String, val userEmail: String? = null) {
        companion object {
            fun from(context: Context, feed: FeedlyFeed, related: List<FeedlyFeed>): Element {
                // Only video feeds get a title label and a round image. Any other feed has no
                // text, so ElementVH shows it at the big thumbnail size. A null collectionTitle
                // becomes "".
                val video = feed.contentType == "video"
                return Element(feed.visualUrl, if (video) feed.title else null, null, video, related, feed.streamId, feed.collectionTitle ?: "")
            }

            fun from(user: User): Element {
                val books = if (user.books_count == 1) "book" else "books"
                var text = ""
                // first_name "Ann" and last_name "Lee" give "Ann Lee". A null first_name with
                // "Lee" gives " Lee" with a leading space, and both null give "", which still
                // shows the label.
                if (user.first_name != null) text += "${user.first_name}"
                if (user.last_name != null) text += " ${user.last_name}"
                // User elements are always round, carry no related feeds and use an empty stream
                // id and collection title.
                return Element(user.photo, text, null, true, listOf(), "", "", user.email)
            }
        }
    }

    init {
        label = v.findViewById(R.id.text)
        arrow = v.findViewById(R.id.arrow)
        label.setTypeface(Typefaces.get(v.context, "OpenSans-Light.ttf"))
        recycler = v.findViewById(R.id.recycler)
    }
}

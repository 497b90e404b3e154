/*
 * Binds one feed item into an article row: loads its thumbnail through Fresco, shows the title and
 * an HTML-rendered description, and stores the link, title and feed type as view tags for the
 * click listener. The thumbnail's tag holds the URL last requested. That tag lets a rebind skip
 * reloading the same image. It also lets the image callback ignore results meant for an item the
 * recycled row no longer shows.
 */
package com.qualanor.android.listing

import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.FeedlyStream
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class ArticlesItemVH(v: View, val click: View.OnClickListener?) : RecyclerView.ViewHolder(v) {

    val thumb: SimpleDraweeView = v.findViewById(R.id.thumb)
    val title: TextView = v.findViewById<TextView>(R.id.title).apply {
        this.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }
    val description: TextView = v.findViewById<TextView>(R.id.description).apply {
        this.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
    }
    val root : View = v.findViewById(R.id.feedly_article)

    fun bind( item: FeedlyStream.Item, feedType : String) {

        val context = thumb.context
        val color = context.resources.getColor(R.color.placeholder_square_bg)

        // visuals
        val visual = item.visual
        // A rebind with the image already shown keeps it and only binds the texts and click tags
        // below; avoids redrawing.
        if (visual != null && thumb.tag != visual.url) {
            val url = visual.url

            thumb.tag = visual.url

            // Placeholder, which is then disabled when target image is set.
            thumb.hierarchy.setBackgroundImage(ColorDrawable(color))

            val listener = object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                    // The row may have been rebound to another URL before this load finished;
                    // without this check a stale callback would strip the placeholder from behind
                    // a different image.
                    if (thumb.tag != url) return
                    thumb.hierarchy.setBackgroundImage(null)
                }
            }

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(visual.url)).build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setControllerListener(listener)
                    .build()

            thumb.controller = controller
        } else if (visual == null) {
            // no visual image
            thumb.tag = null
            thumb.hierarchy.setBackgroundImage(ColorDrawable(color))
            // Clearing the URI drops the image loaded for a previous item, so a recycled row shows
            // only the placeholder.
            thumb.setImageURI(null as String?)
        }

        title.text = item.title

        val summary = item.summary
        if (summary != null) {
            description.text = Html.fromHtml(summary.content)
        } else {
            // Without a summary the full content is rendered instead. With neither, the text is
            // set empty so a recycled row keeps no old description.
            description.text = item.content?.let { Html.fromHtml(it.content) } ?: ""
        }

        root.setOnClickListener(null)
        // Takes the first alternate whose type is exactly text/html and whose href is set; a null
        // type counts as empty and never matches. With no such link, or no alternates at all, the
        // origin's htmlUrl is used.
        val urlPreferred = item.alternate?.firstOrNull { (it.type ?: "") == "text/html" && it.href != null }?.href
        val url = urlPreferred ?: item.origin.htmlUrl
        root.setTag(R.string.tag_feedly_item_url, url)
        root.setTag(R.string.tag_feedly_item_title, item.title)
        root.setTag(R.string.tag_feedly_item_type, feedType)
        // The listener is set again only after all three tags are written, so a click reads this
        // item's values.
        root.setOnClickListener(click)
    }
}

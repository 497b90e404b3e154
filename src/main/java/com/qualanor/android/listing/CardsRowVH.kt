/*
 * Fills one row with tappable genre cards, and rebuilds the row only when the genre ids change.
 * bind inflates a card for each genre through genre and pads the row to an even child count. Each
 * card opens a qualanor genre URI and posts an analytics event.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.postAnalytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Genre
import com.facebook.drawee.view.SimpleDraweeView

class CardsRowVH internal constructor(v: View) : RecyclerView.ViewHolder(v) {
    val container: LinearLayout

    /**
     * Inflates a detached card. The focus point (0,0) anchors any image crop at the top-left, and
     * a null image leaves no URI set.
     */
    fun genre(item: Genre, topGenre: Boolean): View {
        val v = LayoutInflater.from(itemView.context).inflate(R.layout.list_card_item, container, false)
        val fp = PointF(0f, 0f)
        val text = v.findViewById<TextView>(R.id.card_text)
        text.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
        text.text = item.name
        val image = v.findViewById<SimpleDraweeView>(R.id.image)
        val hierarchy = image.hierarchy
        hierarchy.setActualImageFocusPoint(fp)
        if (item.image != null) {
            image.setImageURI(item.image)
        }
        v.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("qualanor://books/genres/${item.id}/${item.name}")
            val act = v.context as Main
            // The label is top_genre_card when topGenre is true, else genre_card. The cast above
            // needs the view's context to be Main.
            postAnalytics(AnalyticsPost("Search Activity", "${item.id}:${item.name}", "click", if (!topGenre) "genre_card" else "top_genre_card", null, null, act.app.BSUserId), act)
            it.context.startActivity(intent)
        }
        return v
    }

    fun bind(genres: List<Genre>, topGenre: Boolean) {
        // Ids 3, 7 and 12 give the key "3-7-12". A matching tag returns early, which keeps the
        // existing cards.
        val key = genres.map { it.id.toString() }.joinToString("-")
        if (itemView.tag == key) return
        itemView.tag = key
        container.removeAllViews()
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f)
        val margins = 0
        params.setMargins(0, margins, 0, margins)
        for (item in genres) {
            container.addView(genre(item, topGenre), params)
        }
        // Three genres get one empty filler with the same weighted params, for four children in
        // all.
        while (container.childCount % 2 != 0) {
            container.addView(LinearLayout(itemView.context), params)
        }
    }

    init {
        container = v.findViewById(R.id.container)
    }
}

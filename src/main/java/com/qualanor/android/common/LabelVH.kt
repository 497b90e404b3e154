/*
 * Binds a Recommendation row: it shows the title, sometimes followed by the book count, and opens
 * a popup activity when the row is tapped. Upcoming rows send only the title. Other rows first
 * write their book list to prefs under "books" and then start VerticalListPopup. bindStringTitle
 * reuses the holder as a plain larger heading without the arrow.
 */
package com.qualanor.android.common

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.saveToPrefs
import com.qualanor.android.models.Recommendation

class LabelVH(v : View) : RecyclerView.ViewHolder(v) {
    val text   = v.findViewById<TextView>(R.id.text)
    val arrow  = v.findViewById<ImageView>(R.id.arrow)
    val rl_root  = v.findViewById<RelativeLayout>(R.id.rl_root)

    init {
        text.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
    }

    fun bind(rec: Recommendation) {
        if(rec.title != null) {
            // The title is shown bare for personalized, upcoming and null or empty types; any
            // other non-empty type adds the count, so a title Drama with 12 books shows Drama
            // (12).
            if(rec.type == "personalized" || rec.type == "upcoming") text.text = rec.title
            else if(rec.type?.isNotEmpty() ?: false) text.text = "${rec.title} (${rec.books.size})"
            else text.text = rec.title

            text.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the row's space even when there is no title.
            text.visibility = View.INVISIBLE
        }

        // Publication dates are cleared before the books are stored for the popup
        for (book in rec.books) {
            book.pub_date = null;
        }

        // The listener is replaced on every bind, so a recycled holder opens the recommendation it
        // was last bound to.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only the title travels in the Intent. The book list goes to prefs under "books"
                // for VerticalListPopup; UpcomingListPop loads its own.
                if(rec.type == "upcoming") {
                    v.context.startActivity(Intent(v.context, UpcomingListPop::class.java).apply {
                        putExtra("title", rec.title)
                    })
                } else {
                    saveToPrefs(v.context, "books", rec.books)
                    v.context.startActivity(Intent(v.context, VerticalListPopup::class.java).apply {
                        putExtra("title", rec.title)
                    })
                }
            }
        })
    }

    fun bindStringTitle(str: String) {
        text.text = str
        arrow.visibility = View.GONE
        text.textSize = 20f;
    }
}

/*
 * Binds one book row: cover, title, authors and description, plus a row click that posts an
 * analytics event and opens BookDetail with the book's id. Views and fonts are looked up once in
 * init, while bind runs for each shown row and resets every field, as holders are reused.
 */
package com.qualanor.android.book

import android.app.Activity
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.authorClick
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.postAnalytics
import com.qualanor.android.setImageAndRemoveBackground
import com.facebook.drawee.view.SimpleDraweeView

class BookInfoVH(v: View): RecyclerView.ViewHolder(v) {
    var cover: SimpleDraweeView
    var title: TextView
    var author: TextView
    var body: TextView
    var more: TextView

    init {
        cover = v.findViewById(R.id.cover)
        title = v.findViewById(R.id.title)
        author = v.findViewById(R.id.author)
        body = v.findViewById(R.id.body)
        more = v.findViewById(R.id.more)

        for(tv in arrayOf(title, author, body)) {
            tv.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        }
        more.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }

    fun bind(book: Book, location: Int, act: Activity) {
        // Throws if the activity is not Main; the id is captured by the click listener.
        val userId = (act as Main).app.BSUserId

        setImageAndRemoveBackground(cover, book.cover_photo)
        // Cleared on null so a recycled row drops the previous title.
        book.title?.let {
            title.text = Html.fromHtml(it)
        } ?: run {
            title.text = ""
        }

        // authors name!
        val authors = book.authors?.map {
            "${it.first_name} ${it.last_name}"
        }?.joinToString(", ") ?: ""
        // Authors become "first last" joined by ", ", such as "A B, C D"; a null or empty list
        // gives "" and hides the line.
        if (authors.isEmpty()) {
            author.visibility = View.GONE
        } else {
            author.text = authors
            // Set back to visible because a reused holder may have hidden it for an authorless
            // book.
            author.visibility = View.VISIBLE
            author.setOnClickListener(authorClick())
        }

        // description!
        body.text = book.description?.let {
            Html.fromHtml(it)
        } ?: ""

        itemView.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    // location is a string resource id; its text goes into the analytics event.
                    postAnalytics(
                        AnalyticsPost(
                            "Book Details", "book_id:" + book.id, "click",
                            v.context.getString(location), null, null, userId = userId
                        ),
                        act
                    )

                    v.context.startActivity(Intent(v.context, BookDetail::class.java).apply {
                        putExtra("id", book.id)
                    })
                }
            }
        )
    }
}

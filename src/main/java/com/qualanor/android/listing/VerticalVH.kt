/*
 * Binds one book row in a vertical listing. The constructor looks up the views and sets their
 * typefaces once. bind fills the views for each book and installs new click listeners every time,
 * so each listener captures the current book. A row tap posts two analytics events when
 * analyticsPost is present, then opens BookDetail. The plus button opens a BookListDialog and
 * reflects the book's list status.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.authorClick
import com.qualanor.android.postAnalytics
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.common.RatingView
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book

class VerticalVH(v: View, val analyticsPost: AnalyticsPost?) : RecyclerView.ViewHolder(v) {

    val date = v.findViewById<TextView>(R.id.date).apply {
        typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }
    val teaser = BookTeaserVH(v.findViewById<View>(R.id.teaser)).apply {
        more.visibility = View.GONE
    }
    val title: TextView = v.findViewById<TextView>(R.id.title).apply { typeface = Typefaces.get(v.context, "OpenSans-Light.ttf") }
    val author: TextView = v.findViewById<TextView>(R.id.author).apply { typeface = Typefaces.get(v.context, "OpenSans-Light.ttf") }
    val separator = v.findViewById<View>(R.id.separator)
    val rate: RatingView = v.findViewById(R.id.rate)
    val plus: View = v.findViewById(R.id.plus)

    fun bind(book: Book, bookList: ArrayList<Int>) {
        // Either the date or the separator is shown, never both.
        if (book.pub_date != null) {
            date.text = book.readableDate()
            date.visibility = View.VISIBLE
            separator.visibility = View.GONE
        } else {
            date.visibility = View.GONE
            separator.visibility = View.VISIBLE
        }

        title.text = Html.fromHtml(book.title)
        // Null authors give an empty string; otherwise each name is "first last" and names are
        // joined with ", ", e.g. two authors become "Ann Lee, Bo Kim".
        val names = book.authors?.map { it.first_name + " " + it.last_name }?.joinToString(", ") ?: ""
        author.text = names
        author.setOnClickListener(authorClick())
        // A null analyticsPost or location is passed on as an empty string.
        teaser.bind(book, bookList, analyticsPost?.location ?: "")

        plus.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                Main.fromContext(v.context)?.let {
                    val dialog = BookListDialog(it, book)
                    // The button is dimmed to 0.3 while the dialog's action runs, and
                    // actionCallback restores full alpha. It then marks the button selected when
                    // the returned status is non-empty, which is the same rule bind applies below.
                    dialog.actionStartCallback = {
                        plus.alpha = 0.3f
                    }
                    dialog.actionCallback = { status ->
                        plus.isSelected = status.isNotEmpty()
                        plus.alpha = 1f
                    }
                    dialog.show()
                }
            }
        })
        plus.isSelected = !book.book_status.isNullOrEmpty()

        val rating = book.average_rating
        if (rating != null) {
            rate.rate = rating.toFloat()
            rate.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the rating's space, so the layout does not shift.
            rate.visibility = View.INVISIBLE
        }

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                analyticsPost?.let {
                    // Both calls cast the context to Main; the first posts the row's own event,
                    // and the second posts a Book Detail click with the book id, reusing its
                    // location and user id.
                    postAnalytics(it, v.context as Main)
                    postAnalytics(AnalyticsPost("Book Detail", "book_id " + book.id, "click",
                            it.location.toString(), null, null, it.userId), v.context as Main)
                }

                val context = v.context
                val intent = Intent(context, BookDetail::class.java)
                intent.putExtra("id", book.id)
                intent.putIntegerArrayListExtra("list", bookList)
                context.startActivity(intent)
            }
        })
    }
}

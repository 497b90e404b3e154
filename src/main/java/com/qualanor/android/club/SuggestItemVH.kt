/*
 * Binds one suggested-book row: its HTML-decoded title, cover, and an optional average rating. A
 * "more" button opens BookDetail for the book's id. The row's selected state comes from the
 * adapter's picks array. The book id and cover are stored as view tags so the shared pickClick
 * listener can tell which book was tapped.
 */
package com.qualanor.android.club

import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.RatingView
import com.qualanor.android.book.BookDetail
import com.qualanor.android.models.Book
import com.qualanor.android.setImageAndRemoveBackground
import com.facebook.drawee.view.SimpleDraweeView

class SuggestItemVH(v: View, val pickClick: View.OnClickListener?) : RecyclerView.ViewHolder(v) {
    val cover: SimpleDraweeView = v.findViewById(R.id.cover)
    val title: TextView = v.findViewById(R.id.title)
    val rate: RatingView = v.findViewById(R.id.rate)
    val pick: View = v.findViewById(R.id.pick)
    val more: TextView = v.findViewById(R.id.more)

    init {
        title.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        more.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
    }

    fun bind(book: Book, selected: IntArray) {
        title.text = Html.fromHtml(book.title)
        setImageAndRemoveBackground(cover, book.cover_photo)
        if (book.average_rating != null) {
            rate.rate = book.average_rating!!.toFloat()
            rate.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the rating's space, so rows without a rating stay
            // aligned.
            rate.visibility = View.INVISIBLE
        }

        more.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(v.context, BookDetail::class.java)
                intent.putExtra("id", book.id)
                v.context.startActivity(intent)
            }
        })

        // The row is selected when the book's id appears anywhere in the picks array.
        itemView.isSelected = selected.contains(book.id)
        // Tags are keyed by string resource ids, so the listener reads them without a position
        // lookup.
        itemView.setTag(R.string.tag_club_suggest_book_id, book.id)
        itemView.setTag(R.string.tag_club_suggest_book_cover, book.cover_photo)
        // Passing a null pickClick leaves the row with no click handler.
        itemView.setOnClickListener(pickClick)
    }
}

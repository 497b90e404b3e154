/*
 * Binds a book cover tile that opens the book's detail screen, first posting an analytics event
 * when a source name is given. It also binds a more button that opens a list dialog for the book.
 * The button's selected state follows whether the book has a status. The button is dimmed while a
 * dialog action runs and restored when the action's callback delivers its result.
 */
package com.qualanor.android.listing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.setImageAndRemoveBackground
import com.qualanor.android.postAnalytics
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.facebook.drawee.view.SimpleDraweeView

class BookTeaserVH(v: View) : RecyclerView.ViewHolder(v) {

    val cover : SimpleDraweeView = v.findViewById(R.id.cover)
    val more : ImageView = v.findViewById(R.id.more)

    /**
     * Packs the tapped book's id and the full id list under the extras id and list.
     */
    fun detailIntent(context: Context, bookId: Int, bookList: ArrayList<Int>) : Intent {
        val detailIntent = Intent(context, BookDetail::class.java)
        detailIntent.putExtra("id", bookId)
        detailIntent.putIntegerArrayListExtra("list", bookList)
        return detailIntent
    }

    fun bind(book: Book, bookList : ArrayList<Int>, fromLocation: String) {
        return bind(book, bookList, null, fromLocation)
    }

    fun bind(book: Book, bookList : ArrayList<Int>, clickOverride: View.OnClickListener?, fromView: String) {

        itemView.tag = book

        setImageAndRemoveBackground(cover, book.cover_photo)
        more.isSelected = !book.book_status.isNullOrEmpty()

        more.setOnClickListener {
            val mainActivity = Main.fromContext(more.context)
            // Nothing happens when the context does not resolve to the main activity, because the
            // dialog is built on it.
            if (mainActivity !== null) {
                val dialog = BookListDialog(mainActivity, book)
                dialog.actionStartCallback = {
                    more.alpha = 0.3f
                }
                // An empty result clears the selected state, and full opacity is restored either
                // way.
                dialog.actionCallback = {
                    more.isSelected = !it.isEmpty()
                    more.alpha = 1f
                }
                dialog.show()
            }
        }

        // A supplied listener replaces the default detail navigation and its analytics post
        // entirely.
        if (clickOverride !== null) {
            itemView.setOnClickListener(clickOverride)
        } else {
            itemView.setOnClickListener { view ->
                val context = view.context;
                // An empty fromView skips the analytics post but still opens the detail screen.
                if (fromView.isNotEmpty()) {
                    postAnalytics(
                        AnalyticsPost("Book Details", "book_id: ${book.id}", "click", fromView, null, null, 0),
                        view.context as Activity
                    )
                }
                context.startActivity(detailIntent(context, book.id, bookList))
            }
        }
    }
}

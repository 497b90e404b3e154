/*
 * Shows one row of book teasers, giving each holder its book, the row's id list, an optional click
 * override and a source tag. While attached, it applies BookListDialog status changes to matching
 * books and redraws them.
 */
package com.qualanor.android.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.models.Book

class ExploreBooksAdapter(val books: ArrayList<Book>
                          , var bookWidth: Int
                          , val clickOverride: View.OnClickListener? = null
                          , val fromView: String) : RecyclerView.Adapter<BookTeaserVH>() {
    /**
     * Id snapshot taken once at construction from books.
     */
    val bookList = ArrayList(books.map {it.id})

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookTeaserVH {
        val holder = BookTeaserVH(LayoutInflater.from(parent.context).inflate(R.layout.explore_book, parent, false))
        // A width of 1 or less means unset, so the first holder's layout width is stored instead.
        // If that width is, say, 300 px, later holders receive 300 through this branch.
        if (bookWidth > 1) {
            holder.itemView.layoutParams.width = bookWidth
        } else {
            bookWidth = holder.itemView.layoutParams.width
        }
        return holder
    }

    override fun onBindViewHolder(holder: BookTeaserVH, pos: Int) {
        holder.bind(books[pos], bookList, clickOverride, fromView)
    }

    val listDialogListener:(bookId:Int, newStatus: String) -> Unit = { bookId, newStatus ->
        books.forEachIndexed { i, book ->
            if (book.id == bookId) {
                book.book_status = newStatus
                notifyItemChanged(i)
            }
        }
    }

    override fun onAttachedToRecyclerView(recycler: RecyclerView) {
        BookListDialog.actionListeners.add(listDialogListener)
    }
    override fun onDetachedFromRecyclerView(recycler: RecyclerView) {
        BookListDialog.actionListeners.remove(listDialogListener)
    }
}

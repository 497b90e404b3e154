/*
 * Shows a vertical list of books, optionally ending with one suggest-button row. The constructor
 * turns the books into a list of typed items, and each item's view type decides which holder is
 * created and whether it is bound. Book rows receive the analytics object and the full list of
 * book ids. While attached to a RecyclerView, the adapter registers a listener with the shared
 * BookListDialog listeners that updates the matching book's status, and it unregisters that
 * listener on detach.
 */
package com.qualanor.android.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.common.SuggestButtonVH
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book

class VerticalAdapter(
    val books: List<Book>,
    showSuggest: Boolean,
    val analyticsPost: AnalyticsPost?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val view_book = 0
    val view_suggest = 1
    val items = ArrayList<Item>()
    /**
     * Every book id in list order, handed to each book row when it is bound.
     */
    val booksIds = ArrayList(books.map {it.id})
    constructor(books: List<Book>): this(books, false, null)

    /**
     * Content is a Book for book rows and null for the suggest row.
     */
    data class Item(val viewType: Int, val content: Any?)

    /**
     * Items are built only here, so 3 books with showSuggest give 4 items, with the suggest button
     * at position 3.
     */
    init {
        books.forEach {
            items.add(Item(view_book, it))
        }
        if(showSuggest) {
            items.add(Item(view_suggest, null))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos:Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than view_book gets the suggest button.
        return if (viewType == view_book) {
            val view = inflater.inflate(R.layout.item_vertical, parent, false)
            VerticalVH(view, analyticsPost)
        } else {
            val view = inflater.inflate(R.layout.suggest_button, parent, false)
            SuggestButtonVH(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // The suggest row is not bound.
        if (getItemViewType(pos)==view_book) {
            (holder as VerticalVH).bind(items[pos].content as Book, booksIds)
        }
    }

    // Keeps the local book status in sync when it is changed from the list dialog
    val listDialogListener = { bookId: Int, newStatus: String ->
        books.find{book -> book.id == bookId}?.book_status = newStatus}

    override fun onAttachedToRecyclerView(recycler: RecyclerView) {
        BookListDialog.actionListeners.add(listDialogListener)
    }

    /**
     * Removal works because the field holds the same lambda instance that was added.
     */
    override fun onDetachedFromRecyclerView(recycler: RecyclerView) {
        BookListDialog.actionListeners.remove(listDialogListener)
    }
}

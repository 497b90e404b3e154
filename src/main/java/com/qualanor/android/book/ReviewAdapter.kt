/*
 * Lists a book's reviews, reusing the book_comment row layout but with ReviewVH holders; every row
 * is bound with its review and the shared book.
 */
package com.qualanor.android.book

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.Book
import com.qualanor.android.models.Reviews

class ReviewAdapter(val items: ArrayList<Reviews>, val book: Book): RecyclerView.Adapter<ReviewVH>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_comment, parent, false)
        return ReviewVH(view)
    }

    override fun onBindViewHolder(holder: ReviewVH, pos: Int) {
        // pos indexes items directly, so the count and rows follow that list.
        holder.bind(items[pos], book)
    }
}

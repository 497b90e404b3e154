/*
 * Lists a book's comments: each row inflates book_comment into a CommentVH, which is bound with
 * its comment and the same book for every row.
 */
package com.qualanor.android.book

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.Book
import com.qualanor.android.models.Comment

class CommentAdapter(val items: ArrayList<Comment>, val book: Book): RecyclerView.Adapter<CommentVH>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentVH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_comment, parent, false)

        return CommentVH(view)
    }

    /**
     * The book is passed so a click on one's own comment can open that book's review.
     */
    override fun onBindViewHolder(holder: CommentVH, pos: Int) {
        holder.bind(items[pos], book)
    }
}

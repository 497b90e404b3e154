/*
 * Builds the explore screen's outer list from recommendations, turning each one into two rows: a
 * label row and a book list row that share the same Recommendation object. Rows live in items, and
 * each row's view type decides which holder is created and how it is bound. While the adapter is
 * attached to a RecyclerView, it listens to BookListDialog status changes and updates the matching
 * books in place.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.common.LabelVH
import com.qualanor.android.common.ListVH
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation

class ExploreAdapter(recommendations: List<Recommendation>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val TAG = "ExploreAdapterLog"

        const val VIEW_LABEL = 1
        const val VIEW_LIST = 2
        const val VIEW_LIST_BIG = 3
    }

    /**
     * Flat row list where each recommendation adds a consecutive label and list pair, so indexes
     * here are adapter positions.
     */
    val items = ArrayList<Item>()

    init {
        addElements(recommendations)
    }

    fun addElements(recommendations: List<Recommendation>) {
        recommendations.forEach {
            // Upcoming recommendations go to the top and use the big list
            if (it.type == "upcoming") {
                // Inserting at 0 and 1 keeps the pair adjacent at the top; upcoming A then B ends
                // up as B label, B list, A label, A list.
                items.add(0, Item(VIEW_LABEL, it))
                items.add(1, Item(VIEW_LIST_BIG, it))
            } else {
                items.add(Item(VIEW_LABEL, it))
                items.add(Item(VIEW_LIST, it))
            }
        }
    }

    fun replaceElements(toRemove:List<Int>, toPut:List<Recommendation>) {
        // Walks backwards so removeAt does not shift the indexes still to be visited; both rows of
        // a matched recommendation are removed before addElements places the replacements.
        for (i in items.size - 1 downTo 0) {
            val rec = items[i].content
            if (rec is Recommendation && toRemove.contains(rec.id)) {
                items.removeAt(i)
            }
        }
        addElements(toPut)
    }

    data class Item(val viewType:Int, val content:Any?)

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            VIEW_LABEL ->
                return LabelVH(inflater.inflate(R.layout.explore_label, parent, false))
            VIEW_LIST_BIG -> {
                val holder = ListVH(inflater.inflate(R.layout.explore_list, parent, false))
                // Big lists share the normal layout and differ only by a taller inner recycler.
                holder.recycler.layoutParams.height = parent.context.resources.getDimensionPixelSize(R.dimen.list_recommended_book_h)
                return holder
            }
            else ->
                return ListVH(inflater.inflate(R.layout.explore_list, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content
        when (getItemViewType(pos)) {
            VIEW_LABEL ->
                (holder as LabelVH).bind(content as Recommendation)
            VIEW_LIST, VIEW_LIST_BIG -> {
                val holder = holder as ListVH
                val rec = content as Recommendation
                when (rec.type) {
                    "personalized", "upcoming" -> {
                        holder.fromView = "recommended_list"
                    }
                    else -> {
                        holder.fromView = "curated_list"
                    }
                }
                // Holders are reused across recommendation types, so non-reading lists clear the
                // override explicitly.
                when(rec.type) {
                    "reading" -> {
                        holder.bookClickOverride = object:View.OnClickListener {
                            override fun onClick(v: View) {
                                val intent = Intent(v.context, ReadingStatusPopup::class.java)
                                // The tapped view is expected to carry its Book in its tag.
                                intent.putExtra("book", v.tag as Book)
                                v.context.startActivity(intent)
                            }
                        }
                    }
                    else -> holder.bookClickOverride = null
                }

                // Only big rows get a fixed book width here.
                if (getItemViewType(pos) == VIEW_LIST_BIG) {
                    holder.width = holder.itemView.context.resources.getDimensionPixelSize(R.dimen.list_recommended_book_w)
                }
                holder.bind(rec.books)
            }
        }
    }

    val listDialogListener:(bookId:Int, newStatus: String) -> Unit = { bookId, newStatus ->
        items.forEachIndexed { i, item ->
            if (item.viewType == VIEW_LABEL) {
                val rec = item.content
                // Only label items are scanned, since each label shares its Recommendation with
                // the list row after it. apply returns the found book, so a non-null result means
                // a status changed and row i is redrawn.
                if (rec is Recommendation && rec.books.find {it.id == bookId }?.apply { book_status = newStatus } != null) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recycler: RecyclerView) {
        // The listener is one stored lambda, so the same reference can be removed on detach.
        BookListDialog.actionListeners.add(listDialogListener)
    }
    override fun onDetachedFromRecyclerView(recycler: RecyclerView) {
        BookListDialog.actionListeners.remove(listDialogListener)
    }
}

/*
 * Feeds a RecyclerView with an optional label row at index 0, followed by book rows. Each Item
 * pairs a view type with its content. setLabel and replace edit that list and notify the adapter.
 * The picks array and the pickClick listener are handed to every book holder, so selection state
 * and tap handling stay in the adapter's owner.
 */
package com.qualanor.android.club

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.models.Book

class SuggestAdapter(val pickClick: View.OnClickListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * content is a String for VIEW_LABEL rows and a Book for VIEW_ITEM rows, and onBindViewHolder
     * casts it accordingly.
     */
    data class Item(val viewType: Int, val content: Any?)

    val items = ArrayList<Item>()
    /**
     * Starts as three zeros. onPicksChanged stores the caller's array itself rather than a copy.
     */
    var picks = IntArray(3)

    companion object {
        const val VIEW_LABEL = 1
        const val VIEW_ITEM = 2
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Any type other than VIEW_LABEL gets a book holder.
            VIEW_LABEL -> SuggestLabelVH(inflater.inflate(R.layout.explore_label, parent, false))
            else -> SuggestItemVH(inflater.inflate(R.layout.club_suggest_item, parent, false), pickClick)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content
        when (getItemViewType(pos)) {
            VIEW_LABEL -> (holder as SuggestLabelVH).bind(content as String)
            VIEW_ITEM -> (holder as SuggestItemVH).bind(content as Book, picks)
        }
    }

    fun setLabel(label: String?) {
        // A label is recognised only at index 0, so an existing one is replaced in place, a new
        // one is inserted at the front, and a null label removes it.
        val hasLabel = items.size > 0 && items[0].viewType == VIEW_LABEL
        if (label != null) {
            val item = Item(VIEW_LABEL, label)
            if (hasLabel) {
                items[0] = item
                notifyItemChanged(0)
            } else {
                items.add(0, item)
                notifyItemInserted(0)
            }
        } else if (hasLabel) {
            items.removeAt(0)
            notifyItemRemoved(0)
        }
    }

    fun replace(books: List<Book>) {
        // Only book rows are removed, so a label at index 0 survives. Positions shift, so the
        // whole list is refreshed.
        items.removeAll { it.viewType == VIEW_ITEM }
        items.addAll(books.map { Item(VIEW_ITEM, it) })
        notifyDataSetChanged()
    }

    /**
     * Every row is rebound because any book's selected state may have changed.
     */
    fun onPicksChanged(picks: IntArray) {
        this.picks = picks
        notifyDataSetChanged()
    }
}

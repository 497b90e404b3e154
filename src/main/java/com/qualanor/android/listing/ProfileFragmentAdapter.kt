/*
 * Feeds a RecyclerView with a user's profile header, then a label row and a book-list row for each
 * recommendation, or else a single empty-state row, plus an optional loading row at the end. Each
 * row is an Item pairing a view type with its content. getItemViewType reads that type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the content to suit
 * the type. The header is added in init, so it always sits at position 0. The header's measured
 * height, stored in topHeight when its holder is created, later sizes the empty row to fill the
 * rest of the screen.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.BookReviewPopup
import com.qualanor.android.common.LabelVH
import com.qualanor.android.common.ListVH
import com.qualanor.android.common.LoadingVH
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.User

class ProfileFragmentAdapter(user: User) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The header row's type; init adds a row of this type first.
     */
    var VIEW_TOP = 0
        private set
    var topHeight: Int = 0
    val VIEW_LIST_LABEL = 3
    val VIEW_LIST = 4
    val VIEW_LOADING = 5
    val VIEW_EMPTY_BOOKS = 6
    /**
     * Rows in display order; every notify call below reports positions in this list.
     */
    val items = ArrayList<ProfileFragmentAdapter.Item>()

    init {
        items.add(Item(VIEW_TOP, user))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        if (viewType == VIEW_TOP) {
            val v = inflater.inflate(R.layout.user_detail_top, parent, false)
            val vh = UserDetailAdapter.TopVH(v)

            // Exact parent width with unspecified height makes measuredHeight the header's natural
            // height, available before any layout pass.
            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            vh.itemView.measure(widthMeasureSpec, heightMeasureSpec)
            topHeight = vh.itemView.measuredHeight

            return vh
        } else if (viewType == VIEW_LIST_LABEL) {
            val v = inflater.inflate(R.layout.explore_label, parent, false)
            return LabelVH(v)
        } else if (viewType == VIEW_LIST) {
            val v = inflater.inflate(R.layout.explore_list, parent, false)
            return ListVH(v)

        } else if (viewType == VIEW_EMPTY_BOOKS) {
            val v = inflater.inflate(R.layout.user_error, parent, false)
            val vh = ErrorVH(v)

            // stretch out the empty view to fill the rest of the screen
            if (topHeight > 1) {
                // The stretch applies only once a header has been measured. For example, a 1600 px
                // parent with a 400 px header gives the empty row 1200 px.
                val leftHeight = parent.height - topHeight
                vh.itemView.layoutParams.height = leftHeight
            }

            return vh
        }

        // Every other type, VIEW_LOADING included, gets the loading layout.
        val v = inflater.inflate(R.layout.loading, parent, false)
        return LoadingVH(v)
    }

    /**
     * "read" opens the review popup and "reading" opens the reading-status popup; any other type
     * gives null. The clicked view's tag must hold a Book, or the cast throws when it is clicked.
     */
    fun clickForRecommendation(rec: Recommendation): View.OnClickListener? {
        when (rec.type) {
            "read" -> return View.OnClickListener { v ->
                val context = v.context
                context.startActivity(Intent(v.context, BookReviewPopup::class.java).putExtra("book", v.tag as Book))
            }

            "reading" -> return View.OnClickListener { v ->
                val context = v.context
                context.startActivity(Intent(v.context, ReadingStatusPopup::class.java).putExtra("book", v.tag as Book))
            }
        }

        return null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content
        val type = getItemViewType(pos)
        if (type == VIEW_TOP) {
            val vh = holder as ProfileTopVH
            vh.bind(content as User)

        } else if (type == VIEW_LIST_LABEL) {
            val vh = holder as LabelVH
            vh.bind(content as Recommendation)

        } else if (type == VIEW_LIST) {
            val vh = holder as ListVH
            val rec = content as Recommendation

            // Set on every bind because holders are recycled, so a reused holder takes this
            // recommendation's listener, or null.
            vh.bookClickOverride = clickForRecommendation(rec)
            vh.fromView = "profile"
            vh.bind(rec.books)

        } else if (type == VIEW_EMPTY_BOOKS) {
            val context = holder.itemView.context
            val msg = context.getString(R.string.listing_toolbar_my_empty)
            val vh = holder as ErrorVH
            vh.bind(R.drawable.hoarder, msg)
        }
    }


    fun spansForPos(pos: Int): Int {
        return 3
    }

    fun addLoadingView() {
        items.add(Item(VIEW_LOADING, null))
        notifyItemInserted(items.size - 1)
    }

    fun removeLoadingView() {
        // Removes the last row. This expects the loading row to still be last, so call it only
        // after addLoadingView with nothing appended since.
        val row = items.size - 1
        items.removeAt(row)
        notifyItemRemoved(row)
    }

    fun setBooks(books: List<Recommendation>) {
        // An empty list adds a single empty-state row instead of any list rows.
        if (books.size < 1) {
            items.add(Item(VIEW_EMPTY_BOOKS, null))
            notifyItemInserted(items.size - 1)

        } else {
            val start = items.size
            for (rec in books) {
                items.add(Item(VIEW_LIST_LABEL, rec))
                items.add(Item(VIEW_LIST, rec))
            }

            // Each recommendation adds two rows. With one row already present and three
            // recommendations, rows 1 to 6 are inserted, so start is 1 and the count is 6.
            notifyItemRangeInserted(start, books.size * 2)
        }
    }

    /**
     * Reads only the VIEW_LIST rows, so each recommendation appears once even though its label row
     * holds it too.
     */
    val recommendations: List<Recommendation>
        get() = items.filter { it.viewType == VIEW_LIST }.map { it.content as Recommendation }

    class ProfileLabelVH(v: View) : RecyclerView.ViewHolder(v) {
        init {
            val label  = v.findViewById<TextView>(R.id.label)
            val context = v.context
            label.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        }
    }

    /**
     * content is null for loading and empty-state rows.
     */
    data class Item(val viewType: Int, val content: Any?)
}

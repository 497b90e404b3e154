/*
 * Holds one row that shows a list of books or users in a horizontal RecyclerView, and keeps that
 * row's scroll position when it is bound again. While the recycler is attached to a window, a
 * scroll listener records the first fully visible item. bind or bindUser then sets a fresh
 * horizontal layout manager and adapter, and scrolls back to that item. Callers must set width,
 * bookClickOverride and fromView before bind, because they are read only when the books adapter is
 * built.
 */
package com.qualanor.android.common

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.listing.ExploreBooksAdapter
import com.qualanor.android.listing.HomeUserAdapter
import com.qualanor.android.models.Book
import com.qualanor.android.models.User

class ListVH(v: View) : RecyclerView.ViewHolder(v) {
    val screenW = v.context.resources.displayMetrics.widthPixels

    val boundaryWidth = v.context.resources.displayMetrics.density * 50 // 50 dp in px
    val scrollBoundaries = arrayOf(boundaryWidth, screenW - boundaryWidth)

    var bookClickOverride: View.OnClickListener? = null
    var fromView = ""
    var width = 0
    var lastScrolledPos = 0

    val recycler: RecyclerView = v.findViewById(R.id.recycler)
    /**
     * The cast throws if the view's context is not a Main activity.
     */
    var act = v.context as Main

    init {
        recycler.setHasFixedSize(true)
        recycler.setPreserveFocusAfterLayout(true)

        // Preserve scroll position while the recycler is attached
        recycler.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        val lm = recyclerView.layoutManager as LinearLayoutManager
                        // This is -1 (NO_POSITION) when no item is fully visible; the > 0 checks
                        // in bind and bindUser skip both -1 and the first item.
                        lastScrolledPos = lm.findFirstCompletelyVisibleItemPosition()
                    }
                })
            }

            override fun onViewDetachedFromWindow(v: View) {
                // This clears every scroll listener on the recycler, so each attach leaves exactly
                // one recorder.
                recycler.clearOnScrollListeners()
            }
        })
    }

    fun bind(books: ArrayList<Book>) {
        val adapter = ExploreBooksAdapter(books, width, bookClickOverride, fromView)

        // Adapter
        recycler.layoutManager = LinearLayoutManager(act, RecyclerView.HORIZONTAL, false)
        recycler.adapter = adapter

        if (lastScrolledPos > 0)
            recycler.scrollToPosition(lastScrolledPos)
    }

    fun bindUser(users: ArrayList<User>) {
        // Adapter
        val adapter = HomeUserAdapter(users, act)

        recycler.layoutManager = LinearLayoutManager(act, RecyclerView.HORIZONTAL, false)
        recycler.adapter = adapter

        if (lastScrolledPos > 0)
            recycler.scrollToPosition(lastScrolledPos)
    }
}

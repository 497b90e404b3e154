/*
 * Shows book badges taken from the fragment arguments as a three-column grid. onCreateView
 * inflates the layout and stores the recycler, and onActivityCreated fills it afterwards, so the
 * view must exist before the arguments are applied. The adapter inflates one BookBadgeVH per row
 * and binds it to the badge at that position.
 */
package com.qualanor.android.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.BookBadge
import java.util.ArrayList

class BookBadgesFragment : Fragment() {

    lateinit var recycler: RecyclerView

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.onboarding_badge_child_fragment, container, false)
        recycler = view.findViewById(R.id.recycler)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no arguments bundle, the recycler gets neither a layout manager nor an adapter; if
        // the bundle lacks the list, the grid is empty.
        arguments?.let { bundle ->
            val badges: ArrayList<BookBadge> = bundle.getParcelableArrayList(ARG_BADGES) ?: ArrayList()

            recycler.setHasFixedSize(true)
            recycler.layoutManager = GridLayoutManager(activity, 3)
            recycler.adapter = adapter(badges)
        }
    }

    fun adapter(items: List<BookBadge>): RecyclerView.Adapter<BookBadgeVH> {
        return object : RecyclerView.Adapter<BookBadgeVH>() {
            override fun getItemCount(): Int = items.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookBadgeVH {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.book_badge, parent, false)
                return BookBadgeVH(view)
            }

            override fun onBindViewHolder(holder: BookBadgeVH, position: Int) {
                holder.bind(items[position])
            }

        }
    }

    companion object {

        /**
         * Key under which callers put the parcelable badge list in the arguments bundle.
         */
        const val ARG_BADGES = "badges"
    }
}

/*
 * Feeds one RecyclerView that holds a filter row at position 0, an optional readers row, and one
 * row per community post, all kept in items. The users method inserts or replaces the readers row,
 * and discussion swaps out every post row whenever the list or the filter changes. The filter
 * row's toggle group reports choices back through onButtonChecked. That method reruns discussion
 * with the stored posts and the new filter, so posts keeps the full list while only the shown rows
 * change.
 */
package com.qualanor.android.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.listing.CommunityHorizontalVH
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.User
import com.google.android.material.button.MaterialButtonToggleGroup

class CommunityAdapter(
        val click: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        MaterialButtonToggleGroup.OnButtonCheckedListener {
    companion object {
        const val VIEW_FILTER = 0
        const val VIEW_READERS = 1
        const val VIEW_POST = 2
    }

    /**
     * Starts with the filter row alone; nothing removes or replaces index 0, so it is always the
     * filter row.
     */
    val items = arrayListOf(Item(VIEW_FILTER, null))

    override fun getItemCount() = items.size

    override fun getItemViewType(pos: Int) = items[pos].viewType

    /**
     * The local lambda inflates a layout into parent without attaching it, and any view type other
     * than filter or readers gets a post row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            { res: Int -> LayoutInflater.from(parent.context).inflate(res, parent, false) }.let { inflate ->
                when (viewType) {
                    VIEW_FILTER -> CommunityFilterVH(inflate(R.layout.community_filter))
                    VIEW_READERS -> CommunityHorizontalVH(inflate(R.layout.community_adapter_horizontal), click)
                    else -> CommunityPostVH(inflate(R.layout.community_post))
                }
            }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        when (getItemViewType(pos)) {
            VIEW_FILTER -> (holder as CommunityFilterVH).bind(filter, this)
            // content here is the Element list built by users, and the arrow is hidden on every
            // bind of this row.
            VIEW_READERS -> items[pos].content!!.let { readers ->
                (holder as CommunityHorizontalVH).let { readersRow ->
                    readersRow.bind(R.string.community_readers_like, readers as List<CommunityHorizontalVH.Element>)
                    readersRow.arrow.visibility = View.GONE
                }
            }
            else -> (holder as CommunityPostVH).bind(items[pos].content as CommunityPost)
        }
    }

    fun users(users: List<User>) {
        if (users.isNotEmpty()) {
            // Each User is mapped to an Element; an empty list leaves any existing readers row as
            // it is.
            Item(VIEW_READERS, users.map(CommunityHorizontalVH.Element.Companion::from)).let {
                // Replaces the readers row in place when it sits at position 1; otherwise it is
                // appended at the end, after any post rows if discussion ran first.
                if (items.size > 1 && items[1].viewType == VIEW_READERS) {
                    items[1] = it
                    notifyItemChanged(1)
                } else {
                    items.add(it)
                    notifyItemInserted(items.size - 1)
                }
            }
        }
    }

    var posts: List<CommunityPost> = emptyList()
    var filter = ""

    fun discussion(list: List<CommunityPost>, filter: String) {
        // Only the four known values are accepted and any other string keeps the current filter;
        // the empty value means all types.
        val newFilter = if (arrayOf("recommendation", "ask", "other", "").contains(filter)) filter else this.filter
        // Rebuilds when nothing was loaded yet, the filter changed, or the list differs in size or
        // in any element; for example, the same three equal posts with the same filter are
        // skipped.
        if (posts.size < 1 || this.filter != newFilter || posts.size != list.size || list.indices.any { list[it] != posts[it] }) {
            posts = list
            // Compared before this.filter is overwritten, so the filter row rebinds and its toggle
            // shows the new choice.
            if (this.filter != newFilter) notifyItemChanged(0)
            this.filter = newFilter
            // Post rows are added as one run, so the removed count is the size difference, e.g. 2
            // other rows and 5 posts remove 5 starting at position 2.
            val pos = items.indexOfFirst { it.viewType == VIEW_POST }
            if (pos > -1) {
                val size = items.size
                items.removeAll { it.viewType == VIEW_POST }
                notifyItemRangeRemoved(pos, size - items.size)
            }
            val firstPostPos = items.size
            // An empty filter shows every post; otherwise only posts whose type equals the filter
            // are shown.
            val listPosts = if (this.filter.isEmpty()) posts else posts.filter { it.type == this.filter }
            listPosts.forEach { items.add(Item(VIEW_POST, it)) }
            notifyItemRangeInserted(firstPostPos, listPosts.size)
        }
    }

    override fun onButtonChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        // Runs discussion after this callback returns; the all button and any unknown id map to
        // the empty filter.
        group.post {
            discussion(posts, when (checkedId) {
                R.id.rec -> "recommendation"
                R.id.ask -> "ask"
                R.id.other -> "other"
                else -> ""
            })
        }
    }

    /**
     * content is null for the filter row, an Element list for readers, or a CommunityPost for a
     * post row.
     */
    data class Item(val viewType: Int, val content: Any?)
}

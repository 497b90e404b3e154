/*
 * Turns a list of users and a list of discussion groups into one flat list of typed rows, built
 * once in the constructor, and shows those rows in a RecyclerView. Each Item carries a view type
 * plus the content to bind. getItemViewType reads that type back, onCreateViewHolder picks a
 * layout and holder for it, and onBindViewHolder casts the content to match. The add methods and
 * the casts must agree on what each type carries.
 */
package com.qualanor.android.listing

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.common.LabelVH
import com.qualanor.android.common.ListVH
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionList
import com.qualanor.android.models.User

class HomeAdapter(users: ArrayList<User>, discussionList: ArrayList<DiscussionList>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: ArrayList<Item> = arrayListOf()
    /**
     * content is a String label, an ArrayList<User> or a Discussion; data is a DiscussionList for
     * discussion rows and null otherwise.
     */
    data class Item(val viewType: Int, val content: Any?, val data: Any?)
    var data : ArrayList<String> = arrayListOf()

    init {
        // Live discussions are listed above the suggested readers
        if (discussionList[0].type == "live") {
            addDiscussionLiveElements(discussionList)
            addUserElements(users)
        } else {
            addUserElements(users)
            addDiscussionElements(discussionList)
        }
    }

    /**
     * Adds two rows: a label, then one row that holds the whole user list, which a nested list
     * shows.
     */
    fun addUserElements(users: ArrayList<User>) {
        items.add(Item(VIEW_LABEL, "Suggested Readers", null))
        items.add(Item(VIEW_LIST_USER, users, null))
    }

    fun addDiscussionElements(discList: ArrayList<DiscussionList>) {
        for (list in discList) {
            // Empty groups are skipped so no label shows without rows; a group with 2 discussions
            // adds 3 rows.
            if (list.discussions.size > 0) {
                items.add(Item(VIEW_LABEL, list.title, null))
                for (d in list.discussions) {
                    // Each row gets its own copy of the group's id, title and type, with an empty
                    // discussions list.
                    val data = DiscussionList(list.id, list.title, list.type, arrayListOf())
                    items.add(Item(VIEW_LIST_DISCUSSION, d, data))
                }
            }
        }
    }

    fun addDiscussionToListElements(discussions : ArrayList<Discussion>, discussionList: DiscussionList) {
        // Adds rows with no label, and every row shares the passed discussionList object.
        for (d in discussions) {
            items.add(Item(VIEW_LIST_DISCUSSION, d, discussionList))
        }
    }

    /**
     * Live groups add no labels, so empty groups add nothing.
     */
    fun addDiscussionLiveElements(discList: ArrayList<DiscussionList>) {
        for (list in discList) {
            for (d in list.discussions) {
                val data = DiscussionList(list.id, list.title, list.type, arrayListOf())
                items.add(Item(VIEW_LIST_DISCUSSION, d, data))
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_LABEL -> {
                val view = inflater.inflate(R.layout.explore_label, parent, false)
                LabelVH(view)
            }
            VIEW_LIST_DISCUSSION -> {
                val view = inflater.inflate(R.layout.list_card_discussion_item, parent, false)
                DiscussionTeaserVH(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.explore_list, parent, false)
                ListVH(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content
        val data = items[pos].data

        when (getItemViewType(pos)) {
            VIEW_LABEL -> {
                holder as LabelVH
                val label = content as String
                holder.bindStringTitle(label)
            }
            VIEW_LIST_DISCUSSION -> {
                holder as DiscussionTeaserVH
                val discussion = content as Discussion
                holder.bind(discussion, data as DiscussionList)
            }
            VIEW_LIST_USER -> {
                holder as ListVH
                val viewList = holder.recycler
                // Sets the nested list to wrap its content before the users are bound.
                viewList.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                content as ArrayList<User>
                holder.bindUser(content)
            }
        }
    }

    /**
     * getItemViewType returns these values, and the when blocks switch on them.
     */
    companion object {
        const val TAG = "HomeAdapterLog"
        const val VIEW_LABEL = 1
        const val VIEW_LIST_USER = 2
        const val VIEW_LIST_DISCUSSION = 3
    }
}

/*
 * Flattens a list of achievements into RecyclerView rows: a section label followed by rows of up
 * to three badges. The init block sorts achievements by type into two groups, skipping other
 * types. Each non-empty group becomes one label Item plus its chunked rows in items. The
 * view-type, create and bind methods then read that fixed list.
 */
package com.qualanor.android.useractivity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.UserAchievement

class AchievementsAdapter(context:Context, achievements: List<UserAchievement>)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * content holds a String for labels or a List<UserAchievement> for badge rows, matching
     * viewType.
     */
    data class Item(val viewType:Int, val content:Any)
    val VIEW_LABEL = 1
    val VIEW_BADGE_ROW = 2

    /**
     * Declared above init so it exists before init fills it, since Kotlin runs initializers in
     * textual order.
     */
    val items = ArrayList<Item>() // The list of views to render

    override fun getItemCount() = items.size
    override fun getItemViewType(pos: Int) = items[pos].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val inflate = fun(layout:Int):View{ return inflater.inflate(layout, parent, false) }

        // Any view type other than VIEW_LABEL gets a badge-row holder.
        return when(viewType == VIEW_LABEL) {
            true -> AchievementsLabelVH(inflate(R.layout.useractivity_achievements_label))
            else -> BadgeRowVH(inflate(R.layout.useractivity_badge_row))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content
        when(getItemViewType(pos)) {
            VIEW_LABEL -> (holder as AchievementsLabelVH).bind(content as String)
            VIEW_BADGE_ROW -> (holder as BadgeRowVH).bind(content as List<UserAchievement>)
        }
    }

    init{
        val reading_achievements = ArrayList<UserAchievement>()
        val book_achievements = ArrayList<UserAchievement>()

        // Keeps input order within each group; types other than "reading" and "book" are dropped.
        fun bucketList(source: List<UserAchievement>) {
            for (item in source) {
                when (item.type) {
                    "reading"   -> reading_achievements.add(item)
                    "book"      -> book_achievements.add(item)
                }
            }
        }

        bucketList(achievements)

        fun pushItemRow(rows: List<List<UserAchievement>>, label: Int){
            items.add(Item(VIEW_LABEL,context.getString(label)))
            rows.forEach { items.add(Item(VIEW_BADGE_ROW, it)) }
        }

        // Example: 7 reading and 2 book achievements give label, [3], [3], [1], label, [2], for 6
        // items. An empty group adds no label.
        if (reading_achievements.size > 0) pushItemRow(reading_achievements.chunked(3), R.string.useractivity_achievements_reading)
        if (book_achievements.size > 0) pushItemRow(book_achievements.chunked(3), R.string.useractivity_achievements_book)
    }
}

/*
 * Turns a list of challenges into rows for a list view: one month label on top, then one checkbox
 * row per challenge in the given order. Each row's view type picks its view holder. Every checkbox
 * holder writes its toggles into the shared modifiedChallenges map, which the fragment sends and
 * clears on pause.
 */
package com.qualanor.android.useractivity

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.UserAchievement
import java.util.Calendar

class ChallengesAdapter(context: Context, challenges: List<UserAchievement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val VIEW_LABEL: Int = 1
    val VIEW_CHECKBOX: Int = 2
    /**
     * Indexed by Calendar.MONTH, which counts from zero, so March (2) gives "March".
     */
    val MONTHS = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December")

    val items = ArrayList<Item>()
    /**
     * Holds only challenges toggled since the last clear, keyed by id, with the last checked
     * state.
     */
    val modifiedChallenges = HashMap<Int, Boolean>()

    /**
     * To make it easy for both label- and checkbox- view types to be in the same recyler view,
     * contain them both in the same data object.
     */
    data class Item(val viewType: Int, val content: Any)

    init {
        val format = context.getString(R.string.useractivity_challenges_month_label)
        val label = String.format(format, MONTHS[Calendar.getInstance().get(Calendar.MONTH)])
        // The label always sits at position 0, so challenge i is at position i + 1 and the count
        // is challenges.size + 1.
        items.add(Item(VIEW_LABEL, label))

        for (achievement in challenges) {
            items.add(Item(VIEW_CHECKBOX, achievement))
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        if (viewType == VIEW_LABEL) {
            return ChallengesLabelVH(inflater.inflate(R.layout.useractivity_challenges_label, parent, false))

        } else {
            // Any view type other than VIEW_LABEL gets a checkbox row.
            return ChallengesCheckboxVH(inflater.inflate(R.layout.useractivity_challenges_checkbox, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        val content = items[pos].content

        if (getItemViewType(pos) == VIEW_LABEL) {
            val vh = holder as ChallengesLabelVH
            vh.bind(content as String)

        } else if (getItemViewType(pos) == VIEW_CHECKBOX) {
            val vh = holder as ChallengesCheckboxVH
            vh.bind(content as UserAchievement, modifiedChallenges)
        }
    }
}

/*
 * Sets the filter toggle row's checked button from the adapter's filter string, so that an empty
 * or unknown value selects the all button.
 */
package com.qualanor.android.community

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.google.android.material.button.MaterialButtonToggleGroup

class CommunityFilterVH(v: View) : RecyclerView.ViewHolder(v) {
    val toggle: MaterialButtonToggleGroup = v.findViewById(R.id.toggle)

    fun bind(filter: String, listener: MaterialButtonToggleGroup.OnButtonCheckedListener) {
        // Listeners are removed before check and re-added after it, so setting the button here
        // does not call back into the adapter.
        toggle.clearOnButtonCheckedListeners()
        toggle.check(when (filter) {
            "recommendation" -> R.id.rec
            "ask" -> R.id.ask
            "other" -> R.id.other
            else -> R.id.all
        })
        toggle.addOnButtonCheckedListener(listener)
    }
}

package com.qualanor.android.useractivity

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.UserAchievement
import com.google.android.material.checkbox.MaterialCheckBox

class ChallengesCheckboxVH(v: View) : RecyclerView.ViewHolder(v) {

    val checkbox: MaterialCheckBox

    init {
        checkbox = v.findViewById(R.id.checkbox)
        checkbox.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }

    /**
     * Records every toggle in [map], keyed by challenge id.
     */
    fun bind(challenge: UserAchievement, map: HashMap<Int, Boolean>) {
        // The row's last listener is dropped first, so setting the state below records nothing for
        // the challenge it showed before. A toggle not yet sent shows over the loaded state; any
        // completed value above zero counts as done.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.isChecked = map[challenge.id] ?: (challenge.completed > 0)
        checkbox.text = challenge.title
        // Each bind sets a new listener, so a recycled row reports toggles under the newly bound
        // challenge id.
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            map[challenge.id] = isChecked
        }
    }
}

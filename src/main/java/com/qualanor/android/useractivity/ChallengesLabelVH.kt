/*
 * Shows the month label row; the font is set once when the holder is made, and each bind only
 * swaps the text.
 */
package com.qualanor.android.useractivity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class ChallengesLabelVH(v: View) : RecyclerView.ViewHolder(v) {

    val text: TextView

    init {
        text = v.findViewById(R.id.text)
        text.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }

    fun bind(label: String) {
        text.text = label
    }

}

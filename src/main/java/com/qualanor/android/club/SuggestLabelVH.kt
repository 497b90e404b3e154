/*
 * Shows a label header row in a light typeface. The layout's arrow view is hidden once at
 * creation, so bind only sets the text.
 */
package com.qualanor.android.club

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces

class SuggestLabelVH(v: View) : RecyclerView.ViewHolder(v) {
    val label: TextView = v.findViewById(R.id.text)

    init {
        label.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        v.findViewById<View>(R.id.arrow).visibility = View.GONE
    }

    fun bind(text: String) {
        label.text = text
    }
}

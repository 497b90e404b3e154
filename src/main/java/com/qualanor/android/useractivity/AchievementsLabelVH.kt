/*
 * View holder showing a section label in the adapter's list.
 */
package com.qualanor.android.useractivity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class AchievementsLabelVH(v:View) : RecyclerView.ViewHolder(v){

    val text:TextView = v.findViewById(R.id.text)
    /**
     * The font is applied once per holder, not on each bind.
     */
    init { text.typeface = Typefaces.get(v.context,"OpenSans-Regular.ttf") }

    fun bind(label:String){
        text.text = label
    }
}

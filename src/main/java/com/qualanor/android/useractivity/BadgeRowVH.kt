package com.qualanor.android.useractivity

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.UserAchievement

/**
 * A row of up to three achievements. Each child of the row is one slot with an image and a title;
 * a tap opens the achievement's dialog. Slots beyond the items are hidden.
 */
class BadgeRowVH(v: View) : RecyclerView.ViewHolder(v) {

    private val slots = (v as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } }

    init {
        slots.forEach { it.findViewById<TextView>(R.id.title).typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf") }
    }

    fun bind(items: List<UserAchievement>) {
        slots.forEachIndexed { i, slot ->
            val item = items.getOrNull(i)
            slot.visibility = if (item == null) View.INVISIBLE else View.VISIBLE
            item?.let {
                slot.findViewById<SimpleDraweeView>(R.id.image).setImageURI(it.icon())
                slot.findViewById<TextView>(R.id.title).text = it.title
                slot.setOnClickListener { v -> item.showDialog(v.context) }
            }
        }
    }
}

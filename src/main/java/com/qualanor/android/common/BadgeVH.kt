/*
 * Recycler row holder that shows a badge's name and an icon looked up by drawable name, and dims
 * the row to half alpha when it is not selected.
 */
package com.qualanor.android.common

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.Badge

open class BadgeVH(v: View) : RecyclerView.ViewHolder(v) {

  val icon: ImageView = v.findViewById(R.id.icon)

  val text: TextView = v.findViewById(R.id.text)

  init {
    text.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
  }

  open fun bind(badge: Badge) {
    val resources = itemView.context.resources
    val resName = "badge_" + badge.id
    // For example, id 7 looks up "badge_7". getIdentifier returns 0 when no drawable has that
    // name, and the icon is then made INVISIBLE so the row keeps its layout.
    val resId = resources.getIdentifier(resName, "drawable", itemView.context.packageName)

    try {
      icon.setImageResource(resId)
      icon.visibility = if (resId != 0) View.VISIBLE else View.INVISIBLE
    } catch (e: Resources.NotFoundException) {
      // Can't find resource so hide the icon.
      icon.visibility = View.INVISIBLE
    }

    itemView.tag = badge
    text.text = badge.name
  }

  fun select(on: Boolean) {
    itemView.isSelected = on
    itemView.alpha = if (on) 1.0f else 0.5f
  }
}

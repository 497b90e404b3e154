/*
 * Extends the base badge holder with a count label, which gets its typeface once at construction
 * and is refreshed on each bind.
 */
package com.qualanor.android.book

import android.view.View
import android.widget.TextView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.BadgeVH
import com.qualanor.android.models.BookBadge

class BookBadgeVH(v: View) : BadgeVH(v) {

    val count: TextView = v.findViewById(R.id.count)

    init {
        count.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }

    fun bind(badge: BookBadge) {
        super.bind(badge.BookBadge)

        // Counts below one hide the label and call select(false); a count of 3 shows "3" and calls
        // select(true).
        if (badge.count < 1) {
            count.visibility = View.GONE
            select(false)
        } else {
            count.visibility = View.VISIBLE
            count.text = "${badge.count}"
            select(true)
        }
    }
}

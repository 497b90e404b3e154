/*
 * Holds a list row that shows an ErrorView.
 */
package com.qualanor.android.listing

import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.common.ErrorView

class ErrorVH internal constructor(v: View) : RecyclerView.ViewHolder(v) {
    val error: ErrorView
    val layout_error: LinearLayout
    /**
     * icon is a resource id. The ErrorView is set up with the icon and text, then shown, on every
     * bind.
     */
    fun bind(icon: Int, txt: String) {
        error.icon(icon).text(txt).show()
    }

    init {
        error = v.findViewById(R.id.error)
        layout_error = v.findViewById(R.id.layout_error)
    }
}

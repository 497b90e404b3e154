/*
 * Header row for an article list: hides the arrow view once when created, then each bind only sets
 * the title text.
 */
package com.qualanor.android.listing

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R

class ArticlesHeaderVH(v : View) : RecyclerView.ViewHolder(v) {

    val title : TextView = v.findViewById(R.id.text)

    init {
        v.findViewById<View>(R.id.arrow).visibility = View.GONE
    }

    fun bind(text: String) {
        title.text = text
    }
}

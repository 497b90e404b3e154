/*
 * View holder whose button opens the suggestion URL string resource through the application's
 * openUrl.
 */
package com.qualanor.android.common

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class SuggestButtonVH(v: View) : RecyclerView.ViewHolder(v) {

    val suggest_url: String

    init {
        suggest_url = v.context.getString(R.string.suggest_url)

        val button = v.findViewById<TextView>(R.id.button)
        button.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (v.context.applicationContext as App).openUrl(suggest_url)
            }
        })
    }
}

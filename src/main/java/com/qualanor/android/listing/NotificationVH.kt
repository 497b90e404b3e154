/*
 * A holder for one notification row. It looks up its picture, text, date and indicator views once,
 * when it is built. It sets the text to a regular font and the date to a light font, so binding
 * does not need to set them.
 */
package com.qualanor.android.listing

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.Indicator
import com.facebook.drawee.view.SimpleDraweeView

class NotificationVH(v:View) : RecyclerView.ViewHolder(v) {

    val pic: SimpleDraweeView = v.findViewById<SimpleDraweeView>(R.id.pic)
    val text: TextView = v.findViewById<TextView>(R.id.text)
    val date: TextView = v.findViewById<TextView>(R.id.date)
    val indicator: Indicator = v.findViewById<Indicator>(R.id.indicator)

    init {
        text.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
        date.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
    }
}

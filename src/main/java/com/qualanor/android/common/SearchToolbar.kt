/*
 * Toolbar that inflates its own search layout, exposes its close label and search view, and
 * recolours the search field's text, hint and underline when constructed. Callers hide the close
 * label with reset and show it with a click handler through close or active.
 */
package com.qualanor.android.common

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class SearchToolbar : Toolbar {

    val close: TextView

    val search: SearchView

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        // Inflated without attaching, so the view can then be added explicitly as a child.
        val v = LayoutInflater.from(context).inflate(R.layout.search_toolbar, this, false)
        addView(v)
        close = v.findViewById(R.id.close)
        close.typeface = Typefaces.get(getContext(), "OpenSans-Light.ttf")

        search = v.findViewById(R.id.search)
        val text = search.findViewById<EditText>(R.id.search_src_text)
        text.setTextColor(resources.getColor(R.color.text_primary))
        text.setHintTextColor(resources.getColor(R.color.text_secondary))

        val underline = search.findViewById<View>(R.id.search_plate)
        // MULTIPLY tints the existing underline drawable with the colour rather than replacing it.
        underline.background.setColorFilter(resources.getColor(R.color.search_line_input), PorterDuff.Mode.MULTIPLY)
    }

    fun reset() {
        // Every view in this array, currently only close, is hidden.
        for (v in arrayOf(close)) {
            v.visibility = View.GONE
        }
    }

    fun active(view: View, click: OnClickListener) {
        view.visibility = View.VISIBLE
        view.setOnClickListener(click)
    }

    fun close(click: OnClickListener) {
        active(close, click)
    }
}

/*
 * Draws a row of dot views, one per page, where only the dot at index current is enabled. Setting
 * total or current clears every child and rebuilds all dots through ui() and dot(i). The
 * constructor reads total and current from the Indicator styleable attributes. It then fixes
 * dotSize at 10 dp and rebuilds once more, so the dots get a real size.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.qualanor.android.R

class Indicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var total = 0
    private var current = 0
    /**
     * Size in pixels of each dot; a new value shows only after the next ui() call.
     */
    var dotSize = 0

    fun getCurrent() = current
    fun getTotal() = total

    fun setCurrent(current: Int) {
        this.current = current
        ui()
    }

    fun setTotal(total: Int) {
        this.total = total
        ui()
    }

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.Indicator, 0, 0)
        try {
            // Each setter rebuilds the dots, but dotSize is still 0 at this point.
            setTotal(attributes.getInt(R.styleable.Indicator_total, total))
            setCurrent(attributes.getInt(R.styleable.Indicator_current, current))
        } finally {
            attributes.recycle()
        }

        this.dotSize = (10 * resources.displayMetrics.density).toInt()

        ui()
    }

    fun ui() {
        removeAllViews()
        for (i in 0..total - 1) addView(dot(i))
    }

    fun dot(i: Int): View {
        val dot = View(context)
        val params = LayoutParams(dotSize, dotSize)

        val pad = (7 * dot.context.resources.displayMetrics.density).toInt()
        // Every dot except the last gets a 7 dp right margin: with total 3, dots 0 and 1 get the
        // spacing and dot 2 does not.
        if (i < total - 1 && total > 1) params.rightMargin = pad
        dot.layoutParams = params

        dot.setBackgroundResource(R.drawable.bg_indicator)

        dot.setEnabled(i == current)

        return dot
    }
}

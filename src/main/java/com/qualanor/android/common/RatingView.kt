/*
 * A read-only row of five stars followed by a text showing the numeric rate, sized from one
 * star-size attribute. Setting starSize rebuilds the children, and setting rate reselects the
 * stars and updates the text. Unlike the editable widget there is no refresh guard, so the setter
 * call made while reading attributes already builds the views before init builds them again.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class RatingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                           defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    val TOTAL = 5
    var starSize = 0
        set(value) {
            field = value
            // This runs during init as well, so views and label exist before any refresh.
            createViews()
            refresh()
        }
    var rate: Float = 0F
        set(value) {
            field = value
            refresh()
        }

    lateinit var label: TextView

    init {
        // Load attributes
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.RatingView, 0, 0)
        try {
            starSize = attributes.getDimensionPixelSize(R.styleable.RatingView_starSize, 0)
        } finally {
            attributes.recycle()
        }

        createViews()
        refresh()
    }

    fun createViews() {
        removeAllViews()
        // Now create stars
        for (i in 0..TOTAL - 1) {
            with(ImageView(context)) {
                setImageResource(R.drawable.rating_star)
                addView(this, LayoutParams(starSize, starSize))
            }
        }
        // Bind a text view to show current rate label
        label = TextView(context).apply {
            // The label text is scaled to the stars, at 80% of starSize in pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, starSize * 0.8f)
            setTextColor(context.resources.getColor(R.color.text_primary))
            typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        }
        addView(label, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    /**
     * This loops over every child, including the label. Each star gets a gap of a tenth of
     * starSize after it, and the label gets an extra third of starSize before it. A starSize of 30
     * gives 3 px between stars and 10 px more before the text.
     */
    fun margins() {
        // Margins for stars
        for (i in 0..childCount - 1) {
            val starLp = getChildAt(i).layoutParams as LayoutParams

            if (i < childCount - 1) {
                if (orientation != LinearLayout.HORIZONTAL) {
                    starLp.bottomMargin = starSize / 10
                } else {
                    starLp.rightMargin = starSize / 10
                }
            } else {
                if (orientation != LinearLayout.HORIZONTAL) {
                    starLp.topMargin = starSize / 3
                } else {
                    starLp.leftMargin = starSize / 3
                }
            }
        }
    }

    /**
     * Refresh stars
     */
    fun refresh() {
        margins()
        for (i in 0..TOTAL - 1) {
            // Only whole stars are selected, with no half image. A rate of 3.7 selects indices 0
            // to 2, since index 3 fails 3 <= 2.7.
            getChildAt(i).isSelected = i <= rate - 1
        }
        label.text = rate.toString()
    }
}

/*
 * An editable five-star rating widget whose value moves in half-star steps through the minus and
 * plus buttons or jumps to a whole star when a star is tapped. It reads its sizes and labels from
 * XML attributes, builds a fixed tree of child views once, and rebuilds that tree whenever the
 * star size changes. Every change to the rating goes through the starRating setter. That setter
 * redraws the stars, the label and the numeric text, then notifies onRateChange. Setters can only
 * redraw after init sets canRefresh, because the child views do not exist until then.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class RatingEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                               defStyle: Int = 0) : LinearLayout(context, attrs, defStyle),
        View.OnClickListener {

    /**
     * Number of stars; the star loops, the half-star index and the plus limit of 5.0 all assume
     * this count.
     */
    val TOTAL = 5
    /**
     * Changing the size after construction rebuilds every child view, because all dimensions and
     * margins are derived from this value.
     */
    var starSize = 0
        set(value) {
            field = value
            if (canRefresh) {
                createViews()
                refresh()
            }
        }
    /**
     * Kept in multiples of 0.5 from 0.0 to 5.0 by onClick. The callback fires even while
     * canRefresh is false, including when the rating is first set during construction.
     */
    var starRating: Double = 0.0
        set(value) {
            field = value
            if (canRefresh) refresh()
            onRateChange?.run()
        }
    var labels: Array<CharSequence> = emptyArray()
        set(value) {
            field = value
            if (canRefresh) refresh()
        }
    var labelSize: Float = 0F
        set(value) {
            field = value
            if (canRefresh) labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, value)
        }
    var onRateChange: Runnable? = null
    /**
     * Stays false while init assigns attributes so the setters do not touch lateinit views before
     * createViews has run.
     */
    var canRefresh = false

    lateinit var starContainer: LinearLayout
    lateinit var ratingContainer: LinearLayout
    lateinit var labelView: TextView
    lateinit var currentRateTxt: TextView
    lateinit var minusContainer: LinearLayout
    lateinit var plusContainer: LinearLayout

    init {
        // Load attributes
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.RatingEditView, 0, 0)
        try {
            // These assignments go through the property setters, but with canRefresh still false
            // they only store the values.
            starSize = attributes.getDimensionPixelSize(R.styleable.RatingEditView_starSize, 0)
            labels = attributes.getTextArray(R.styleable.RatingEditView_labels) ?: emptyArray()
            labelSize = attributes.getDimensionPixelSize(R.styleable.RatingEditView_labelSize, 0).toFloat()
        } finally {
            attributes.recycle()
        }

        // The order matters: views must exist before refresh, and canRefresh is enabled only
        // afterwards.
        createViews()
        refresh()
        canRefresh = true
    }

    fun createSignLabel() = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
        setTextColor(context.resources.getColor(R.color.primary))
        typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        gravity = Gravity.CENTER
        setText(R.string.book_review_score)
    }

    /**
     * Builds a button stacked above a caption. The top padding is 3% of starSize, for example 3 px
     * when starSize is 100.
     */
    fun createSignContainer(btnId: Int): LinearLayout {
        val container = LinearLayout(context).apply {
            setPadding(0, (starSize * 0.03f).toInt(), 0, 0)
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        }
        container.addView(createSignView(btnId), signLayoutParams())
        container.addView(createSignLabel(), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        return container
    }

    /**
     * Any id other than minus_rating gets the plus image, and onClick tells the buttons apart by
     * this id.
     */
    fun createSignView(btnId: Int) = ImageView(context).apply {
        val imgResId = when (btnId) {
            R.id.minus_rating -> R.drawable.minus_rating
            else -> R.drawable.plus_rating
        }
        id = btnId
        setImageResource(imgResId)
        setOnClickListener(this@RatingEditView)
    }

    /**
     * The sign icons are square and smaller than a star. A starSize of 60 gives 50×50 px.
     */
    fun signLayoutParams() = (starSize / 1.2).let {
        LayoutParams(it.toInt(), it.toInt()).apply {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Discards all existing children and rebuilds the tree: the numeric text, then the label, then
     * the row of minus button, stars and plus button.
     */
    fun createViews() {
        removeAllViews()
        val lp = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Bind current rate text
        currentRateTxt = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
            setTextColor(context.resources.getColor(R.color.text_primary))
            typeface = Typefaces.get(context, "OpenSans-Bold.ttf")
            gravity = Gravity.CENTER
        }
        refreshCurrentRateTxt()
        addView(currentRateTxt, lp)

        // Bind a text view to show current rate label
        labelView = TextView(context).apply {
            (starSize * 0.5f).toInt().let { setPadding(it, 0, it, it) }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize)
            setTextColor(context.resources.getColor(R.color.text_primary))
            typeface = Typefaces.get(context, "OpenSans-Light.ttf")
            gravity = Gravity.CENTER
        }
        addView(labelView, lp)

        // The rating row runs perpendicular to this view's own orientation, so a vertical view
        // gets a horizontal row of stars.
        val orientation = if (orientation == LinearLayout.HORIZONTAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Create rating container
        ratingContainer = LinearLayout(context).apply {
            this.orientation = orientation
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
            }
        }
        minusContainer = createSignContainer(R.id.minus_rating)
        plusContainer = createSignContainer(R.id.plus_rating)
        starContainer = LinearLayout(context).apply {
            this.orientation = orientation
            layoutParams = LayoutParams(WRAP_CONTENT, MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }
        }
        with(ratingContainer) {
            addView(minusContainer)
            addView(starContainer)
            addView(plusContainer)
        }

        addView(ratingContainer)
        // Now create stars
        for (i in 0..TOTAL - 1) {
            with(ImageView(context)) {
                setImageResource(R.drawable.rating_star)
                // The tag is the star's 1-based value, and onClick reads it back as the new
                // rating.
                tag = i + 1
                setOnClickListener(this@RatingEditView)
                starContainer.addView(this, LinearLayout.LayoutParams(starSize, starSize))
            }
        }
    }

    /**
     * Separates the stars by a tenth of starSize and keeps the sign buttons one full starSize away
     * from the stars. For example, a starSize of 50 gives gaps of 5 px between stars and 50 px on
     * each side.
     */
    fun margins() {
        // Margins for stars
        for (i in 0..TOTAL - 1) {
            val starLp = starContainer.getChildAt(i).layoutParams as LinearLayout.LayoutParams

            if (i < TOTAL - 1) {
                if (starContainer.orientation != LinearLayout.HORIZONTAL) {
                    starLp.bottomMargin = starSize / 10
                } else {
                    starLp.rightMargin = starSize / 10
                }
            } else {
                if (starContainer.orientation != LinearLayout.HORIZONTAL) {
                    starLp.topMargin = 0
                } else {
                    starLp.leftMargin = 0
                }
            }
        }
        // Margins for main container
        var lp = ratingContainer.getChildAt(0).layoutParams as LinearLayout.LayoutParams
        if (ratingContainer.orientation != LinearLayout.HORIZONTAL) {
            lp.bottomMargin = starSize
        } else {
            lp.rightMargin = starSize
        }
        lp = ratingContainer.getChildAt(ratingContainer.childCount - 1).layoutParams as LinearLayout.LayoutParams
        if (ratingContainer.orientation != LinearLayout.HORIZONTAL) {
            lp.topMargin = starSize
        } else {
            lp.leftMargin = starSize
        }
    }

    /**
     * Refresh stars
     */
    fun refresh() {
        margins()
        for (i in 0..TOTAL - 1) {
            // Every star is first reset to the full image and is selected only below the whole
            // part of the rating. At 3.5, stars 0 to 2 are selected.
            val star = starContainer.getChildAt(i) as ImageView
            star.setImageResource(R.drawable.rating_star)
            starContainer.getChildAt(i).isSelected = i <= starRating.toInt() - 1
        }
        // A fractional rating swaps the first unselected star to the half image, which is index 3
        // for 3.5. Because the rating never exceeds 5.0, this index stays within 0 to 4.
        if (starRating.toInt().toDouble() != starRating) {
            val starHalf = starContainer.getChildAt(starRating.toInt()) as ImageView
            starHalf.setImageResource(R.drawable.rating_half)
        }
        if (starRating > 0) {
            // labels hold ten entries, one per half-star step: 0.5 maps to index 0, 3.5 to index 6
            // and 5.0 to index 9. Without labels the label stays empty.
            labelView.text = labels.getOrNull((starRating * 2).toInt() - 1)
        } else {
            labelView.setText(R.string.book_rate_empty)
        }
        refreshCurrentRateTxt()
    }

    fun refreshCurrentRateTxt() {
        currentRateTxt.text = starRating.toString()
    }

    override fun onClick(v: View) {
        if (isEnabled) {
            when (v.id) {
                // The guards keep the rating within 0.0 to 5.0. Each assignment goes through the
                // setter, which already redraws and notifies.
                R.id.minus_rating -> if (starRating >= 0.5) starRating -= 0.5
                R.id.plus_rating -> if (starRating < 5.0) starRating += 0.5
                else -> starRating = (v.tag as Int).toDouble()
            }
            refreshCurrentRateTxt()
        }
    }
}

/*
 * Lays out genre names as wrapping rows of toggleable chips inside a vertical container, and the
 * hosting Main activity's user_genres map holds the selection. Genres arrive through arguments in
 * onActivityCreated. onResume then polls until the container has a width and calls placeElements,
 * which measures each chip and starts a new horizontal LinearLayout row whenever the running width
 * would reach the container width. A click adds or removes the genre in user_genres and notifies
 * an Onboarding host.
 */
package com.qualanor.android.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.Genre

class GenresChildFragment : Fragment() {

    companion object {
        const val ARG_GENRES = "genres"
    }

    lateinit var container: ViewGroup
    /**
     * Stays null without arguments, and then onResume never schedules a layout.
     */
    var genres: ArrayList<Genre>? = null
    /**
     * Stops a second polling runnable from being queued if onResume runs again while one is still
     * waiting for a width.
     */
    var widthWorkerActive = false

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.onboarding_genre_child_fragment, parent, false)

        container = view.findViewById(R.id.container)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args = arguments

        if (args != null) {
            genres = args.getParcelableArrayList(ARG_GENRES)
        }
    }

    override fun onResume() {
        super.onResume()

        if (genres != null && !widthWorkerActive) {
            widthWorkerActive = true

            // Retry until the container has been measured, then lay out the chips
            container.post(object : Runnable {
                override fun run() {
                    if (container.width < 1) {
                        // Checks again after one second while the container is still unmeasured.
                        container.postDelayed(this, 1000)
                    }
                    else {
                        // Cleared before layout so that a later onResume can schedule a fresh
                        // pass, which rebuilds the rows.
                        widthWorkerActive = false

                        placeElements()
                    }
                }
            })
        }
    }

    /**
     * Each call appends a full-width horizontal row to container, so rows stack in creation order.
     */
    fun createSubContainer() : ViewGroup {
        val sub = LinearLayout(activity as Context)

        sub.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        sub.orientation = LinearLayout.HORIZONTAL
        container.addView(sub)

        return sub
    }

    fun placeElements() {
        val inflater = LayoutInflater.from(container.context)
        val act = activity as Main

        if (container.width < 1) {
            return
        }

        // Removes earlier rows so that repeated calls rebuild the layout instead of appending to
        // it.
        container.removeAllViews()

        // One row exists even when there are no genres, and it stays empty.
        var sub = createSubContainer()
        var currentWidth = 0

        // Fill rows left to right, starting a new row when the next chip would not fit
        (genres ?: arrayListOf()).forEach {
            // Inflated against sub only to get its layout params; addView below attaches the chip.
            val itemView = inflater.inflate(R.layout.onboarding_genre, sub, false)
            val vh = ItemVH(itemView)

            vh.bind(act, it)
            vh.measure()

            // Strict less-than: in a 1000px container, two 400px chips share a row at 800, and a
            // third moves to a new row that starts at 400. A first chip wider than the container
            // leaves the first row empty.
            if (currentWidth + vh.width < container.width) {
                currentWidth += vh.width
            }
            else {
                sub = createSubContainer()
                currentWidth = vh.width
            }

            sub.addView(vh.itemView)
        }
    }

    class ItemVH(v: View) : RecyclerView.ViewHolder(v) {

        val text: TextView = v.findViewById(R.id.text)

        var width = 0
        var height = 0

        init {
            text.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        }

        fun bind(act: Main, genre: Genre) {
            text.text = genre.name
            // The starting state comes from user_genres, so rebuilding the rows keeps the user's
            // choices.
            text.isSelected = act.user_genres.keys.contains(genre.id)

            text.setOnClickListener {
                val selected = !it.isSelected

                it.isSelected = selected

                if (selected) {
                    act.user_genres[genre.id] = genre.name
                }
                else {
                    act.user_genres.remove(genre.id)
                }

                if (act is Onboarding) {
                    act.genreClicked()
                }
            }
        }

        fun measure() {
            val specSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            val res = itemView.context.resources

            itemView.measure(specSize, specSize)

            // Measured with no size limit, then four side margins are added: 120px of content with
            // a 6px margin gives 144.
            width = itemView.measuredWidth + res.getDimensionPixelSize(R.dimen.chip_margin_side) * 4
            height = itemView.measuredHeight + res.getDimensionPixelSize(R.dimen.chip_margin_vertical) * 4
        }
    }
}

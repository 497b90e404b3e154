/*
 * Shows a grid of badges passed in through fragment arguments and lets the user toggle each one.
 * Arguments are read in onActivityCreated, which sets the column count and badgeWidth before the
 * adapter is attached. The hosting Main activity's user_badges map gives each badge its starting
 * selected state, each click adds or removes that badge in the map, and an Onboarding host is then
 * told through badgeClicked.
 */
package com.qualanor.android.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BadgeVH
import com.qualanor.android.models.Badge

class BadgesChildFragment : Fragment() {

    companion object {
        /**
         * Argument keys: ARG_BADGES holds a Badge parcelable list, ARG_ROWS the row count used to
         * derive columns, and ARG_BADGE_WIDTH the pixel width of each item.
         */
        const val ARG_BADGES = "badges"
        const val ARG_ROWS = "rows"
        const val ARG_BADGE_WIDTH = "badge_width"
    }

    lateinit var recycler: RecyclerView
    /**
     * -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so without a width argument each badge fills
     * its column.
     */
    var badgeWidth = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.onboarding_badge_child_fragment, container, false)
        recycler = view.findViewById(R.id.recycler)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val args = arguments

        if (args != null) {
            val recentBadges = args.getParcelableArrayList<Badge>(ARG_BADGES)
            // Integer division: 7 badges over 2 rows gives 3 columns, so the grid shows 3 rows.
            // Rows must be non-zero, and GridLayoutManager rejects a result below 1, such as 1
            // badge over 2 rows.
            val badgesPerRow = recentBadges!!.size / args.getInt(ARG_ROWS)
            badgeWidth = args.getInt(ARG_BADGE_WIDTH, badgeWidth)
            val layoutManager = GridLayoutManager(activity, badgesPerRow)

            recycler.setHasFixedSize(true)
            // Kept hidden until the posted block below has set the top padding, so the grid only
            // appears in its final position.
            recycler.visibility = View.INVISIBLE
            recycler.layoutManager = layoutManager
            recycler.adapter = adapter(recentBadges)

            // Once laid out, push the grid down when there is plenty of spare vertical room
            recycler.post {
                val view = layoutManager.findViewByPosition(0)
                // The first badge's height stands for every row; if no view is laid out at
                // position 0, the height is 0 and the padding is 40% of the recycler height.
                val badgeHeight = view?.height ?: 0

                // With a 500px recycler and 150px badges, 500 > 375, so the padding is (500 - 300)
                // * 0.4 = 80px.
                if (recycler.height > 2.5 * badgeHeight) {
                    val extraPadding = (recycler.height - 2 * badgeHeight) * 0.4
                    recycler.setPadding(0, extraPadding.toInt(), 0, 0)
                }

                recycler.visibility = View.VISIBLE
            }
        }
    }

    fun adapter(items: List<Badge>) : RecyclerView.Adapter<BadgeVH> {
        return object : RecyclerView.Adapter<BadgeVH>() {
            override fun getItemCount(): Int {
                return items.size
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BadgeVH {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.onboarding_badge, parent, false)
                val vh = BadgeVH(view)

                // Reads badgeWidth when each holder is created, after onActivityCreated has set
                // it.
                vh.itemView.layoutParams.width = badgeWidth

                return vh
            }

            override fun onBindViewHolder(holder: BadgeVH, position: Int) {
                val model = items[position]
                // The host must be Main, or this cast throws.
                val act = activity as Main

                holder.bind(model)
                // The selected state comes from user_badges on every bind, so recycled holders
                // show the stored choice.
                holder.select(act.user_badges.keys.contains(model.id))
                holder.itemView.setOnClickListener {
                    val selected = !it.isSelected

                    holder.select(selected)

                    if (selected) {
                        // Keyed by badge id with the name as the value.
                        act.user_badges[model.id] = model.name
                    }
                    else {
                        act.user_badges.remove(model.id)
                    }

                    // Only an Onboarding host is notified; for any other Main host, only the map
                    // changes.
                    if (act is Onboarding) {
                        act.badgeClicked()
                    }
                }
            }
        }
    }
}

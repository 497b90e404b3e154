/*
 * Splits badges into pages of three, each page a BadgesChildFragment given its slice and one row.
 */
package com.qualanor.android.book

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.qualanor.android.models.Badge
import com.qualanor.android.onboarding.BadgesChildFragment

class BookReviewBadgesAdapter(fm: FragmentManager, val badges: ArrayList<Badge>): FragmentPagerAdapter(fm) {
    override fun getCount(): Int = Math.ceil((badges.size.toDouble()) / 3.0).toInt()
    override fun getItem(pos: Int): BadgesChildFragment {
        val fragment = BadgesChildFragment()

        val bundle = Bundle()
        // Seven badges give ceil(7/3) = 3 pages; page 2 gets subList(6, 7), one badge. The slice
        // is copied into an ArrayList as the bundle requires.
        bundle.putParcelableArrayList("badges", ArrayList(badges.subList(pos * 3, Math.min(pos * 3 + 3, badges.size))))
        bundle.putInt("rows", 1)
        fragment.arguments = bundle

        return fragment
    }
}

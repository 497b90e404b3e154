/*
 * Popup showing a two-tab vertical coming-soon listing, with recommended items in the first tab
 * and to-be-read items in the second, titled from the intent.
 */
package com.qualanor.android.common

import android.os.Bundle
import com.qualanor.android.listing.VerticalChildFragment
import com.qualanor.android.listing.VerticalFragment

class UpcomingListPop : SingleFragmentPopup() {

    override fun fragment(): VerticalFragment {
        val vertical = VerticalFragment()

        val bundle = Bundle()
        bundle.putInt("tab_1_type", VerticalChildFragment.TYPE_COMING_SOON_RECOMMENDED)
        bundle.putInt("tab_2_type", VerticalChildFragment.TYPE_COMING_SOON_TBR)
        vertical.arguments = bundle

        return vertical
    }

    /**
     * Null when the caller passes no title extra.
     */
    override fun title(): String? = intent.getStringExtra(EXTRA_TITLE)

    companion object {
        const val EXTRA_TITLE = "title"
    }
}

/*
 * A single-fragment popup titled with the not-for-me string, showing books of type
 * TYPE_NOT_MY_BOOKS. Each call to fragment() logs an analytics content view, then passes the type
 * to VerticalFragment through the "tab_1_type" argument.
 */
package com.qualanor.android.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualanor.android.Analytics
import com.qualanor.android.R
import com.qualanor.android.listing.VerticalChildFragment
import com.qualanor.android.listing.VerticalFragment

class NotForMePopup : SingleFragmentPopup() {

    override fun title(): String {
        return getString(R.string.listing_toolbar_not_for_me)
    }

    override fun fragment(): Fragment {
        Analytics(this).contentView("View: NotForMe Books", "view", "view")

        val fragment = VerticalFragment()
        val args = Bundle()
        args.putInt("tab_1_type", VerticalChildFragment.TYPE_NOT_MY_BOOKS)
        fragment.arguments = args

        return fragment
    }
}

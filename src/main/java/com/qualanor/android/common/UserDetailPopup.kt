/*
 * Popup showing one user's profile fragment, copying the email and id extras from the intent into
 * its arguments, with an empty title.
 */
package com.qualanor.android.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualanor.android.Analytics
import com.qualanor.android.listing.UserDetailFragment

class UserDetailPopup : SingleFragmentPopup() {

    override fun fragment(): Fragment {
        val origin = intent.getStringExtra(EXTRA_ORIGIN)
        // The profile view is logged to analytics only when the caller names an origin.
        if (origin != null) {
            Analytics(this).contentView("View: Public Profile", "view", "origin: " + origin)
        }

        val fragment = UserDetailFragment()
        val bundle = Bundle()
        bundle.putString(EXTRA_USER_EMAIL, intent.getStringExtra(EXTRA_USER_EMAIL))
        // A missing id extra is passed on as 0.
        bundle.putInt(EXTRA_USER_ID, intent.getIntExtra(EXTRA_USER_ID,0))
        fragment.arguments = bundle
        return fragment
    }

    override fun title(): String = ""


    companion object {
        const val EXTRA_USER_EMAIL = "email"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_ORIGIN = "origin"
    }
}

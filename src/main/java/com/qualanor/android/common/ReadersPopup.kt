/*
 * Shows a user search list in a popup titled with the book-readers string; the fragment is created
 * without arguments.
 */
package com.qualanor.android.common

import com.qualanor.android.R
import com.qualanor.android.listing.UserSearchFragment

class ReadersPopup : SingleFragmentPopup() {

    override fun fragment(): UserSearchFragment = UserSearchFragment()

    companion object {
        const val EXTRA_USERS: String = "users"
    }

    override fun title(): String = getString(R.string.book_detail_readers)
}

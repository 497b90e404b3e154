/*
 * Hosts a reading-status fragment for one book, passing the book and an optional user id from the
 * intent as its arguments. Back presses and finish calls go to that fragment's onExit instead of
 * closing the screen, and exit is what actually closes it.
 */
package com.qualanor.android.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualanor.android.R
import com.qualanor.android.book.BookReadingStatusFragment
import com.qualanor.android.models.Book

class ReadingStatusPopup : SingleFragmentPopup() {

    lateinit var statusFragment: BookReadingStatusFragment

    override fun fragment(): Fragment {
        val fragment = BookReadingStatusFragment()
        val book = intent.getParcelableExtra<Book>(EXTRA_BOOK)
        val userId = intent.getIntExtra(EXTRA_USER, 0)
        val bundle = Bundle()
        bundle.putParcelable(EXTRA_BOOK, book)
        // A missing user extra reads as 0, so only positive ids are passed on.
        if (userId > 0) {
            bundle.putInt(EXTRA_USER, userId)
        }
        fragment.arguments = bundle
        statusFragment = fragment
        return fragment
    }

    override fun title(): String = getString(R.string.reading_status)

    fun exit() {
        super.finish()
    }

    override fun onBackPressed() {
        statusFragment.onExit()
    }

    override fun finish() {
        statusFragment.onExit()
    }

    companion object {
        const val EXTRA_BOOK = "book"
        const val EXTRA_USER = "user"
    }
}

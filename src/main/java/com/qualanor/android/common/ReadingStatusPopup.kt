package com.qualanor.android.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualanor.android.R
import com.qualanor.android.book.BookReadingStatusFragment
import com.qualanor.android.models.Book

class ReadingStatusPopup : SingleFragmentPopup() {

    lateinit var f: BookReadingStatusFragment

    override fun fragment(): Fragment {
        val f = BookReadingStatusFragment()
        val b = intent.getParcelableExtra<Book>(EXTRA_BOOK)
        val userId = intent.getIntExtra(EXTRA_USER, 0)
        val bundle = Bundle()
        bundle.putParcelable(EXTRA_BOOK, b)
        // A missing extra reads as 0, so the user id is passed on only when positive.
        if (userId > 0) {
            bundle.putInt(EXTRA_USER, userId)
        }
        f.arguments = bundle
        this.f = f
        return f
    }

    override fun title(): String = getString(R.string.reading_status)

    /**
     * The only path that truly closes; finish() and back both defer to the fragment's onExit.
     */
    fun exit() {
        super.finish()
    }

    override fun onBackPressed() {
        f.onExit()
    }

    override fun finish() {
        f.onExit()
    }

    companion object {
        const val EXTRA_BOOK = "book"
        const val EXTRA_USER = "user"
    }
}

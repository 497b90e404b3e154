/*
 * Hosts a BookReviewFragment, passing it the book parcelable from the launching intent under the
 * argument key "book", and shows an empty title.
 */
package com.qualanor.android.common

import android.os.Bundle
import com.qualanor.android.book.BookReviewFragment

class BookReviewPopup: SingleFragmentPopup()
{
    companion object
    {
        const val EXTRA_BOOK = "book"
    }

    override fun fragment(): BookReviewFragment
    {
        val fragment = BookReviewFragment()
        val args = Bundle()
        args.putParcelable("book", intent.getParcelableExtra(EXTRA_BOOK))
        fragment.arguments = args
        return fragment
    }

    override fun title(): String? = ""
}

/*
 * Loads the books for one genre id and shows them in a passive VerticalChildFragment titled with
 * the genre title extra. content() shows the progress view and enqueues the request once the API
 * is ready. The callback fills books, clears pub_date on each one and hides the progress view. It
 * then calls the base class content(), which content() itself skipped.
 */
package com.qualanor.android.common

import android.os.Bundle
import android.view.View
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.listing.VerticalChildFragment
import com.qualanor.android.models.Book
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Callback

class BooksByGenrePopup: SingleFragmentPopup()
{
    companion object
    {
        const val EXTRA_GENRE_ID = "genre_id"
        const val EXTRA_GENRE_TITLE = "genre_title"
    }

    val books = ArrayList<Book>()
    val apicallback: Callback<ArrayList<Book>> = simpleCallback<ArrayList<Book>>(object: SingleValueCallback<ArrayList<Book>>
    {
        override fun onValue(result: ArrayList<Book>?)
        {
            // Answers that arrive after the activity starts finishing are ignored.
            if (isFinishing) return
            result?.let { books.addAll(it) }
            books.forEach { it.pub_date = null }
            progress.visibility = View.GONE
            super@BooksByGenrePopup.content()
        }
    })

    override fun content()
    {
        progress.visibility = View.VISIBLE
        QualaNor().api(this, OnReady {
            // If the extra is missing, genre id 0 is requested.
            it.booksByGenre(intent.getIntExtra(EXTRA_GENRE_ID, 0)).enqueue(apicallback)
        })
    }

    override fun title() = intent.getStringExtra(EXTRA_GENRE_TITLE)

    override fun fragment(): VerticalChildFragment
    {
        val fragment = VerticalChildFragment()
        val args = Bundle()
        args.putInt("type", VerticalChildFragment.TYPE_PASIVE)
        args.putParcelableArrayList("books", books)
        fragment.arguments = args
        return fragment
    }
}

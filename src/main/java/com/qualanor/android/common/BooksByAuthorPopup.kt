/*
 * Runs one book search for each comma-separated part of the query extra and lists the combined
 * results. Each response is appended to books. A counter is checked against the number of
 * searches, so the base class content() runs only after every search has answered. fragment()
 * drops duplicate ids before handing the list to a passive VerticalChildFragment, and the title is
 * the raw query.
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

class BooksByAuthorPopup: SingleFragmentPopup()
{
    companion object
    {
        const val EXTRA_QUERY = "query"
    }

    /**
     * queries holds how many searches were sent and queryCount how many have answered; both are
     * set when the searches are issued.
     */
    var queries = 0
    var queryCount = 0
    val books = ArrayList<Book>()
    val apicallback: Callback<ArrayList<Book>> = simpleCallback<ArrayList<Book>>(object: SingleValueCallback<ArrayList<Book>>
    {
        override fun onValue(result: ArrayList<Book>?)
        {
            if (isFinishing) return
            result?.let { books.addAll(it) }
            books.forEach { it.pub_date = null }
            // The answer is counted whenever onValue runs, even with a null result, so an empty
            // answer still counts toward the total.
            queryCount += 1
            // wait until every query has answered
            if (queryCount < queries) return
            progress.visibility = View.GONE
            super@BooksByAuthorPopup.content()
        }
    })

    override fun content()
    {
        progress.visibility = View.VISIBLE
        val query: String = intent.getStringExtra(EXTRA_QUERY)
        // For example, "Tolkien, Lewis" gives two searches, "Tolkien" and "Lewis" after trimming;
        // text without a comma gives a single search.
        val queryArr = query.split(",")
        QualaNor().api(this, OnReady { api ->
            queries = queryArr.size
            queryCount = 0
            for (q in queryArr) {
                api.searchBooks(q.trim(), null).enqueue(apicallback)
            }
        })
    }

    override fun title() = intent.getStringExtra(EXTRA_QUERY)

    override fun fragment(): VerticalChildFragment
    {
        val fragment = VerticalChildFragment()
        val args = Bundle()
        args.putInt("type", VerticalChildFragment.TYPE_PASIVE)
        // The same book can come back from several searches; distinctBy keeps the first copy of
        // each id.
        args.putParcelableArrayList("books", ArrayList<Book>(books.distinctBy { it.id }))
        fragment.arguments = args
        return fragment
    }
}

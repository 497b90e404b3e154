/*
 * Shows a vertical list of books that are either handed in ready-made (TYPE_PASIVE) or fetched
 * from the QualaNor service and filtered by the fragment's type. onCreateView binds the views, and
 * onActivityCreated reads the type and analytics arguments and then calls main. For TYPE_PASIVE,
 * main renders at once. For the other types it shows loading and calls refresh, whose callback
 * passes the response through filterByType into update. update either installs a VerticalAdapter
 * or shows the error view. The noInternetFailure flag ties the failure paths to maybeRefresh,
 * which reruns main on resume or when the fragment is unhidden.
 */
package com.qualanor.android.listing

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VerticalChildFragment: Fragment() {
    companion object {
        const val TAG = "VerticalChildFragLog"
        const val ARG_TYPE = "type"
        const val ARG_BOOKS = "books"
        const val ARG_EMPTY_MESSAGE = "empty_message"
        const val ARG_ANALYTICS = "analytics_body"
        const val ARG_SHOW_SUGGEST = "show_suggest"
        /**
         * These type codes choose which recommendations are requested and kept. A missing ARG_TYPE
         * leaves the default TYPE_MY_BOOKS.
         */
        const val TYPE_MY_BOOKS = 2
        const val TYPE_NOT_MY_BOOKS = 3
        const val TYPE_COMING_SOON_RECOMMENDED = 4
        const val TYPE_COMING_SOON_TBR = 5
        const val TYPE_PASIVE = 6
    }

    // views
    lateinit var recycler: RecyclerView
    lateinit var loading: BSLoading
    lateinit var error: ErrorView

    var type = TYPE_MY_BOOKS
    /**
     * Set when the list ended on a no-internet error. maybeRefresh reloads only while it is true,
     * and a successful update clears it.
     */
    var noInternetFailure = false
    /**
     * Handed unchanged to every VerticalAdapter built in update. It stays null when the arguments
     * hold no ARG_ANALYTICS.
     */
    var analyticsBody: AnalyticsPost? = null

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = li.inflate(R.layout.vertical_child_fragment, container, false)

        recycler = layout.findViewById(R.id.recycler)
        loading = layout.findViewById(R.id.loading)
        error = layout.findViewById(R.id.error)

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The lateinit views must already be bound by onCreateView, or this line throws.
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(activity as Context)

        // getInt falls back to the current type when the key is missing, and the elvis covers null
        // arguments.
        type = arguments?.getInt(ARG_TYPE, type) ?: type

        arguments?.getParcelable<AnalyticsPost>(ARG_ANALYTICS)?.let {
            analyticsBody = it
        }

        // main runs last, so type and analyticsBody are already set when refresh or update reads
        // them.
        main()
    }

    fun main() {
        if(type == TYPE_PASIVE) {
            // pasive books update
            val pref = PreferenceManager.getDefaultSharedPreferences(activity!!)
            val json = pref.getString("books", "")
            // The stored JSON is removed as soon as it is read, so a later main call, for example
            // from maybeRefresh, falls back to ARG_BOOKS instead of reusing it.
            pref.edit().remove("books").apply()

            // This local type shadows the fragment's type field inside this branch and only holds
            // the Gson TypeToken.
            val type = object: TypeToken<ArrayList<Book?>?>() {}.type
            val books = Gson().fromJson<ArrayList<Book>>(json, type)

            if(books != null) {
                update(books)
            }else{
                // If parsing gives null, the ARG_BOOKS list is used, or an empty list that leads
                // update to its empty state.
                update(arguments?.getParcelableArrayList<Book>(ARG_BOOKS) ?: ArrayList())
            }

            // No request is made in this branch, so loading is hidden straight away.
            loading.hide()
        }else{
            loading.show()
            // Loading stays visible until a callback hides it.
            refresh()
        }
    }

    fun refresh() {
        // Clears any earlier error so a retry does not show a stale message over new results.
        error.hide()

        val callback = object: Callback<ArrayList<Recommendation>> {
            override fun onResponse(call: Call<ArrayList<Recommendation>>, resp: Response<ArrayList<Recommendation>>) {
                // This is true when the activity is null or finishing, and in that case the views
                // are left untouched.
                if (this@VerticalChildFragment.activity?.isFinishing != false) {
                    return
                }

                if(!resp.isSuccessful) {
                    // A non-successful response goes through onFailure, so it shows the same
                    // no-internet error and sets noInternetFailure.
                    onFailure(call, Exception(resp.toString()))
                    return
                }

                // A null body is treated as an empty list and ends in update's empty state.
                val recommendations = resp.body() ?: ArrayList()
                filterByType(recommendations)

                loading.hide()
            }

            override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
                Log.e(TAG, t.toString())

                if (this@VerticalChildFragment.activity?.isFinishing != false) {
                    return
                }

                loading.hide()
                error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()

                noInternetFailure = true
            }
        }

        // When the fragment has no activity, no request is sent and loading stays shown. The
        // activity is cast to Main to reach BSUserId.
        activity?.let {
            val bsUserId = (it as Main).app.BSUserId
            QualaNor().api(it, object: OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    // Only TYPE_COMING_SOON_RECOMMENDED uses the recommended endpoint. Every other
                    // type loads userBookLists and relies on filterByType to pick its lists.
                    if(type != TYPE_COMING_SOON_RECOMMENDED) {
                        api.userBookLists(bsUserId).enqueue(callback)
                    } else {
                        api.recommended(bsUserId).enqueue(callback)
                    }
                }
            })
        }
    }

    fun filterByType(recs: ArrayList<Recommendation>) {
        // filter recommendations by type
        val filtered = if(type == TYPE_NOT_MY_BOOKS) {
            recs.filter { it.type == "not for me" }
        }else if(type == TYPE_COMING_SOON_RECOMMENDED) {
            recs.filter { it.type == "upcoming" }
        }else if(type == TYPE_COMING_SOON_TBR) {
            recs.filter { it.type == "TBR" }
        }else{
            // The default branch covers TYPE_MY_BOOKS and any other type value. It drops "not for
            // me" lists and lists with no books.
            recs.filter { it.type != "not for me" && it.books.size > 0 }
        }

        // flatten
        var books = ArrayList<Book>()
        for(rec in filtered) {
            books.addAll(rec.books)
        }

        // sort by date
        if(type != TYPE_NOT_MY_BOOKS) {
            // remove past books if tbr or soon
            if(type == TYPE_COMING_SOON_TBR || type == TYPE_COMING_SOON_RECOMMENDED) {
                // Keeps only books whose inputDate is strictly later than now. A book whose date
                // throws is logged and dropped.
                books = ArrayList(books.filter {
                    try {
                        if(it.inputDate().time <= System.currentTimeMillis()) {
                            return@filter false
                        }

                        true
                    }catch (e: Exception) {
                        e.printStackTrace()
                        // don't show it
                        false
                    }
                })
            }

            // pub_date strings are compared as plain text, and a null date counts as "", so books
            // without a date sort first.
            books.sortWith { a, b ->
                val dateA = a.pub_date ?: ""
                val dateB = b.pub_date ?: ""
                when {
                    dateA > dateB -> 1
                    dateA < dateB -> -1
                    else -> 0
                }
            }
        }else{
            // Clearing pub_date changes the Book objects themselves and leaves nothing for
            // update's duplicate-date pass to compare.
            for(book in books) {
                book.pub_date = null
            }
        }

        update(books)
    }

    fun update(books: ArrayList<Book>) {
        // Read on each call. It only matters in the generic empty branch and for the adapter.
        val showBookSuggest = arguments?.getBoolean(ARG_SHOW_SUGGEST, false) ?: false

        if(books.size < 1) {
            // The two coming-soon types show their own empty messages and never change
            // noInternetFailure.
            if(type == TYPE_COMING_SOON_RECOMMENDED) {
                error.icon(R.drawable.hoarder).text(R.string.listing_toolbar_soon_empty).show()
            }else if(type == TYPE_COMING_SOON_TBR) {
                error.icon(R.drawable.hoarder).text(R.string.listing_tab_comming_soon_tbr_empty).show()
            }else{
                // no results
                var text: String = arguments?.getString(ARG_EMPTY_MESSAGE) ?: getString(R.string.error_no_results)
                var icon = R.drawable.no_results

                // When offline, this replaces any custom empty message and flags the failure so
                // maybeRefresh can retry later.
                if(!QualaNor.hasInternet) {
                    text = getString(R.string.error_no_internet)
                    icon = R.drawable.no_internet

                    noInternetFailure = true
                }else{
                    noInternetFailure = false
                }

                val errorView = error.icon(icon).text(text)
                // The suggest action is offered only in the generic empty branch and only when
                // ARG_SHOW_SUGGEST is true.
                if(showBookSuggest) {
                    val actionText = getString(R.string.search_tab_books_suggest)
                    errorView.action(actionText, object: View.OnClickListener {
                        override fun onClick(v: View) {
                            val url = v.context.getString(R.string.suggest_url)
                            (v.context.applicationContext as App).openUrl(url)
                        }
                    })
                }
                errorView.show()
            }
        } else {
            // don't show same pub_date twice
            var lastDate: String? = null
            // Only consecutive equal dates are blanked, so sorted input like A, A, B becomes A,
            // null, B. The TYPE_PASIVE list is not sorted, so repeats that are not next to each
            // other stay.
            for(book in books) {
                book.pub_date?.let {
                    if(it == lastDate) {
                        book.pub_date = null
                    }else{
                        lastDate = it
                    }
                }
            }

            recycler.adapter = VerticalAdapter(books, showBookSuggest, analyticsBody)

            // Data is now on screen, so a pending no-internet retry is cancelled.
            noInternetFailure = false
        }
    }

    fun maybeRefresh() {
        // Reloads only when a no-internet failure was recorded and the connection is back. The
        // flag is cleared first so the same failure is not retried twice.
        if(QualaNor.hasInternet && noInternetFailure) {
            noInternetFailure = false
            main()
        }
    }

    override fun onResume() {
        super.onResume()
        maybeRefresh()
    }

    /**
     * Show and hide transactions do not trigger onResume, so the retry is also checked here
     * whenever the fragment becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // maybe refresh when shown
        if(!hidden) {
            maybeRefresh()
        }
    }
}

/*
 * Shows the profile of the user whose email is saved in preferences, with that user's book lists
 * in a grid, and sends list edits made in the grid back to the server. Each time the fragment is
 * shown, it loads the user and builds a new ProfileFragmentAdapter for them. It then loads the
 * book lists into that adapter. listBooks holds each list's book ids as last loaded or sent.
 * adapterObserver compares the adapter's lists against it on every full data change, saves each
 * list's order to preferences, and sends delete calls first, with add calls only after every
 * delete has answered.
 */
package com.qualanor.android.listing

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.bookListSort
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.ListCreate
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.User
import com.qualanor.android.recommendationSort
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileFragment : Fragment() {
    companion object {
        const val TAG = "ProfileFragmentLog"
    }

    lateinit var error: ErrorView
    lateinit var loading: BSLoading
    lateinit var recycler: RecyclerView
    lateinit var swipeRefresh: SwipeRefreshLayout

    lateinit var adapter: ProfileFragmentAdapter

    /**
     * Only onChanged is overridden, so item-range notifications such as notifyItemMoved do not
     * start a sync; only a full notifyDataSetChanged does.
     */
    val adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            updateUserLists()
        }
    }

    /**
     * Baseline for the diff in updateUserLists: list id to the book ids it held. Each load
     * replaces entries by list id without removing others, and sent deletes and adds edit it at
     * once.
     */
    val listBooks = HashMap<Int, ArrayList<Int>>()

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = li.inflate(R.layout.profile_fragment, container, false)
        swipeRefresh = v.findViewById(R.id.swipe_refresh)
        recycler = v.findViewById(R.id.recycler)
        error = v.findViewById(R.id.error)
        loading = v.findViewById(R.id.loading)

        return v
    }

    override fun onActivityCreated(savedInstanceState:Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recycler.setHasFixedSize(true)
        swipeRefresh.setOnRefreshListener { refresh() }
        // Reuses the show path, so the first display also shows the spinner, hides the grid and
        // loads.
        onHiddenChanged(false)
    }

    override fun onHiddenChanged(hide: Boolean) {
        if (!hide) {
            loading.show()
            recycler.visibility = View.INVISIBLE
            refresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // adapter is set only once a user has loaded, and the observer is registered only when
        // lists came back, so nothing may be registered; RecyclerView then throws
        // IllegalStateException, which is ignored.
        if (::adapter.isInitialized) {
            try {
                adapter.unregisterAdapterDataObserver(adapterObserver)
            } catch (e: IllegalStateException) {}
        }
    }

    fun refresh() {
        error.hide()

        // With no activity the swipe spinner is turned on but no request is made.
        val act : Listing? = activity as Listing?

        swipeRefresh.isRefreshing = true

        act?.also { a ->
            val pref = PreferenceManager.getDefaultSharedPreferences(a)
            val email = pref.getString(resources.getString(R.string.pref_user_email), "") ?: ""
            QualaNor().api(a, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    refreshUserData(a, api, email)
                }
            })
        }
    }

    fun refreshUserData(act: Listing, api: QualaNor.Methods, email: String) {
        api.user(email).enqueue(object : Callback<ApiUser> {
            override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                // A null activity and a finishing one both make this comparison non-false, so a
                // late response touches no views.
                if (activity?.let { it.isFinishing } != false) return

                // A failed status and a missing body both go to onFailure, so each error ends in
                // the no-internet view.
                if (!resp.isSuccessful) onFailure(call, Exception("${resp.body()}"))
                else resp.body()?.let { it ->
                    act.profileUser = it.user
                    refreshWithUser(api, it.user)
                } ?: onFailure(call, Exception("${resp.body()}"))
            }

            override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                // Checks the activity captured when the request started, not the fragment's
                // current one.
                if (act.isFinishing) return

                Log.d(TAG, "onSocialLogin:$t")

                loading.hide()
                swipeRefresh.isRefreshing = false
                error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
            }
        })
    }

    fun refreshWithUser(api: QualaNor.Methods, user: User) {
        // A new adapter on every load. The span lookup below reads this property each time it is
        // asked, so it uses the current adapter.
        adapter = ProfileFragmentAdapter(user)
        recycler.visibility = View.VISIBLE

        // Three columns; spansForPos decides how many of them each row takes.
        val layoutManager = GridLayoutManager(activity, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(pos: Int): Int {
                return adapter.spansForPos(pos)
            }
        }
        recycler.layoutManager = layoutManager

        val act = activity as Listing
        // Fills the activity's id-to-name maps; a repeated id keeps the last name.
        for (genre in user.genres) act.user_genres.put(genre.id, genre.name)
        for (badge in user.bookbadges) act.user_badges.put(badge.id, badge.name)
        recycler.adapter = adapter
        loading.hide()
        swipeRefresh.isRefreshing = false

        refreshUserBooks(act, api, adapter)
    }

    fun refreshUserBooks(act: Listing, api: QualaNor.Methods, adapter: ProfileFragmentAdapter) {
        adapter.addLoadingView()
        // Lists are fetched by the app's stored user id, not by email; the loading row added just
        // above stays until a response arrives.
        api.userBookLists(act.app.BSUserId).enqueue(object : Callback<ArrayList<Recommendation>> {
            override fun onResponse(call: Call<ArrayList<Recommendation>>, resp: Response<ArrayList<Recommendation>>) {
                (resp.body()?.filter {
                    // Drops lists of type "not for me" and lists with no books before sorting.
                    it.type != "not for me" &&
                    it.books.size > 0
                } ?: ArrayList<Recommendation>())
                .let {
                    recommendationSort(
                        arrayOf("reading", "TBR", "read", "recommended"),
                        true,
                        it
                    )
                }
                .map { bookListSort(act, it) }
                .apply {
                    forEach {
                        // Copies the ids into a fresh list, so later changes in the adapter do not
                        // alter the baseline.
                        listBooks.put(it.id, ArrayList(it.books.map { it.id }))
                    }
                }
                .also {
                    adapter.removeLoadingView()
                    adapter.setBooks(it)
                    // With no lists the observer is never registered, so edits cannot trigger a
                    // sync.
                    if (it.size > 0) adapter.registerAdapterDataObserver(adapterObserver)
                }
            }

            override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
                // Only logs; the loading row and current grid are left as they are.
                Log.e(TAG, "$t")
            }
        })
    }

    fun updateUserLists() {
        if (activity?.let { it.isFinishing } != false) return

        val act = activity as Main
        // Null recommendations become an empty list, so nothing is saved or sent.
        val books = adapter.recommendations ?: ArrayList()
        val prefs = PreferenceManager.getDefaultSharedPreferences(act)
        val editor = prefs.edit()
        val preffix = act.getString(R.string.pref_user_list_order_preffix)

        books.forEach {
            // Example: with the prefix plus list id 12 as key, books 4, 8 and 15 are stored as
            // "4,8,15". Order is saved on every change, even when no book moved between lists.
            editor.putString(preffix + it.id, it.books.map { it.id }.joinToString(","))
        }
        editor.apply()

        val toDelete = HashMap<Int, Int>() // list_id, book_id
        val toPut = HashMap<Int, Int>() // list_id, book_id
        val toPutListTypes = HashMap<Int, String>() // book_id, list_type
        books.forEach { rec ->
            val ids = rec.books.map { it.id }
            // Lists absent from the baseline are skipped. Example: baseline [5, 7, 9], now [5, 9]:
            // 7 is queued for deletion from that list.
            listBooks[rec.id]?.let {
                // A list whose size changed: collect removed and added books
                // TODO: Check order
                if (ids.size != it.size) {
                    it.forEach { i -> if (!ids.contains(i)) toDelete.put(rec.id, i) }
                    ids.forEach { i -> if (!it.contains(i)) {
                            toPut.put(rec.id, i)
                            toPutListTypes.put(i, rec.type)
                        }
                    }
                }
            }
        }

        // No request is made when only the order within lists changed.
        if (toDelete.size > 0 || toPut.size > 0) {
            QualaNor().api(act, object: OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    val cb = object : Callback<Any> {
                        var count = 0
                        var putCalled = false
                        // Read when the callback is built, before toDelete is cleared below, so it
                        // keeps the real number of deletes.
                        val deleteSize = toDelete.size

                        override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                            // A failed status is counted like any other answer, so a failed delete
                            // still lets the adds go out.
                            if (!resp.isSuccessful) onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            else after()
                        }

                        override fun onFailure(call: Call<Any>, t: Throwable) {
                            Log.e(act.app.TAG, "$t")

                            after()
                        }

                        // Runs once per delete or add response, success or failure, and once
                        // more directly when there are no deletes. Adds go out once deleteSize
                        // responses are in. putCalled stops a second batch, because add responses
                        // come back through this same callback and keep raising count.
                        fun after() {
                            // When all the deletes complete add books
                            if (++count >= deleteSize && !putCalled) {
                                putCalled = true

                                toPut.keys.forEach {
                                    // Keys come from toPut itself, so the 0 fallback is not
                                    // reached.
                                    val bookId = toPut.get(it) ?: 0
                                    // The baseline is updated before the request answers, whether
                                    // or not it succeeds.
                                    listBooks[it]?.add(bookId)
                                    val ids = arrayOf(bookId)

                                    // The list type picks the ListCreate builder. Example: "TBR"
                                    // sends ListCreate.tbr(arrayOf(bookId)). Any type not named
                                    // here is sent as recommended.
                                    when (toPutListTypes.get(bookId)) {
                                        "reading" -> ListCreate.reading(ids)
                                        "TBR" -> ListCreate.tbr(ids)
                                        "read" -> ListCreate.read(ids)
                                        else -> ListCreate.recommended(ids)
                                    }
                                    .also {
                                        // Add answers come back to this same callback and raise
                                        // count, which putCalled then ignores.
                                        api.addToList(act.app.BSUserId, it).enqueue(this)
                                    }
                                }

                                // Cleared after the loop, so the keys are not changed while being
                                // iterated.
                                toPut.clear()
                            }
                        }
                    }

                    toDelete.keys.forEach {
                        val bookId = toDelete.get(it) ?: 0
                        // Removed from the baseline at once, matching the add path.
                        listBooks[it]?.remove(bookId)
                        api.deleteFromList(it, bookId).enqueue(cb)
                    }

                    toDelete.clear()
                    // With no deletes no response comes back to start the adds.
                    if (cb.deleteSize == 0) cb.after()
                }
            })
        }
    }
}

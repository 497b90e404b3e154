/*
 * Shows a paged feed of discussions in a RecyclerView, working through the list types "live",
 * "joined", "profile", "following" and "community" in that order. A first load or a pull to
 * refresh fetches suggested users, then page 1 of the current type; dragging to the bottom asks
 * for the next page. When a page's size differs from perPage and a later type exists, the fragment
 * adds the collected book ids to an exclusion list, moves to that type and fetches its page 1 at
 * once. The request callbacks share the paging fields, the adapter and discussionListArray. After
 * the first load, a discussion whose id matches the pushId argument is opened in ChatViewPopUp.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionList
import com.qualanor.android.models.DiscussionListExclude
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {

    companion object {
        const val ARG_PUSHID = "pushId"
        const val TAG = "HomeFragmenLog"
    }

    /**
     * currentListType is a key here, and the keys run 1 to 5; a null lookup for currentListType +
     * 1 marks the last type, which stops both automatic type switching and scroll paging.
     */
    val listTypeMap = mapOf(1 to "live", 2 to "joined", 3 to "profile", 4 to "following", 5 to "community")

    lateinit var recycler: RecyclerView
    lateinit var error: ErrorView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var loading: BSLoading
    lateinit var manager: LinearLayoutManager
    lateinit var progressBar: LinearLayout

    /**
     * Discussion id from the arguments, with 0 meaning none; checkForPushes sets it back to 0
     * after one check.
     */
    var pushId: Int = 0
    var adapter: HomeAdapter? = null

    var suggestedUsers = ArrayList<User>()
    var discussionListArray = ArrayList<DiscussionList>()
    /**
     * Time in milliseconds of the last onPause; 0 when unset.
     */
    var pausedTs: Long = 0

    /**
     * Page to request next; it goes up by one after each page that does not switch type, and
     * returns to 1 on a type switch or a refresh.
     */
    var currentPaginationPage = 1
    var callItemsPagination = 10
    var currentListType = 1

    /**
     * Sent as the exclusion list with every discussion request; it only grows when the type
     * switches, by taking all of bookIds.
     */
    var currentListBookIds = mutableListOf<Int>()
    /**
     * Gathers the book id of every discussion received since the last refresh.
     */
    var bookIds = mutableListOf<Int>()
    /**
     * Set when the user starts a drag and cleared when that drag issues a page request.
     */
    var isScrolling = false
    var currentItems = 0
    var scrollOutItems = 0
    var totalItems = 0

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = li.inflate(R.layout.explore_fragment, container, false)
        this.recycler = v.findViewById(R.id.recycler)
        this.error = v.findViewById(R.id.error)
        this.swipeRefresh = v.findViewById(R.id.swipe_refresh_layout)
        this.loading = v.findViewById(R.id.loading)
        this.progressBar = v.findViewById(R.id.progress)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        swipeRefresh.setOnRefreshListener {
            clearVarForRefresh()
        }

        recycler.setHasFixedSize(true)
        manager = LinearLayoutManager(activity)
        recycler.layoutManager = manager

        // The last item is visible when childCount plus the first visible position equals
        // itemCount; for example 4 children starting at position 6 of 10 items gives 4 + 6 = 10,
        // which requests the next page.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                currentItems = manager.childCount
                totalItems = manager.itemCount
                scrollOutItems = manager.findFirstVisibleItemPosition()
                if (isScrolling && currentItems + scrollOutItems == totalItems &&
                        listTypeMap[currentListType + 1] != null &&
                        !swipeRefresh.isRefreshing
                ) {
                    // Reset so that one drag triggers at most one page request. The last response
                    // already moved currentPaginationPage on to the page to ask for.
                    isScrolling = false
                    refreshDataPagination(currentPaginationPage, callItemsPagination, listTypeMap[currentListType], false)
                }
            }
        })

        // pushId must be read before the first load so that the first response can look for the
        // pushed discussion.
        val args = arguments
        if (args != null) {
            pushId = args.getInt(ARG_PUSHID)
        }

        // Passing true sends the first load through refresh, so suggested users arrive before the
        // first page builds the adapter.
        refreshDataPagination(currentPaginationPage, callItemsPagination, listTypeMap[currentListType], true)
    }

    override fun onPause() {
        super.onPause()
        pausedTs = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        val act = activity ?: return
        if (pausedTs > 0) {
            val threshold = act.resources.getInteger(R.integer.refresh_threshold)
            // Clears pausedTs only when the pause lasted longer than the refresh_threshold
            // resource; a shorter pause keeps the old timestamp.
            if (System.currentTimeMillis() - pausedTs > threshold) {
                pausedTs = 0
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Nothing to do
    }

    /**
     * Setting the adapter to null makes the next response build a new adapter with freshly fetched
     * suggested users instead of appending to the old list.
     */
    fun clearVarForRefresh() {
        currentPaginationPage = 1
        currentListType = 1
        bookIds = ArrayList()
        currentListBookIds = ArrayList()
        adapter = null
        discussionListArray = ArrayList()
        refreshDataPagination(currentPaginationPage, callItemsPagination, listTypeMap[currentListType], true)
    }

    /**
     * With showLoading true the spinner and loading view are shown and the chain runs through
     * refresh; with false only the discussion page is fetched. The api call delivers its result
     * through a callback, so error.hide() runs before any response.
     */
    fun refreshDataPagination(page: Int, perPage: Int, listType: String?, showLoading: Boolean) {
        val act = activity
        if (act == null || act.isFinishing) return

        if (showLoading) {
            swipeRefresh.isRefreshing = true
            loading.show()
            QualaNor().api(activity as Main, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    refresh(api, page, perPage, listType)
                }
            })
        } else {
            QualaNor().api(activity as Main, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    getDiscussionListByType(api, page, perPage, listType)
                }
            })
        }

        error.hide()
    }

    fun refresh(api: QualaNor.Methods, page: Int, perPage: Int, listType: String?) {
        val act = activity
        if (act == null || act.isFinishing) return

        // A body that is present replaces suggestedUsers and then starts the discussion request; a
        // failed status is passed to onFailure with the code and body as its message.
        api.suggestedUsers((activity as Listing).app.BSUserId).enqueue(object : Callback<ArrayList<User>> {
            override fun onResponse(call: Call<ArrayList<User>>, resp: Response<ArrayList<User>>) {
                val act = activity ?: return
                if (act.isFinishing) return

                if (!resp.isSuccessful) {
                    onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                    return
                }
                resp.body()?.let {
                    suggestedUsers = it
                    getDiscussionListByType(api, page, perPage, listType)
                }
            }

            // A failure stops the refresh spinner and the loading view, so a pull can try again.
            override fun onFailure(call: Call<ArrayList<User>>, err: Throwable) {
                Log.e(TAG, err.toString())
                swipeRefresh.isRefreshing = false
                loading.hide()
            }
        })
    }

    /**
     * The break leaves only the inner loop, so if several lists contain the id, the match in the
     * last one is kept. pushId is cleared whether or not a match is found.
     */
    fun checkForPushes(discussionList: ArrayList<DiscussionList>) {
        var found: Discussion? = null
        for (list in discussionList) {
            for (discussion in list.discussions) {
                if (discussion.id == pushId) {
                    found = discussion
                    break
                }
            }
        }
        pushId = 0
        val act = activity ?: return
        val pushed = found ?: return
        // ChatViewPopUp gets the book title, the book and the discussion itself as extras.
        val intent = Intent(act, ChatViewPopUp::class.java)
        intent.putExtra("title", pushed.book?.title)
        intent.putExtra("book", pushed.book)
        intent.putExtra("discussion", pushed)
        act.startActivity(intent)
    }

    fun getDiscussionListByType(api: QualaNor.Methods, page: Int, perPage: Int, listType: String?) {
        val act = activity ?: return
        if (act.isFinishing) return

        // Book ids already shown by earlier types go in the exclusion body, so later types do not
        // repeat them.
        api.getDiscussionByListType((activity as Listing).app.BSUserId, page, perPage, listType, DiscussionListExclude(currentListBookIds))
                .enqueue(object : Callback<DiscussionList> {
                    override fun onResponse(call: Call<DiscussionList>, resp: Response<DiscussionList>) {
                        val act = activity ?: return
                        if (act.isFinishing) return

                        if (!resp.isSuccessful) {
                            onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                            return
                        }
                        resp.body()?.let { body ->
                            for (d: Discussion in body.discussions)
                                d.book?.id?.let { bookIds.add(it) }
                            // A null adapter means this is the first response since launch or
                            // since a refresh, so a one-section list is built and the push check
                            // runs only here.
                            if (adapter == null) {
                                discussionListArray = arrayListOf(body)
                                adapter = HomeAdapter(suggestedUsers, discussionListArray)
                                recycler.adapter = adapter

                                if (pushId > 0) {
                                    checkForPushes(discussionListArray)
                                }
                            } else {
                                // The list is empty only right after a type switch, so the new
                                // type is added as a new section; otherwise the page is merged
                                // into the current section, discussionListArray[0].
                                if (discussionListArray.isEmpty()) {
                                    discussionListArray = arrayListOf(body)
                                    adapter!!.addDiscussionElements(discussionListArray)
                                    adapter!!.notifyDataSetChanged()
                                } else {
                                    adapter!!.addDiscussionToListElements(body.discussions, discussionListArray[0])
                                    adapter!!.notifyDataSetChanged()
                                }
                            }

                            // With perPage 10, a "live" page of 7 switches to "joined" page 1 at
                            // once and keeps the spinners running. A full page of 10, or any page
                            // from the last type, goes to the else branch instead.
                            if (body.discussions.size != perPage && listTypeMap[currentListType + 1] != null) {
                                progressBar.visibility = View.VISIBLE
                                currentListBookIds.addAll(bookIds)
                                currentPaginationPage = 1
                                currentListType += 1
                                discussionListArray = ArrayList<DiscussionList>()
                                getDiscussionListByType(api, currentPaginationPage, perPage, listTypeMap[currentListType])
                            } else {
                                // Points the scroll listener at the following page and ends every
                                // loading indicator.
                                currentPaginationPage += 1
                                swipeRefresh.isRefreshing = false
                                loading.hide()
                                progressBar.visibility = View.GONE
                            }
                        }
                    }

                    // Clears all three indicators so that a pull to refresh or a later scroll can
                    // try again.
                    override fun onFailure(call: Call<DiscussionList>, err: Throwable) {
                        Log.e(TAG, err.toString())
                        swipeRefresh.isRefreshing = false
                        loading.hide()
                        progressBar.visibility = View.GONE
                    }
                })
    }
}

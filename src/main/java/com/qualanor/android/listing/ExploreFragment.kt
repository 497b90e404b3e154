/*
 * Shows a list of book recommendations in one of two modes chosen by the "type" argument, loaded
 * from the QualaNor API and reloaded on pull-to-refresh, when the fragment is shown again, and on
 * resume after a pause longer than a configured threshold. refreshData shows the loader and waits
 * for an API handle. refresh then enqueues the request for the mode, and in recommended mode also
 * starts curatedLists. Responses go to filterByType, which drops lists without books, stores book
 * ids per list and passes the rest to updateRecycler, or shows the error view. Curated lists come
 * from a separate request that can finish in either order, and they are merged through curatedRecs
 * and prevElementsIds.
 */
package com.qualanor.android.listing

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.Recommendation
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExploreFragment: Fragment() {
  lateinit var recycler: RecyclerView
  lateinit var error: ErrorView
  lateinit var swipeRefresh: SwipeRefreshLayout
  lateinit var loading: BSLoading

  /**
   * Mode, either TYPE_RECOMMENDED (1, the default) or TYPE_NOT_MY_BOOKS (3); with any other value
   * refresh enqueues no request.
   */
  var type: Int = 1
  var adapter: ExploreAdapter? = null
  /**
   * Maps each shown list id to its book ids; entries are only put, so a list missing from a later
   * response keeps its old entry.
   */
  var listBooks: HashMap<Int, List<Int>> = hashMapOf()
  var curatedRecs: ArrayList<Recommendation>? = null
  /**
   * Ids passed to the last updateRecycler call, compared to decide whether the adapter must be
   * rebuilt.
   */
  var prevFiltered: List<Int>? = null
  /**
   * Ids from the last curated response, telling replaceElements which rows to swap out.
   */
  var prevElementsIds: List<Int>? = null
  /**
   * Time of the last pause in milliseconds; 0 means no check is pending on resume.
   */
  var pausedTs: Long = 0

  override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
    View? {

    val view = li.inflate(R.layout.explore_fragment, container, false)
    recycler = view.findViewById(R.id.recycler)
    error = view.findViewById(R.id.error)
    swipeRefresh = view.findViewById(R.id.swipe_refresh_layout)
    loading = view.findViewById(R.id.loading)
    return view
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    swipeRefresh.setOnRefreshListener { refreshData(true) }
    recycler.setHasFixedSize(true)
    recycler.layoutManager = LinearLayoutManager(activity)
    // Without arguments or the key, the current type is kept.
    type = arguments?.getInt(ARG_TYPE, type) ?: type
    refreshData(true)
  }

  override fun onPause() {
    super.onPause()

    pausedTs = System.currentTimeMillis()
  }
  override fun onResume() {
    super.onResume()

    // Example with a threshold of 60000: paused 90 s, so the data reloads without the loader and
    // pausedTs goes back to 0; paused 30 s, so nothing happens.
    if (activity != null && pausedTs > 0) {
      val refreshThreshold = activity!!.resources.getInteger(R.integer.refresh_threshold).toLong()
      if (System.currentTimeMillis() - pausedTs > refreshThreshold) {
        pausedTs = 0
        refreshData(false)
      }
    }
  }

  /**
   * showLoading is false for background reloads (resume, shown again), so only the pull-to-refresh
   * spinner or nothing signals the work.
   */
  fun refreshData(showLoading: Boolean) {
    if (activity == null || activity!!.isFinishing) {
      return
    }
    if (showLoading) {
      loading.show()
    }

    error.hide()
    // The request runs only once the API handle is ready, so refresh is always called from this
    // callback.
    QualaNor().api(activity as Main, object : OnReady<QualaNor.Methods> {
      override fun ready(api: QualaNor.Methods) {
        refresh(api)
      }
    })
  }

  fun refresh(api: QualaNor.Methods) {
    if (activity == null || activity!!.isFinishing) {
      return
    }

    val act = activity as Listing
    val cb = object: Callback<ArrayList<Recommendation>>{
      override fun onResponse(call: Call<ArrayList<Recommendation>>,
        resp: Response<ArrayList<Recommendation>>) {
        // The response can arrive after the activity started finishing, when its views should no
        // longer change.
        if (act.isFinishing) {
          return
        }
        if (!resp.isSuccessful) {
          // A non-2xx reply takes the same path as a network failure, with the response text as
          // the message.
          onFailure(call, Exception(resp.toString()))
        } else {
          // A null body counts as an empty list and so leads to the empty-state view.
          filterByType(resp.body() ?: arrayListOf())
        }
      }

      override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
        Log.e(TAG, t.toString())
        if (act.isFinishing) {
          return
        }
        loading.hide()
        swipeRefresh.isRefreshing = false
        // The error only replaces the list when no rows are shown, so a failed reload leaves the
        // earlier rows in view.
        if ((adapter?.getItemCount() ?: 0) < 1) {
          error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
        }
      }
    }

    val bsUserId = act.app.BSUserId
    when (type) {
      TYPE_RECOMMENDED -> {
        api.recommended(bsUserId).enqueue(cb)
        curatedLists()
      }
      TYPE_NOT_MY_BOOKS -> api.userBookLists(bsUserId).enqueue(cb)
    }
  }

  fun filterByType(books: ArrayList<Recommendation>) {
    if (activity == null || activity!!.isFinishing) {
      return
    }

    var filteredBooks: List<Recommendation> = books
    // Example: lists with 3, 0 and 2 books keep two in recommended mode; the other mode also needs
    // the type "not for me".
    filteredBooks = when (type) {
      TYPE_NOT_MY_BOOKS ->
        // Only show the "not for me" lists that contain books
        books.filter { it.type == "not for me" && it.books.size > 0 }
      else -> // Skip recommendations without books
        books.filter { it.books.size > 0 }
    }

    if (filteredBooks.size > 0) {
      for (filtered: Recommendation in filteredBooks) {
        listBooks.put(filtered.id, filtered.books.map { book -> book.id })
      }
      updateRecycler(filteredBooks)
    } else {
      // With nothing left, recommended mode shows a "soon" message, and the other mode chooses its
      // message by connectivity.
      when (type) {
        TYPE_RECOMMENDED -> error.icon(R.drawable.hoarder).text(R.string
          .listing_toolbar_soon_empty).show()
        else -> {
          // Error views
          if (QualaNor.hasInternet) {
            error.icon(R.drawable.no_results).text(R.string.error_no_results).show()
          } else {
            error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
          }
        }
      }
    }

    // Both progress indicators stop here, whether rows or an error were shown.
    swipeRefresh.isRefreshing = false
    loading.hide()
  }

  fun updateRecycler(recommendations: List<Recommendation>) {
    // Only rebuild the adapter when there is none yet or the ids differ
    // from the previous ones, to avoid flashing unchanged elements.
    val currentFilter = recommendations.map { r -> r.id }
    // Example: previous ids [4, 7] and new [4, 7] keep the adapter; [7, 4] rebuilds it, since list
    // equality depends on order.
    if (adapter == null || currentFilter != prevFiltered || adapter == null) {
      adapter = ExploreAdapter(recommendations)
      if (curatedRecs != null) {
        // Curated lists that arrived before this adapter was built are appended to it.
        adapter!!.addElements(curatedRecs!!)
      }
      recycler.setAdapter(adapter)
    }
    prevFiltered = currentFilter
  }

  fun curatedLists() {
    if (activity == null || activity!!.isFinishing) {
      return
    }
    val main = activity as Main
    val callback = object: Callback<ArrayList<Recommendation>>{
      override fun onResponse(call: Call<ArrayList<Recommendation>>,
        resp: Response<ArrayList<Recommendation>>) {
        if (main.isFinishing) {
          return
        }
        if (!resp.isSuccessful) {
          onFailure(call, Exception(resp.toString()))
        } else {
          val curatedRecList = resp.body()
          if (curatedRecList != null) {
            val requestElementsIds = curatedRecList.map { el -> el.id }
            // Response different than last one, or no elements from last request
            if (requestElementsIds != prevElementsIds) {
              if (adapter != null) {
                if (prevElementsIds != null) {
                  adapter!!.replaceElements(prevElementsIds!!, curatedRecList)
                } else {
                  adapter!!.addElements(curatedRecList)
                }
                // Each list adds two rows, and "upcoming" ones go to the top, so every row may
                // have moved.
                adapter!!.notifyDataSetChanged()
                recycler.requestLayout()
              }
              // The lists are kept so updateRecycler appends them to any adapter it builds, the
              // first one or one rebuilt for other recommended ids. The two requests can finish in
              // either order.
              curatedRecs = curatedRecList
              prevElementsIds = requestElementsIds
            }
          }
        }
      }

      // Curated failures are only logged, and the main list stays as it is.
      override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
        Log.e(TAG, t.toString())
      }
    }

    QualaNor().api(main, object : OnReady<QualaNor.Methods> {
      override fun ready(api: QualaNor.Methods) {
        api.curatedLists(main.app.BSUserId).enqueue(callback)
      }
    })
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    // A fragment shown again through hide and show reloads without the loader.
    if (!hidden) {
      refreshData(false)
    }
  }

  companion object {
    const val TYPE_RECOMMENDED = 1
    const val TYPE_NOT_MY_BOOKS = 3
    const val ARG_TYPE = "type"
    const val TAG = "ExploreFragmentLog"
  }
}

/*
 * Shows the current user's book and reading achievements in a swipe-to-refresh list and reloads
 * them from the QualaNor API each time the fragment becomes visible. onActivityCreated sets up the
 * RecyclerView and the swipe listener, then calls onHiddenChanged(false) to start the first load.
 * refresh enqueues the achievements call with refreshCallback. A successful response reaches ui,
 * which filters the list, opens the dialog for any requested achievement and installs a new
 * AchievementsAdapter. Failures are logged under UserActivity's tag, and the spinner is replaced
 * by the no-internet error.
 */
package com.qualanor.android.useractivity

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.UserAchievement
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserActivityFragment : Fragment() {
  lateinit var recycler: RecyclerView
  lateinit var error: ErrorView
  lateinit var adapter: AchievementsAdapter
  lateinit var loading: BSLoading
  lateinit var swipeRefresh: SwipeRefreshLayout

  override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return li.inflate(R.layout.profile_fragment, container, false).also {
      swipeRefresh = it.findViewById(R.id.swipe_refresh)
      recycler = it.findViewById(R.id.recycler)
      error = it.findViewById(R.id.error)
      loading = it.findViewById(R.id.loading)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    // A fixed size lets RecyclerView skip measuring itself again when the adapter contents change.
    recycler.setHasFixedSize(true)
    recycler.layoutManager = LinearLayoutManager(activity)
    swipeRefresh.setOnRefreshListener { refresh() }
    // The first load reuses the visibility handler, so it goes through the same loading-state
    // reset as every later un-hide.
    onHiddenChanged(false)
  }

  override fun onHiddenChanged(hidden: Boolean) {
    if (!hidden) {
      loading.show()
      // INVISIBLE keeps the list's layout space while the spinner shows, and ui makes the list
      // visible again.
      recycler.visibility = View.INVISIBLE
      refresh()
    }
  }

  fun refresh() {
    error.hide()
    // The swipe indicator is cleared at once, so the BSLoading spinner is the only progress shown
    // during the reload.
    swipeRefresh.isRefreshing = false

    activity?.let { act ->
      loading.show()
      val userId = (act.applicationContext as App).getBSUserId()
      QualaNor().api(act, object : OnReady<QualaNor.Methods> {
        override fun ready(methods: QualaNor.Methods) {
          methods.achievements(userId).enqueue(refreshCallback())
        }
      })
    }
  }

  fun refreshCallback(): Callback<List<UserAchievement>> = object : Callback<List<UserAchievement>> {
    override fun onResponse(call: Call<List<UserAchievement>>, resp: Response<List<UserAchievement>>) {
      if (activity?.isFinishing != false) return
      val body = resp.body()
      if (resp.isSuccessful && body != null) {
        swipeRefresh.isRefreshing = false
        ui(body)
      } else {
        onFailure(call, Exception("${resp.code()}: $body"))
      }
    }

    override fun onFailure(call: Call<List<UserAchievement>>, err: Throwable) {
      Log.e(UserActivity.TAG, err.toString())
      loading.hide()
      error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
    }
  }

  fun ui(achievements: List<UserAchievement>) {
    recycler.visibility = View.VISIBLE
    val onlyBooks = achievements.filter { it.type in arrayOf("book", "reading") }
    activity?.let {
      // The selected achievement's dialog opens once over the list, as Achievements opens it.
      onlyBooks.find { a -> a.id == arguments?.getInt(UserActivity.ARG_ACHIEVEMENT) }?.showDialog(it)
      // ui runs again on every refresh and un-hide, so the id is cleared here after its first use.
      arguments?.putInt(UserActivity.ARG_ACHIEVEMENT, 0)
      // Each load builds a fresh adapter, which replaces the previous one on the recycler.
      adapter = AchievementsAdapter(it.applicationContext, onlyBooks)
      recycler.adapter = adapter
      loading.hide()
    }
  }

  companion object {
    const val TAG = "UserActivityFragment"
  }
}

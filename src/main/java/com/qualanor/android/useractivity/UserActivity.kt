/*
 * Loads the current user's achievements from the QualaNor API and shows them in a ViewPager backed
 * by UserActivityAdapter. onCreateView binds the pager, loading and error views, and
 * onActivityCreated then calls refresh. refresh shows the spinner, gets the API methods
 * asynchronously and enqueues the achievements call with refreshCallback. A successful response
 * with a body goes to ui, which builds the adapter. Any other response, or a network failure, ends
 * in onFailure, which hides the spinner and shows the no-internet error.
 */
package com.qualanor.android.useractivity

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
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

class UserActivity : Fragment() {
  lateinit var pager: ViewPager
  lateinit var loading: BSLoading
  lateinit var error: ErrorView

  override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return li.inflate(R.layout.useractivity, container, false).also {
      pager = it.findViewById(R.id.pager)
      loading = it.findViewById(R.id.loading)
      error = it.findViewById(R.id.error)
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)

    refresh()
  }

  fun refreshCallback(): Callback<List<UserAchievement>> = object : Callback<List<UserAchievement>> {
    override fun onResponse(call: Call<List<UserAchievement>>, resp: Response<List<UserAchievement>>) {
      // activity?.isFinishing != false is true both when activity is null and when it is
      // finishing, so a detached or closing fragment never touches its views.
      if (activity?.isFinishing != false) return
      val achievements = resp.body()

      if (resp.isSuccessful && achievements != null) {
        ui(achievements)
      } else {
        // Non-2xx responses and empty bodies both take the failure path, and the logged message
        // carries the HTTP code.
        onFailure(call, Exception("${resp.code()}: $achievements"))
      }
    }

    override fun onFailure(call: Call<List<UserAchievement>>, err: Throwable) {
      Log.e(UserActivity.TAG, err.toString())
      loading.hide()
      error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
    }
  }

  fun refresh() {
    activity?.let { act ->
      error.hide()
      loading.show()
      val userId = (act.applicationContext as App).getBSUserId()
      QualaNor().api(act, object : OnReady<QualaNor.Methods> {
        override fun ready(methods: QualaNor.Methods) {
          methods.achievements(userId).enqueue(refreshCallback())
        }
      })
    }
  }

  fun ui(achievements: List<UserAchievement>) {
    loading.hide()
    activity?.let { act ->
      val adapter = UserActivityAdapter(act.applicationContext, childFragmentManager, achievements)
      // A missing argument bundle or key gives 0, which ui treats as no selection.
      adapter.selectedAchievement = arguments?.getInt(ARG_ACHIEVEMENT) ?: 0
      pager.adapter = adapter

      if (adapter.selectedAchievement > 0) {
        pager.currentItem = 2
      }
    }
  }

  companion object {
    const val TAG = "UserActivity"
    const val ARG_ACHIEVEMENT = "arg_achievement"
  }
}

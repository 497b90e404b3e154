/*
 * Loads one reader's followers or the readers they follow, stores the list under the "users"
 * preference, and only then lets SingleFragmentPopup add its fragment, so UserSearchFragment finds
 * a ready list. Followers arrive as their own type and are mapped with toUser before they are
 * stored.
 */
package com.qualanor.android.common

import android.view.View
import com.qualanor.android.R
import com.qualanor.android.listing.UserSearchFragment
import com.qualanor.android.models.User
import com.qualanor.android.saveToPrefs
import com.qualanor.android.services.OnReady
import com.qualanor.android.services.QualaNor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The followers (type 0) or the readers followed (type 1) of the user "user_id". The list is
 * loaded first and handed to UserSearchFragment through the "users" preference.
 */
class UserListPopup : SingleFragmentPopup() {

  companion object {
    const val EXTRA_TYPE = "type"
    const val EXTRA_USER_ID = "user_id"
    const val TYPE_FOLLOWERS = 0
  }

  /**
   * Any type other than 0 counts as following; a missing extra counts as followers.
   */
  private val followers get() = intent.getIntExtra(EXTRA_TYPE, TYPE_FOLLOWERS) == TYPE_FOLLOWERS

  override fun fragment(): UserSearchFragment = UserSearchFragment()

  override fun title(): String = getString(if (followers) R.string.profile_followers else R.string.profile_following)

  override fun content() {
    progress.visibility = View.VISIBLE
    val show = { users: List<User> ->
      if (!isFinishing) {
        saveToPrefs(this, "users", users)
        progress.visibility = View.GONE
        super.content()
      }
    }
    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(methods: QualaNor.Methods) {
        val userId = intent.getIntExtra(EXTRA_USER_ID, 0)
        if (followers) {
          methods.followers(userId).enqueue(callback { show(it.map { follower -> follower.toUser() }) })
        } else {
          methods.following(userId).enqueue(callback(show))
        }
      }
    })
  }

  /**
   * Failures and empty bodies both give an empty list, so the spinner always goes away and the
   * fragment always opens, if need be with no users.
   */
  private fun <T> callback(onList: (List<T>) -> Unit) = object : Callback<ArrayList<T>> {
    override fun onResponse(call: Call<ArrayList<T>>, resp: Response<ArrayList<T>>) = onList(resp.body() ?: emptyList())
    override fun onFailure(call: Call<ArrayList<T>>, t: Throwable) = onList(emptyList())
  }
}

/*
 * A text button that shows and changes whether the signed-in user follows one reader. Setting
 * followedId calls refresh, which reads DiscussionFollowButton's shared set of followed ids at
 * once if that set is loaded, or else queues a runnable in refreshCallbacks and starts the load. A
 * click sends a follow or unfollow request. On success it updates the shared set and isSelected,
 * whose override swaps the label. On failure it restores the earlier state and shows a snack.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.UserFollow
import com.qualanor.android.postAnalytics
import com.qualanor.android.services.OnReady
import com.qualanor.android.services.QualaNor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Follows or unfollows the reader followedId for the signed-in user, as DiscussionFollowButton does
 * for clubs. Whether the reader is followed comes from the shared list of followed readers that
 * DiscussionFollowButton loads; a follow or unfollow updates that list.
 */
class UserFollowButton : AppCompatTextView, View.OnClickListener {

  /**
   * When set, each successful click fills in its action as "follow" or "unfollow" and posts it;
   * the context must then be a Main for the cast in onResponse.
   */
  var analyticsBody: AnalyticsPost? = null

  var followedId: Int = 0
    set(value) {
      field = value
      // Each new id reloads the shown state, so the label always matches the current followedId.
      refresh()
    }

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    setOnClickListener(this)
  }

  fun refresh() {
    val showFollowing = Runnable { isSelected = DiscussionFollowButton.following.contains(followedId) }
    if (DiscussionFollowButton.followingRefreshed) {
      showFollowing.run()
    } else {
      // The placeholder stays until the queued runnable sets isSelected, which writes the real
      // label through the setSelected override.
      text = "..."
      DiscussionFollowButton.refreshCallbacks.add(showFollowing)
      DiscussionFollowButton.refreshFollowing(context)
    }
  }

  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    // Every change of selection rewrites the label, so isSelected alone decides what the button
    // says.
    setText(if (selected) R.string.user_detail_following else R.string.user_detail_follow)
  }

  override fun onClick(v: View) {
    val app = context.applicationContext as App
    val userId = app.BSUserId
    // Captured before the request, so both callbacks act on the state the user asked for.
    val follow = !isSelected

    val callback = object : Callback<Void> {
      override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (!response.isSuccessful) {
          // A non-2xx answer takes the same path as a network failure, with the HTTP code as the
          // message.
          onFailure(call, Exception("${response.code()}"))
          return
        }
        if (follow) DiscussionFollowButton.following.add(followedId)
        else DiscussionFollowButton.following.remove(followedId)
        isSelected = follow
        analyticsBody?.let {
          it.action = if (follow) "follow" else "unfollow"
          postAnalytics(it, context as Main)
        }
      }

      override fun onFailure(call: Call<Void>, t: Throwable) {
        Log.e(TAG, "$t")
        // Restores the state from before the click; this also replaces the "..." placeholder with
        // a label.
        isSelected = !follow
        Main.fromContext(context)?.showSnack(this@UserFollowButton, R.string.user_detail_follow_error)
      }
    }

    // With an id of 0 or less, nothing is sent and the button is left as it was.
    if (followedId > 0) {
      text = "..."
      QualaNor().api(app, object : OnReady<QualaNor.Methods> {
        override fun ready(methods: QualaNor.Methods) {
          if (follow) methods.follow(UserFollow(userId, followedId)).enqueue(callback)
          else methods.unfollow(userId, followedId).enqueue(callback)
        }
      })
    }
  }

  companion object {
    const val TAG = "UserFollowButton"
  }
}

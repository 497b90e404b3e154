/*
 * A text button that follows or unfollows one discussion for the current user and shows the result
 * as its selected state. Selection drives the label, padding and end icon. followRecord picks
 * follow or unfollow from that selection, sends it to the API and updates the shared following
 * list on success. The companion holds that list for all buttons: refresh either reads it at once,
 * or queues a check and starts a single fetch whose completion runs every queued check.
 */
package com.qualanor.android.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.DiscussionFollow
import com.qualanor.android.models.User
import com.qualanor.android.postAnalytics
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscussionFollowButton : AppCompatTextView, View.OnClickListener {

  /**
   * Zero or below makes followRecord do nothing.
   */
  var discussionId = 0

  /**
   * Setting this also sets isSelected, which redraws the label. Reading it returns the stored
   * flag, not isSelected.
   */
  var following: Boolean
    get() {
      return followingFlag
    }
    set(following) {
      followingFlag = following
      isSelected = following
    }
  private var followingFlag: Boolean = false

  /**
   * Setting this swaps the background and icon between the live look and the normal look.
   */
  var isLiveDiscussion: Boolean
    get() {
      return liveDiscussionFlag
    }
    set(liveDiscussion) {
      liveDiscussionFlag = liveDiscussion
      setLivePresentation(liveDiscussion)
    }
  private var liveDiscussionFlag: Boolean = false

  lateinit var followIconDrawable: Drawable
  var analyticsBody: AnalyticsPost? = null

  var fail: (() -> Unit)? = null
  var success: (() -> Unit)? = null
  var click: (() -> Unit)? = null

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM)
    setOnClickListener(this)
    followIconDrawable = resources.getDrawable(R.drawable.btn_follow_drawable_purple)
  }

  /**
   * Only followIconDrawable is replaced here; the icon on screen changes the next time setSelected
   * runs. Only the live branch sets the text color.
   */
  fun setLivePresentation(isLive: Boolean) {
    if (isLive) {
      setTextColor(context.resources.getColor(R.color.white))
      background = context.resources.getDrawable(R.drawable.btn_follow_white)
      followIconDrawable = resources.getDrawable(R.drawable.btn_follow_drawable_white)
    } else {
      background = context.resources.getDrawable(R.drawable.btn_follow_purple)
      followIconDrawable = resources.getDrawable(R.drawable.btn_follow_drawable_purple)
    }
  }

  fun refresh() {
    val showFollowing = object : Runnable {

      override fun run() {
        isSelected = Companion.following.contains(discussionId)
      }
    }
    // Until the first fetch finishes, the label reads "..." and the check is queued.
    // refreshFollowing starts at most one fetch, so buttons that refresh together share it.
    if (followingRefreshed) {
      showFollowing.run()
    } else {
      text = "..."
      refreshCallbacks.add(showFollowing)
      refreshFollowing(context)
    }
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel: at density 2.0, 7 dp gives (14 +
   * 0.5).toInt() = 14 px and 15 dp gives 30 px. Following shows the icon with no side padding; not
   * following drops the icon and adds side padding.
   */
  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    val density = resources.displayMetrics.density
    if (selected) {
      val verticalPadding = (7 * density + 0.5f).toInt()
      setText(R.string.user_detail_following)
      setCompoundDrawablesWithIntrinsicBounds(null, null, followIconDrawable, null)
      setPaddingRelative(0, verticalPadding, 0, verticalPadding)
    } else {
      val verticalPadding = (7 * density + 0.5f).toInt()
      val horizontalPadding = (15 * density + 0.5f).toInt()
      setText(R.string.user_detail_follow)
      setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
      setCompoundDrawables(null, null, null, null)
    }
  }

  fun followRecord() {
    val app = (context.applicationContext as App)
    val userId = app.getBSUserId()

    val callback = object : Callback<Void> {
      override fun onResponse(call: Call<Void>, response: Response<Void>) {
        when {
          response.isSuccessful -> {
            // The new state is the inverse of the selection at response time. The shared following
            // list follows it, so a later refresh shows it.
            following = !isSelected
            if (following) Companion.following.add(discussionId) else Companion.following.remove(discussionId)
            if (following) {
              analyticsBody?.let {
                it.action = "follow"
                postAnalytics(it, context as Main)
              }
            } else {
              analyticsBody?.let {
                it.action = "unfollow"
                postAnalytics(it, context as Main)
              }
            }
            setOnClickListener(this@DiscussionFollowButton)
            success?.invoke()
          }
          else -> {
            // A non-success reply takes the same path as a network failure, with the code and body
            // in the message.
            onFailure(call, Exception("${response.code()}: ${response.body()}"))
          }
        }
      }

      override fun onFailure(call: Call<Void>, t: Throwable) {
        Log.e(TAG, "$t")
        setOnClickListener(this@DiscussionFollowButton)
        isSelected = isSelected // puts back the label that "..." replaced
        (Main.fromContext(context))?.showSnack(this@DiscussionFollowButton, R.string.user_detail_follow_error)
        fail?.invoke()
      }
    }

    // While the request is pending, the label reads "..." and isSelected still holds the old
    // state. That state picks unfollow when selected and follow otherwise.
    if (discussionId > 0) {
      text = "..."
      QualaNor().api(app, object : OnReady<QualaNor.Methods> {
        override fun ready(api: QualaNor.Methods) {
          if (isSelected) {
            api.unfollowDiscussion(discussionId, userId).enqueue(callback)
          } else {
            api.followDiscussion(discussionId, DiscussionFollow(userId)).enqueue(callback)
          }
        }
      })
      // Runs as soon as the request is queued, before any response arrives.
      click?.invoke()
    }
  }

  override fun onClick(v: View) {
    followRecord()
  }

  companion object {
    const val TAG = "DiscussionFollowButton"

    /**
     * followingRefreshed stays true once the first fetch ends, whether it failed or not, so
     * refresh never fetches again in this process. followingRefreshing blocks a second fetch while
     * one is in flight.
     */
    var followingRefreshed = false
    var followingRefreshing = false

    val refreshCallbacks = ArrayList<Runnable>()
    var following = ArrayList<Int>()

    fun refreshFollowing(context: Context) {
      if (!followingRefreshing && !followingRefreshed) {
        followingRefreshing = true
        val callback = object : Callback<ArrayList<User>> {
          private fun done() {
            followingRefreshed = true
            followingRefreshing = false
            (refreshCallbacks.size - 1 downTo 0).forEach {
              refreshCallbacks.removeAt(it).run()
            }
          }

          override fun onResponse(call: Call<ArrayList<User>>, response: Response<ArrayList<User>>) {
            // Keeps the id of each returned item; a null body gives an empty list.
            following = ArrayList(response.body()?.map { it.id } ?: emptyList())
            done()
          }

          // A failed fetch still marks the list as refreshed and leaves it unchanged, so waiting
          // buttons show from the old contents.
          override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
            done()
          }
        }
        val app = (context.applicationContext as App)
        QualaNor().api(app, object : OnReady<QualaNor.Methods> {
          override fun ready(api: QualaNor.Methods) {
            api.following(app.getBSUserId()).enqueue(callback)
          }
        })
      }
    }
  }
}

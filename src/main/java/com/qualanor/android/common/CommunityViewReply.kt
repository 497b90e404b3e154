/*
 * Shows the replies to one community post in a popup. The content step is deferred: content()
 * fetches the post by the id extra, and apicallback stores it and then runs the superclass content
 * step, which builds ComRepliesFragment from fragment() with the stored post.
 */
package com.qualanor.android.common

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.qualanor.android.SingleValueCallback
import com.qualanor.android.community.ComRepliesFragment
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import retrofit2.Callback

class CommunityViewReply : SingleFragmentPopup() {

  companion object {
    const val EXTRA_POST = "post"
    const val EXTRA_POSTID = "id"
  }

  override fun title(): String = ""

  /**
   * Set only by apicallback, and only for a non-null result; fragment() passes it on under
   * EXTRA_POST.
   */
  var loadedPost: CommunityPost? = null

  val apicallback: Callback<CommunityPost> = simpleCallback(object : SingleValueCallback<CommunityPost> {
    override fun onValue(result: CommunityPost?) {
      // A response that arrives while the activity is finishing is dropped, so no views are
      // touched.
      if (isFinishing) return

      if (result != null) {
        loadedPost = result
      }

      progress.visibility = View.GONE
      // show the fragment once the post is loaded
      super@CommunityViewReply.content()
    }
  })

  override fun content() {
    progress.visibility = View.VISIBLE

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(api: QualaNor.Methods) {

        // A missing id extra falls back to 0, and that value is still sent to getPost.
        api.getPost(intent.getIntExtra(EXTRA_POSTID, 0)).enqueue(apicallback)
      }
    })
  }

  /**
   * Runs from the callback; loadedPost stays null when the post could not be loaded.
   */
  override fun fragment(): Fragment {
    return ComRepliesFragment().apply {
      arguments = Bundle().apply {
        putParcelable(EXTRA_POST, loadedPost)
      }
    }
  }
}

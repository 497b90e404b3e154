/*
 * Hosts one fragment in a screen that has a chat toolbar and a progress view. onCreate sets the
 * layout, wires the toolbar's back button to finish, and feeds the toolbar the subclass's cover
 * click, title, cover and discussion. It then calls content(), which by default puts fragment()
 * into the container.
 */
package com.qualanor.android.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.Discussion

abstract class CustomSingleFragmentPopup : Main() {

  lateinit var toolbar: BSChatToolbar
  lateinit var progress: View

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.custom_single_fragment)
    toolbar = findViewById(R.id.toolbar)
    toolbar.back(object : View.OnClickListener {
      override fun onClick(v: View) {
        finish()
      }
    })
    toolbar.sdwCover(coverClick())
    toolbar.setTitle(title())
    toolbar.cover = cover()
    toolbar.discussion = discussion()
    progress = findViewById(R.id.progress)
    content()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
  }

  /**
   * Uses replace, so a second call swaps out whatever fragment the container already holds. The
   * commit is also allowed after state was saved.
   */
  open fun content() {
    supportFragmentManager.beginTransaction().replace(R.id.container, fragment()).commitAllowingStateLoss()
  }

  abstract fun fragment(): Fragment

  abstract fun title(): String

  abstract fun coverClick(): View.OnClickListener

  abstract fun cover(): String?

  abstract fun discussion(): Discussion?
}

/*
 * Popup that hosts one ReadingFragment for editing badges.
 */
package com.qualanor.android.common

import com.qualanor.android.R
import com.qualanor.android.onboarding.ReadingFragment

class BadgesPopup : SingleFragmentPopup() {

  override fun fragment(): ReadingFragment {
    return readingFragment
  }

  override fun title(): String {
    return getString(R.string.toolbar_edit_badges)
  }

  /**
   * Shows the fragment's loading state and closes the popup only from the update callback, not
   * right away.
   */
  override fun finish() {
    readingFragment.loading(true)
    updateUserElements(this, UPDATE_BADGES, Runnable {
      super.finish()
    })
  }

  val readingFragment = ReadingFragment()
}

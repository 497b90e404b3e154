/*
 * Shows the genres fragment and, when the screen finishes, saves the genre choice before closing.
 */
package com.qualanor.android.common

import com.qualanor.android.R
import com.qualanor.android.onboarding.GenresFragment

class GenresPopup : SingleFragmentPopup() {

  val genresFragment = GenresFragment()

  override fun fragment(): GenresFragment {
    return genresFragment
  }

  override fun title(): String {
    return getString(R.string.toolbar_edit_genres)
  }

  /**
   * Shows loading and delays the real finish until the update's runnable runs. super@GenresPopup
   * keeps this from calling the override again.
   */
  override fun finish() {
    genresFragment.loading(true)
    updateUserElements(this@GenresPopup, UPDATE_GENRES, object : Runnable {
      override fun run() {
        super@GenresPopup.finish()
      }
    })
  }
}

package com.qualanor.android.common

import com.qualanor.android.R
import com.qualanor.android.onboarding.GenresFragment

class GenresPopup : SingleFragmentPopup() {

  val f = GenresFragment()

  override fun fragment(): GenresFragment {
    return f
  }

  override fun title(): String {
    return getString(R.string.toolbar_edit_genres)
  }

  /**
   * Finishing is deferred until genres are saved, with the fragment showing loading meanwhile.
   */
  override fun finish() {
    f.loading(true)
    updateUserElements(this@GenresPopup, UPDATE_GENRES, object : Runnable {
      override fun run() {
        // Calls the base finish, avoiding recursion into this override.
        super@GenresPopup.finish()
      }
    })
  }
}

package com.qualanor.android.common

import com.qualanor.android.goodreads.ImportBooksFragment

class ImportBooksPopup : SingleFragmentPopup() {

  /**
   * The same instance is returned on every fragment() call.
   */
  val f = ImportBooksFragment()

  override fun fragment(): ImportBooksFragment {
    return f
  }

  override fun title(): String {
    // Empty title.
    return ""
  }
}

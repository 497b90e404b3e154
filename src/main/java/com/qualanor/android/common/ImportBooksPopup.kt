/*
 * Shows the import-books fragment under an empty title and returns the same instance on every
 * call.
 */
package com.qualanor.android.common

import com.qualanor.android.goodreads.ImportBooksFragment

class ImportBooksPopup : SingleFragmentPopup() {

  val importFragment = ImportBooksFragment()

  override fun fragment(): ImportBooksFragment {
    return importFragment
  }

  override fun title(): String {
    return ""
  }
}

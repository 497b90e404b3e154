package com.qualanor.android.common

import android.os.Bundle
import com.qualanor.android.book.BookDetailWebViewFragment

/**
 * Shows the page "url" in BookDetailWebViewFragment under the toolbar title "title".
 */
class WebViewPopup : SingleFragmentPopup() {

  override fun fragment(): BookDetailWebViewFragment = BookDetailWebViewFragment().apply {
    arguments = Bundle().apply { putString(BookDetailWebViewFragment.ARG_URL, intent.getStringExtra("url")) }
  }

  override fun title(): String? = intent.getStringExtra("title")
}

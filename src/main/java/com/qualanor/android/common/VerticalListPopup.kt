package com.qualanor.android.common

import android.os.Bundle
import com.qualanor.android.listing.VerticalChildFragment

/**
 * A titled list of books. The books are handed over in the "books" preference, which the passive
 * VerticalChildFragment reads.
 */
class VerticalListPopup : SingleFragmentPopup() {

  override fun fragment(): VerticalChildFragment = VerticalChildFragment().apply {
    arguments = Bundle().apply { putInt(VerticalChildFragment.ARG_TYPE, VerticalChildFragment.TYPE_PASIVE) }
  }

  override fun title(): String? = intent.getStringExtra("title")
}

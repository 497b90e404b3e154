/*
 * Shows the books of one curated list in a popup. content() fetches the list by the list_id extra,
 * and apicallback appends its books, applies its title to the toolbar and clears each book's
 * publication date. It then runs the superclass content step, which shows the
 * VerticalChildFragment that fragment() builds from the collected books.
 */
package com.qualanor.android.common

import android.os.Bundle
import android.view.View

import com.qualanor.android.SingleValueCallback
import com.qualanor.android.listing.VerticalChildFragment
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import retrofit2.Callback

class CuratedListPopup : SingleFragmentPopup() {

  companion object {
    const val EXTRA_LIST_ID = "list_id"
  }

  /**
   * Filled only by apicallback, with each call appending, and handed to the fragment as a
   * parcelable list.
   */
  val books = ArrayList<Book>()

  val apicallback: Callback<Recommendation> = simpleCallback(object : SingleValueCallback<Recommendation> {
    override fun onValue(result: Recommendation?) {
      if (isFinishing) return

      result?.let { list ->
        books.addAll(list.books)
        // A null list title leaves the toolbar title unchanged.
        list.title?.let { listTitle ->
          toolbar.title = listTitle
        }
      }
      // This is done before fragment() packs the books, so no book in the list carries a
      // publication date.
      books.forEach { book ->
        book.pub_date = null
      }
      progress.visibility = View.GONE
      // show the fragment once the list is loaded
      super@CuratedListPopup.content()
    }
  })

  override fun title(): String = ""

  override fun content() {
    progress.visibility = View.VISIBLE

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(api: QualaNor.Methods) {
        // A missing list_id extra falls back to 0, which is still requested.
        intent.getIntExtra(EXTRA_LIST_ID, 0).let { id ->
          api.curatedListsById(id).enqueue(apicallback)
        }
      }
    })
  }

  /**
   * The fragment gets the passive type and the collected books under the "type" and "books" keys.
   * If the request gave no result, the list is empty.
   */
  override fun fragment(): VerticalChildFragment {
    return VerticalChildFragment().apply {
      arguments = Bundle().apply {
        putInt(
          "type",
          VerticalChildFragment.TYPE_PASIVE
        )
        putParcelableArrayList(
          "books",
          books
        )
      }
    }
  }
}

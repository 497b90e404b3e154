/*
 * Dialog offering two ways to import books, scraping from a URL or importing a CSV file, plus a
 * cancel button. Each choice posts an analytics event tagged with the user id before it acts. The
 * hosting activity must be a Listing, since every handler casts it.
 */
package com.qualanor.android.common

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.qualanor.android.R
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.postAnalytics

class BookImportListDialog(val activity: Activity) : DialogInterface.OnClickListener {

  /**
   * Built during construction, with this object as the listener for both the list items and the
   * negative button.
   */
  val dialog: AlertDialog = AlertDialog.Builder(activity)
          .setCancelable(true)
          .setTitle(R.string.import_book_title)
          .setNegativeButton(R.string.import_scrap_negative, this)
          .setItems(items(), this)
          .create()

  fun items(): Array<CharSequence> {
    // The order here sets the indexes that onClick checks: 0 is the URL scrape and 1 is the CSV
    // import.
    return arrayOf(activity.getString(R.string.import_book_list_scrap), activity.getString(R.string.import_book_list_csv))
  }

  fun show() {
    dialog.show()
  }

  fun openCSVImporter() {
    val listing = activity as Listing
    val uid = listing.app.BSUserId

    val payload = AnalyticsPost("Book Import", null, "click", "profile", null, "import_csv", uid)
    postAnalytics(payload, activity)

    activity.profileImportBooks()
  }

  fun openURLImporter() {
    val listing = activity as Listing
    val uid = listing.app.BSUserId

    val payload = AnalyticsPost("Book Import", null, "click", "profile", null, "import_url", uid)
    postAnalytics(payload, activity)

    activity.profileScrapeBook(activity)
  }

  override fun onClick(dialog: DialogInterface, which: Int) {
    // 0 and 1 are the list items; anything else comes from the negative button.
    when (which) {
      0 -> openURLImporter()
      1 -> openCSVImporter()
      else -> {
        val listing = activity as Listing
        val uid = listing.app.BSUserId

        val payload = AnalyticsPost("Book Import", null, "click", "profile", null, "cancel", uid)
        postAnalytics(payload, activity)
        dialog.dismiss()
      }
    }
  }
}

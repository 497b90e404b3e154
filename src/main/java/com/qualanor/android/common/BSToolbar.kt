/*
 * Custom toolbar that inflates its own layout, holding a title and nine action views that are
 * shown or hidden by hand. Callers clear the action views with reset() and turn on the ones they
 * need through the per-button methods, each of which makes a view visible and attaches its click
 * listener. They then set the title, whose padding depends on whether close or back is visible at
 * that moment.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.qualanor.android.R
import com.qualanor.android.Typefaces

class BSToolbar : Toolbar {

  val titleText: TextView
  val search: View
  val settings: View
  val alerts: View
  val back: View
  val close: TextView
  val favorite: View
  val share: View
  val notifications: View
  val importbook: View

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    // Inflate the layout.
    val inflater = LayoutInflater.from(context)
    // Added to this toolbar before the findViewById calls below, since those calls search this
    // view's own children.
    val root = inflater.inflate(R.layout.listing_toolbar, this, false)

    addView(root)

    titleText = findViewById(R.id.title)
    titleText.typeface = Typefaces.get(context, "OpenSans-Light.ttf")

    search = findViewById(R.id.search)
    settings = findViewById(R.id.settings)
    alerts = findViewById(R.id.alerts)
    back = findViewById(R.id.back)
    favorite = findViewById(R.id.favorite)
    close = findViewById(R.id.close)
    close.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
    share = findViewById(R.id.share)
    notifications = findViewById(R.id.notifications)
    importbook = findViewById(R.id.importbook)
  }

  fun setTitle(value: String) {
    titleText.text = value

    // Need to check if text is longer than some boundary.
    val hasCloseButton = close.visibility == View.VISIBLE
    val hasBackButton = back.visibility == View.VISIBLE
    val paddingLeft = titleText.paddingLeft
    val paddingRight = titleText.paddingRight

    // Titles over 24 characters get padding equal to the visible button's width on that side, read
    // inside post() so the width is measured; close wins when both buttons are shown. E.g. a
    // 30-character title beside a 48px back button gets a left padding of 48. Other titles get the
    // current left padding on both sides, and top and bottom padding always become 0.
    if (value.length > 24 && (hasCloseButton || hasBackButton)) {
      if (hasCloseButton) {
        close.post {
          titleText.setPadding(paddingLeft, 0, close.width, 0)
        }
      } else {
        back.post {
          titleText.setPadding(back.width, 0, paddingRight, 0)
        }
      }
    } else {
      titleText.setPadding(paddingLeft, 0, paddingLeft, 0)
    }
  }

  /**
   * Returns the custom title view's text, not the Toolbar's built-in title.
   */
  override fun getTitle() : String {
    return titleText.text.toString()
  }

  /**
   * Hides every action view; click listeners set earlier stay attached.
   */
  fun reset() {
    search.visibility = View.GONE
    settings.visibility = View.GONE
    alerts.visibility = View.GONE
    back.visibility = View.GONE
    close.visibility = View.GONE
    favorite.visibility = View.GONE
    share.visibility = View.GONE
    notifications.visibility = View.GONE
    importbook.visibility = View.GONE
  }

  fun active(view: View, click: OnClickListener) {
    view.visibility = View.VISIBLE
    view.setOnClickListener(click)
  }

  fun search(click: OnClickListener) {
    active(search, click)
  }

  fun settings(click: OnClickListener) {
    active(settings, click)
  }

  fun alerts(click: OnClickListener) {
    active(alerts, click)
  }

  fun back(click: OnClickListener) {
    active(back, click)
  }

  fun close(click: OnClickListener) {
    active(close, click)
  }

  fun favorite(click: OnClickListener) {
    active(favorite, click)
  }

  fun share(click: OnClickListener) {
    active(share, click)

  }

  fun notifications(click: OnClickListener) {
    active(notifications, click)
  }

  fun importbook(click: OnClickListener) {
    active(importbook, click)
  }
}

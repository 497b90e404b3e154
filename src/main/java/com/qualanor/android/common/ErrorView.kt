/*
 * An error panel with an icon, a message and an action link, built from the error layout. It is
 * configured through chained setters that each return the view. show and hide switch it between
 * visible and gone.
 */
package com.qualanor.android.common

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView

class ErrorView : LinearLayout {

  val iconView: SimpleDraweeView
  val textView: TextView
  val actionView: TextView

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    // The layout is inflated without being attached, so the returned view is the inflated root.
    // That root is then added as a child of this view.
    LayoutInflater.from(context).inflate(R.layout.error, this, false)
        .apply {
          addView(this)
        }
    iconView = findViewById(R.id.icon)
    textView = findViewById(R.id.msg)
    textView.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
    actionView = findViewById(R.id.action)
    actionView.typeface = Typefaces.get(context, "OpenSans-Bold.ttf")
    // Every instance carries the same TAG as its view tag.
    tag = TAG
  }

  fun icon(res: Int): ErrorView {
    // Builds a new hierarchy on each call, so the resource shows as the placeholder image and any
    // earlier hierarchy settings are dropped.
    iconView.hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.resources)
        .setPlaceholderImage(res)
        .build()
    return this
  }

  fun text(res: Int): ErrorView {
    textView.setText(res)
    return this
  }

  fun text(str: String): ErrorView {
    textView.text = str
    return this
  }

  fun action(label: String, click: View.OnClickListener): ErrorView {
    // Makes the action link visible at the moment the action is set.
    actionView.visibility = View.VISIBLE
    actionView.text = label
    actionView.setOnClickListener(click)
    return this
  }

  fun show() {
    visibility = View.VISIBLE
  }

  fun hide() {
    // GONE removes the panel from layout, not just from sight.
    visibility = View.GONE
  }

  companion object {
    const val TAG = "ErrorView"
  }
}

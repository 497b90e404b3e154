/*
 * Models a user's achievement and displays it. showDialog inflates a badge layout and fills it
 * with the title, the message and the image chosen by icon(). It then wires the action button,
 * which always dismisses the dialog and calls share only when completed is above 0. share builds a
 * dynamic link to the achievement's page, shortens it and hands the short URL to the imported
 * share function.
 */
package com.qualanor.android.models

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.dynamicLink
import com.qualanor.android.share
import com.qualanor.android.shortDynamicLink
import com.facebook.drawee.view.SimpleDraweeView

class UserAchievement(
        val id: Int,
        val title: String,
        val image: String,
        val image_unlock: String?,
        val message: String,
        val is_active: Int,
        val goal: Int,
        val type: String,
        val progress: Int,
        val completed: Int,
        val books: List<Book>
) {
  companion object {
    const val TYPE_CHALLENGE = "challenge"
    const
    val TYPE_BOOK = "book"
    const val TYPE_READING = "reading"
  }

  /**
   * Prefers image_unlock only while it is non-null and completed is below 1; e.g. completed 0 with
   * image_unlock set returns image_unlock, and completed 1 returns image.
   */
  fun icon(): String {
    if (image_unlock != null && completed < 1)
      return image_unlock
    return image
  }

  fun showDialog(context: Context) {
    val dialog = AlertDialog.Builder(context).create()
    val view = LayoutInflater.from(context).inflate(R.layout.useractivity_badge_dialog, null)

    val titleView = view.findViewById<TextView>(R.id.title)
    val messageView = view.findViewById<TextView>(R.id.message)
    val imageView = view.findViewById<SimpleDraweeView>(R.id.image)
    val actionView = view.findViewById<TextView>(R.id.action)

    arrayOf(titleView, messageView, actionView)
        .forEach { it.typeface = Typefaces.get(context, "OpenSans-Regular.ttf") }

    titleView.text = title
    messageView.text = message

    imageView.setImageURI(icon())
    actionView.setText(if (completed > 0) R.string.useractivity_achievements_share else R.string.useractivity_achievements_ok)
    actionView.isSelected = true
    actionView.setOnClickListener {
      dialog.dismiss()
      if (completed > 0) {
        share(it.context)
      }
    }

    dialog.setView(view)
    dialog.show()
  }

  /**
   * Passes image rather than icon(), so the link gets the main image even for an achievement that
   * is not completed.
   */
  fun share(context: Context) {
    shortDynamicLink(dynamicLink(context,
            "${context.getString(R.string.qualanor_url)}/useractivity/achievement/$id",
            title,
            message,
            Uri.parse(image)
    ).uri) { shortUrl ->
      share(context, shortUrl)
    }
  }
}

/*
 * Builds a cancelable dialog that asks the user to rate the app; the positive button opens the
 * app's store page. rate() first tries a market: link. If no activity can handle it, rate() falls
 * back to the web store page through a chooser. Launches go through the application context, so
 * every intent it starts carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.qualanor.android.common

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.qualanor.android.R

class RatePopup(activity: Activity) {
    /**
     * Both buttons share this listener; either one closes the dialog, and only the positive one
     * goes on to rate.
     */
    val click = DialogInterface.OnClickListener { dialog, which ->
        dialog.dismiss()

        if (which == DialogInterface.BUTTON_POSITIVE)
            rate()
    }

    val dialog: AlertDialog.Builder = AlertDialog.Builder(activity)
            .setCancelable(true)
            .setIcon(R.drawable.ic_push)
            .setTitle(R.string.rate_popup_title)
            .setMessage(R.string.rate_popup_message)
            .setNegativeButton(R.string.rate_popup_no, click)
            .setPositiveButton(R.string.rate_popup_yes, click)

    val context: Context = activity.applicationContext

    /**
     * Starts an external activity to open PlayStore and display the apps page.
     */
    fun rate() {
        val packageName = context.packageName
        var intent: Intent
        intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        if (context.packageManager.queryIntentActivities(intent, 0).size > 0)
            context.startActivity(intent)
        else {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName"))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // createChooser returns a new wrapping intent, so the new-task flag is set again on
            // it.
            intent = Intent.createChooser(intent, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            context.startActivity(intent)
        }
    }

    /**
     * Each call builds and shows a new dialog from the same builder.
     */
    fun show(): AlertDialog {
        return dialog.show()
    }
}

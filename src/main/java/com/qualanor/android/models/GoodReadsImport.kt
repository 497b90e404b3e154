/*
 * Holds the title, message and import counts from an import result, and builds four alert dialogs
 * from that data. Each dialog freshly inflates the same importer_result_view layout, fills it, and
 * shows it at once. showStarted and showInProgress return the shown dialog so the caller can
 * dismiss it later. showInProgress ties its button to a Retrofit Call, and showStarted ties its
 * button to finishing a given activity. Where a status is passed, 200 selects the success image
 * and any other value selects the fallback image at a fixed height.
 */
package com.qualanor.android.models

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call

class GoodReadsImport {

    /**
     * Set once in the constructor; the dialogs read title and message, though showInProgress shows
     * neither.
     */
    val title: String
    val message: String
    /**
     * Nullable counts, read only by showDialog and only when total is non-null and above zero.
     */
    val imported: Int?
    val total: Int?
    constructor(title: String, message: String, imported: Int?, total: Int?) {
        this.title = title
        this.message = message
        this.imported = imported
        this.total = total
    }

    /**
     * Shows the final result; a non-empty deeplink makes the action button open it through a
     * chooser, an empty one only closes the dialog.
     */
    fun showDialog(context: Context, status: Int, deeplink: String) {
        val apply = context.getString(R.string.goodreads_service_import_ok)
        val alertDialog: AlertDialog.Builder = AlertDialog
            .Builder(context)
        // The dialog is created before its view is filled so the click listeners can capture it;
        // setView and show come last.
        val dialog = alertDialog.create()
        val inflater = LayoutInflater.from(context)
        // Inflated with no parent because the dialog supplies the container.
        val dialogLayout = inflater.inflate(R.layout.importer_result_view, null)
        var titleTxt = dialogLayout.findViewById<TextView>(R.id.title)
        var message = dialogLayout.findViewById<TextView>(R.id.message)
        val simpleDraweeView = dialogLayout.findViewById<SimpleDraweeView>(R.id.image)
        simpleDraweeView.visibility = View.VISIBLE
        val actionTxt = dialogLayout.findViewById<TextView>(R.id.action)

        val progress = dialogLayout.findViewById<LinearLayout>(R.id.progress_view)
        val impTxt = dialogLayout.findViewById<TextView>(R.id.progress_imported)
        val impTotalTxt = dialogLayout.findViewById<TextView>(R.id.progress_imp_total)

        for (textView in arrayOf(titleTxt, message, actionTxt)) {
            textView.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        }

        titleTxt.text = title
        // The explicit this is needed because the local message TextView shadows the property.
        message.text = this.message

        // Only exactly 200 counts as success; for example 404 or 500 shows nothing_to_see with its
        // height set to 250 pixels.
        if (status != 200) {
            simpleDraweeView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 250)
            simpleDraweeView.setImageResource(R.drawable.nothing_to_see)
        } else {
            simpleDraweeView.setImageResource(R.drawable.sloth_launch_right)
        }
        // A null total leaves the progress row as the layout defines it; zero or negative hides
        // it. For example, imported 12 and total 40 show "12" and "40".
        if (total != null) {
            if (total > 0) {
                impTxt.text = imported.toString()
                impTotalTxt.text = total.toString()
                progress.visibility = View.VISIBLE
            } else {
                progress.visibility = View.GONE
            }
        }

        actionTxt.text = apply
        actionTxt.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (deeplink.isNotEmpty()) {
                            // Uri.parse does not validate, so the string is handed to the chooser
                            // as given.
                            val intent = Intent(
                                    Intent.ACTION_VIEW, Uri.parse(deeplink))
                            // Dismissed first so the dialog is not left open behind the chosen
                            // app.
                            dialog.dismiss()
                            context.startActivity(Intent.createChooser(intent, null))
                        } else {
                            dialog.dismiss()
                        }
                    }
                })
        dialog.setView(dialogLayout)
        dialog.show()
    }

    /**
     * Confirms the import has begun; the action button closes the dialog and finishes act, so the
     * caller's screen ends too.
     */
    fun showStarted(context: Context, status: Int, act: FragmentActivity): AlertDialog {
        val apply = context.getString(R.string.goodreads_service_import_ok)
        val alertDialog: AlertDialog.Builder = AlertDialog
            .Builder(context)
        val dialog = alertDialog.create()
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.importer_result_view, null)
        var titleTxt = dialogLayout.findViewById<TextView>(R.id.title)
        var message = dialogLayout.findViewById<TextView>(R.id.message)
        val actionTxt = dialogLayout.findViewById<TextView>(R.id.action)
        val simpleDraweeView = dialogLayout.findViewById<SimpleDraweeView>(R.id.image)
        simpleDraweeView.visibility = View.VISIBLE

        // Unlike the other dialogs, the action text keeps its layout font here.
        for (textView in arrayOf(titleTxt, message)) {
            textView.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        }

        titleTxt.text = title
        message.text = this.message

        actionTxt.text = apply

        actionTxt.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                        act.finish()
                    }
                })
        // The image is picked by the same 200 rule as in showDialog.
        if (status != 200) {
            simpleDraweeView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 250)
            simpleDraweeView.setImageResource(R.drawable.nothing_to_see)
        } else {
            simpleDraweeView.setImageResource(R.drawable.sloth_launch_right)
        }
        dialog.setView(dialogLayout)
        dialog.show()
        return dialog
    }

    /**
     * Shows a spinner while call runs; the caller keeps the returned dialog to close it when the
     * call finishes.
     */
    fun showInProgress(context: Context, call: Call<GoodReadsImport>): AlertDialog {
        val dismiss = context.getString(R.string.notification_alert_dismis)
        val alertDialog: AlertDialog.Builder = AlertDialog
            .Builder(context)
        val dialog = alertDialog.create()
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.importer_result_view, null)
        var titleTxt = dialogLayout.findViewById<TextView>(R.id.title)
        // The title is hidden and never set, so the title property has no effect here.
        titleTxt.visibility = View.GONE
        var message = dialogLayout.findViewById<TextView>(R.id.message)
        val simpleDraweeView = dialogLayout.findViewById<SimpleDraweeView>(R.id.image)
        val actionTxt = dialogLayout.findViewById<TextView>(R.id.action)

        val progress = dialogLayout.findViewById<LinearLayout>(R.id.progress_view)
        // The counts row stays hidden; only the indeterminate ProgressBar is shown.
        progress.visibility = View.GONE
        val progressBar = dialogLayout.findViewById<ProgressBar>(R.id.progress)
        progressBar.visibility = View.VISIBLE
        val impTotalTxt = dialogLayout.findViewById<TextView>(R.id.progress_imp_total)

        for (textView in arrayOf(titleTxt, message, actionTxt)) {
            textView.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        }

        // The text comes from a resource rather than this.message.
        message.text = context.getString(R.string.goodreads_service_import_started)

        actionTxt.text = context.getString(R.string.goodreads_service_import_cancel)
        actionTxt.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Cancelling before dismissing makes the cancel button stop the request as
                        // well as close the dialog.
                        call.cancel()
                        dialog.dismiss()
                    }
                })


        dialog.setView(dialogLayout)
        dialog.show()
        return dialog;
    }

    /**
     * Shown for a failed API call; it takes no status, so the no_internet image is used in every
     * case.
     */
    fun showErrorAPI(context: Context) {
        val apply = context.getString(R.string.goodreads_service_import_ok)
        val alertDialog: AlertDialog.Builder = AlertDialog
            .Builder(context)
        val dialog = alertDialog.create()
        val inflater = LayoutInflater.from(context)
        val dialogLayout = inflater.inflate(R.layout.importer_result_view, null)
        var titleTxt = dialogLayout.findViewById<TextView>(R.id.title)
        var message = dialogLayout.findViewById<TextView>(R.id.message)
        val simpleDraweeView = dialogLayout.findViewById<SimpleDraweeView>(R.id.image)
        simpleDraweeView.visibility = View.VISIBLE
        val actionTxt = dialogLayout.findViewById<TextView>(R.id.action)

        val layout = simpleDraweeView.layoutParams

        for (textView in arrayOf(titleTxt, message, actionTxt)) {
            textView.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        }

        titleTxt.text = title
        message.text = this.message

        // Same fixed 250-pixel height that the other dialogs use for their fallback image.
        simpleDraweeView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 250)
        simpleDraweeView.setImageResource(R.drawable.no_internet)

        actionTxt.text = apply
        actionTxt.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                    }
                })
        dialog.setView(dialogLayout)
        dialog.show()
    }
}

/*
 * Shows a single-choice dialog that puts a book on one of four reading lists: read, TBR, reading
 * or not for me. When the book already has a known status, the dialog also offers a remove button.
 * A tap turns the row index into a status string and sends it through addToList, or runs
 * removeFromList for the remove button. The outcome goes to this instance's actionCallback and to
 * every listener in the shared companion list. actionStartCallback fires first, and the dialog
 * then dismisses itself, which triggers onDismiss.
 */
package com.qualanor.android.common

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.qualanor.android.R
import com.qualanor.android.addToList
import com.qualanor.android.removeFromList
import com.qualanor.android.models.Book
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookListDialog(val activity: Activity, val book: Book) : DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    companion object
    {
        // Listeners are shared by every dialog instance, so a listener added here is told about
        // changes made from any of them. Each is called with the book id and the new status, or
        // with an empty string.
        val actionListeners = ArrayList<(book: Int, action: String) -> Unit>()
    }

    var onDismiss: (() -> Unit)? = null
    var actionCallback: ((action: String) -> Unit)? = null
    var actionStartCallback: (() -> Unit)? = null

    val dialog = AlertDialog.Builder(activity)
            .setCancelable(true)
            .setTitle(R.string.book_detail_list)
            .setOnDismissListener(this)
            .apply {
                val selected = selectedItem()
                // -1 means the current status matches no list row, so there is nothing to remove
                // and no remove button is added.
                if (selected > -1) {
                    setNegativeButton(R.string.book_list_remove, this@BookListDialog)
                }
            }
            .setSingleChoiceItems(items(), selectedItem(), this)
            .create()

    fun selectedItem(): Int
    {
        // This mapping must stay in the same order as items() and the table in onClick. For
        // example, "TBR" gives 1, which is the second row, and tapping row 1 sends "TBR" back.
        return when (book.book_status)
        {
            "read" -> 0
            "TBR" -> 1
            "reading" -> 2
            "not for me" -> 3
            else -> -1
        }
    }

    fun items(): Array<CharSequence>
    {
        return arrayOf(
            activity.getString(R.string.book_list_read),
            activity.getString(R.string.book_list_tbr),
            activity.getString(R.string.book_list_currently_reading),
            activity.getString(R.string.book_list_not_for_me)
        )
    }

    fun show()
    {
        dialog.show()
    }

    override fun onClick(dialog: DialogInterface, which: Int)
    {
        // BUTTON_NEGATIVE falls into else here and yields "not for me". That value is only read by
        // the add callback, and the negative branch never uses that callback.
        val action = when (which)
        {
            0 -> "read"
            1 -> "TBR"
            2 -> "reading"
            else -> "not for me"
        }
        val callback = object : Callback<Any>
        {
            override fun onResponse(call: Call<Any>, resp: Response<Any>)
            {
                actionCallback?.invoke(action)
                actionListeners.forEach { it(book.id, action) }
            }

            override fun onFailure(call: Call<Any>, t: Throwable)
            {
                // A failed add reports an empty action, the same value the removal Runnable sends.
                actionCallback?.invoke("")
                actionListeners.forEach { it(book.id, "") }
            }
        }
        actionStartCallback?.invoke()
        when (which)
        {
            DialogInterface.BUTTON_NEGATIVE ->
            {
                removeFromList(activity, book.id, Runnable {
                    actionCallback?.invoke("")
                    actionListeners.forEach { it(book.id, "") }
                })
            }
            0, 1, 2, 3 ->
            {
                // The book's current book_status goes along with the new action.
                addToList(activity, action, book.book_status, book.id, callback)
            }
        }
        // Dismissing here triggers onDismiss below, through the listener set on the builder.
        dialog.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface)
    {
        onDismiss?.invoke()
    }
}

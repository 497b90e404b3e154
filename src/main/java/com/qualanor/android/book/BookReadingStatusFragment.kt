/*
 * Shows one user's reading progress for a book, lets that user edit and save the page count, and
 * then offers to share the book. onActivityCreated reads the book and user from the arguments,
 * starts loadProgress behind the loading overlay, prepares the share text, and wires editing only
 * when the shown user is the app's BSUserId. Edits set dirty, and updateProgress saves the value
 * and then runs a follow-up: the share dialog from updateCallback for the buttons, or the popup's
 * exit for onExit. Choosing share defers the follow-up through onResumeCallback until the fragment
 * resumes. A finished book goes through markReadAndExit, which adds it to the "read" list and
 * opens a review.
 */
package com.qualanor.android.book

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.addToList
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.share
import com.qualanor.android.common.BookReviewPopup
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.models.Book
import com.qualanor.android.models.BookProgress
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookReadingStatusFragment : Fragment() {

    /**
     * Set only in onActivityCreated when the arguments hold a book, and every method below reads
     * it, so none of them may run before that.
     */
    lateinit var book: Book

    lateinit var bookInfo: BookInfoVH
    lateinit var progressLabel: TextView
    lateinit var progress: EditText
    lateinit var progressSep: TextView
    lateinit var progressTotal: TextView
    lateinit var bar: ProgressBar
    lateinit var barPercent: TextView
    lateinit var update: TextView
    lateinit var finished: TextView
    lateinit var loading: View

    /**
     * Set by the text watcher on every change, including programmatic setText calls, and cleared
     * after a load or a successful save; onExit saves only while it is true.
     */
    var dirty = false
    /**
     * Falls back to the app's BSUserId both when ARG_USER is absent and when there are no
     * arguments at all; the edit UI is bound only when it equals BSUserId.
     */
    var userId = 0
    /**
     * Holds the follow-up chosen in the share dialog; onResume runs it once and clears it, so it
     * happens after returning from the share screen.
     */
    var onResumeCallback: (() -> Unit)? = null
    /**
     * Marks that a dialog button was pressed, so the dismiss listener that fires afterwards does
     * not run the same follow-up a second time.
     */
    var shareDialogButtonClicked = false
    /**
     * Null until onActivityCreated builds it; it starts with the long link and is replaced by the
     * short link if shortening succeeds.
     */
    var shareText: String? = null

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = li.inflate(R.layout.reading_status, container, false)
        bookInfo = BookInfoVH(v.findViewById(R.id.book_info))
        progressLabel = v.findViewById(R.id.progress_label)
        progress = v.findViewById(R.id.progress)
        progressSep = v.findViewById(R.id.progress_sep)
        progressTotal = v.findViewById(R.id.progress_total)
        bar = v.findViewById(R.id.bar)
        barPercent = v.findViewById(R.id.bar_percent)
        update = v.findViewById(R.id.update)
        finished = v.findViewById(R.id.finished)
        loading = v.findViewById(R.id.loading)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        for (v in arrayOf(progressLabel, progressSep, progressTotal, progress, update, finished, barPercent)) {
            v.typeface = Typefaces.get(activity as Main, "OpenSans-Light.ttf")
        }
        // Swallow clicks while the loading overlay is shown
        loading.setOnClickListener {}

        val act = activity as Main
        act.resources?.let { bar.progressDrawable.setColorFilter(it.getColor(R.color.purple), PorterDuff.Mode.SRC_IN) }
        userId = arguments?.getInt(ARG_USER, act.app.BSUserId) ?: act.app.BSUserId

        arguments?.also { args ->
            // Load and bind book info
            args.getParcelable<Book?>(ARG_BOOK)?.also { book ->
                this.book = book
                bookInfo.bind(book, R.string.analytics_book_detail_reading_progress, act)
                progressTotal.text = book.pages.toString()

                // The overlay stays up until loadProgress hides it, on either success or failure.
                loading.visibility = View.VISIBLE
                loadProgress()

                // Build share link out of dynamic links
                val setShare: (String) -> Unit = {shareText = "Check out this book on QualaNor: $it" }
                // The long link is used at once so sharing works before shortening finishes, and a
                // failed shortening keeps it.
                book.dynamicLink(act).let { longLink ->
                    setShare(longLink.toString())
                    FirebaseDynamicLinks.getInstance().createDynamicLink()
                        .setLongLink(longLink)
                        .buildShortDynamicLink()
                        .addOnSuccessListener { setShare(it.shortLink.toString()) }
                        .addOnFailureListener { setShare(longLink.toString()) }
                }

                // bind read status edit UI
                if (act.app.BSUserId == userId) {
                    bindEditUI()
                } else {
                    update.visibility = View.GONE
                    finished.visibility = View.GONE
                    // TYPE_NULL stops keyboard input, so other users' progress is read-only.
                    progress.inputType = InputType.TYPE_NULL
                }
            }
        }
    }

    /**
     * Update saves the typed number and Finished saves book.pages; both then go through
     * updateCallback. Calling toInt on the field relies on the watcher keeping its text a number.
     */
    fun bindEditUI() {
        update.visibility = View.VISIBLE
        update.setOnClickListener {
            updateProgress(progress.text.toString().toInt(), updateCallback())
        }
        finished.visibility = View.VISIBLE
        finished.setOnClickListener {
            updateProgress(book.pages, updateCallback())
        }
        progress.inputType = InputType.TYPE_CLASS_NUMBER
        progress.addTextChangedListener(object : TextWatcher {
            // Captures the text before each change so that an unparsable entry can be reverted.
            private var prevValue: String = ""

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                s.toString().also { prevValue = it }
            }

            override fun afterTextChanged(s: Editable) {
                // The listener removes itself because its own setText would otherwise trigger it
                // again recursively; it is re-added at the end.
                progress.removeTextChangedListener(this)
                try {
                    // Clamps to 0..book.pages: with 300 pages, typing "350" becomes "300". A value
                    // too large for Int throws and reverts to prevValue, while an empty field
                    // becomes "0".
                    val num = s.toString().toInt()
                    if (num < 0) progress.setText("0")
                    else if (num > book.pages) progress.setText(book.pages.toString())
                    else progress.setText(num.toString())
                } catch (e: NumberFormatException) {
                    if (s.toString().isEmpty()) progress.setText("0")
                    else progress.setText(prevValue)
                }
                updateBarProgress()
                dirty = true
                // setText moves the cursor, so it is put back at the end of the text.
                progress.setSelection(progress.text.length)
                progress.addTextChangedListener(this)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        onResumeCallback?.also {
            it()
            onResumeCallback = null
        }
    }

    /**
     * The Runnable runs after updateProgress finishes, whether the save succeeded or failed, and
     * it reads the page count back from the field.
     */
    fun updateCallback(): Runnable {
        return Runnable {
            val pagesRead = progress.text.toString().toInt()
            val act = activity
            // Skips the dialog if the fragment is detached or the activity is closing by the time
            // the response arrives.
            if (act == null || act.isFinishing) {
                return@Runnable
            }
            val main = act as Main

            // Share or skip; after sharing, the callback runs once the fragment resumes
            val click = { callback: () -> Unit ->
                DialogInterface.OnClickListener { _, which ->
                    shareDialogButtonClicked = true
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        shareText?.also {
                            recordToMixPanel("Share Book", it, "button", "share", "reading_progress", "thirdparty_sharing", main, userId)
                            share(main, it)
                        }
                        onResumeCallback = callback
                    } else {
                        callback()
                    }
                }
            }
            // Runs the follow-up only when the dialog closes without a button press, for example
            // on back or an outside touch.
            val dismiss = { callback: () -> Unit ->
                DialogInterface.OnDismissListener {
                    if (!shareDialogButtonClicked) {
                        callback()
                    }
                }
            }

            val builder = AlertDialog.Builder(main)
                .setMessage(R.string.book_detail_share_finished)
            // With 300 pages, a saved value of 120 just finishes the activity, while 300 (or more)
            // takes the read-list path.
            if (pagesRead < book.pages) {
                // Still reading: close after the dialog
                val listener = click { main.finish() }
                builder.setNegativeButton(R.string.book_detail_skip, listener)
                    .setPositiveButton(R.string.book_detail_share, listener)
                    .setOnDismissListener(dismiss { main.finish() })
                    .show()
            } else {
                // If all pages were read, add book to read list and launch a review
                loading.visibility = View.VISIBLE
                val listener = click { markReadAndExit(main) }
                builder.setNegativeButton(R.string.book_detail_skip, listener)
                    .setPositiveButton(R.string.book_detail_share, listener)
                    .setOnDismissListener(dismiss { markReadAndExit(main) })
                    .show()
            }
        }
    }

    /**
     * The add-to-list result is ignored, because both success and failure open BookReviewPopup
     * with the book and then finish, unless the activity is already finishing.
     */
    fun markReadAndExit(act: Main) {
        addToList(act, "read", "reading", book.id, object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                finishUp()
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                finishUp()
            }

            private fun finishUp() {
                if (!act.isFinishing) {
                    act.startActivity(Intent(act, BookReviewPopup::class.java)
                        .putExtra(ARG_BOOK, book))
                    act.finish()
                }
            }
        })
    }

    /**
     * Uses integer percent, truncated: 120 of 300 gives 40, and 299 of 300 gives 99. A book with 0
     * pages is shown as complete.
     */
    fun updateBarProgress() {
        val pages = progress.text.toString().toInt()
        if (book.pages > 0) {
            val percent = (pages * 100) / book.pages
            bar.progress = percent
            barPercent.text = "$percent %"
            finished.isSelected = pages == book.pages
        } else {
            bar.progress = 100
            barPercent.text = "100 %"
            finished.isSelected = true
        }
    }

    /**
     * Fetches the stored progress for userId and book.id; any failure shows 0 and removes the
     * overlay.
     */
    fun loadProgress() {
        val act = activity as Main
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.readingStatus(userId, book.id).enqueue(object : Callback<BookProgress?> {
                    override fun onResponse(call: Call<BookProgress?>, resp: Response<BookProgress?>) {
                        if (act.isFinishing) {
                            return
                        }
                        if (!resp.isSuccessful) {
                            // Non-2xx responses are routed to onFailure so that they share the
                            // same reset path.
                            onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            return
                        }
                        resp.body()?.also {
                            progress.setText(it.progress.toString())
                            // setText above fires the watcher, which sets dirty, so it is cleared
                            // here to keep a freshly loaded value from counting as an edit.
                            dirty = false
                            updateBarProgress()
                            loading.visibility = View.GONE
                        } ?: run {
                            onFailure(call, Exception("null body received"))
                        }
                    }

                    override fun onFailure(call: Call<BookProgress?>, t: Throwable) {
                        Log.d(act.app.TAG, t.toString())
                        progress.setText("0")
                        // Not an edit either, so closing does not save the 0 over the stored value.
                        dirty = false
                        updateBarProgress()
                        loading.visibility = View.GONE
                    }
                })
            }
        })
    }

    /**
     * Shows the overlay and sends BookProgress(newPages). The callback runs on both success and
     * failure, so the follow-up proceeds even when the save fails; on failure, dirty and the typed
     * text remain.
     */
    fun updateProgress(newPages: Int, callback: Runnable? = null) {
        loading.visibility = View.VISIBLE
        val act = activity as Main
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.updateReadingStatus(userId, book.id, BookProgress(newPages)).enqueue(object : Callback<Any?> {
                    override fun onResponse(call: Call<Any?>?, resp: Response<Any?>) {
                        if (act.isFinishing) {
                            return
                        }
                        if (!resp.isSuccessful) {
                            onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            return
                        }
                        // Writing the saved value fires the watcher and sets dirty, which is why
                        // dirty is reset after these steps.
                        progress.setText(newPages.toString())
                        updateBarProgress()
                        loading.visibility = View.GONE
                        dirty = false
                        Analytics(act).contentView("Action: Update Reading Progress", "action", book.id.toString())
                        callback?.run()
                    }

                    override fun onFailure(call: Call<Any?>?, t: Throwable) {
                        Log.d(act.app.TAG, t.toString())
                        loading.visibility = View.GONE
                        // Clears the Finished highlight, since the save did not go through.
                        finished.isSelected = false
                        callback?.run()
                    }
                })
            }
        })
    }

    /**
     * Saves only pending edits before exiting. The exit requires the host activity to be a
     * ReadingStatusPopup, and it does nothing if the fragment is detached.
     */
    fun onExit() {
        val exitAction = Runnable { activity?.let { (it as ReadingStatusPopup).exit() } }
        if (dirty) {
            updateProgress(progress.text.toString().toInt(), exitAction)
        } else {
            exitAction.run()
        }
    }

    companion object {
        /**
         * Also used as the extra key when passing the book to BookReviewPopup.
         */
        const val ARG_BOOK = "book"
        const val ARG_USER = "user"
    }
}

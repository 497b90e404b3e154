/*
 * Robolectric tests for the Suggest screen, where a signed-in reader picks up to three books from
 * the trending list or a search and submits them as votes. Each test starts from freshState with
 * Ben signed in, then calls open() to build the activity and wait for its list or the thanks. It
 * then drives search() and tap() and reads userPicks, which maps the slot keys "1" to "3" to book
 * ids or Suggest.NO_BOOK. search() waits on the screen's queries map, so a query counts as done
 * once its results are stored and shown.
 */
package com.qualanor.android.club

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonArray
import com.qualanor.android.AppTest
import com.qualanor.android.R
import com.qualanor.android.models.Book
import com.qualanor.android.useractivity.api
import com.qualanor.android.useractivity.app
import com.qualanor.android.useractivity.freshState
import com.qualanor.android.useractivity.textView
import com.qualanor.android.useractivity.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A tall screen, so that the three trending books are all laid out. */
@Config(qualifiers = "h1000dp")
class SuggestTest : AppTest() {

    /**
     * Set by open(), and every helper reads it, so open() must run first in each test.
     */
    lateinit var suggest: Suggest

    @Before
    fun fresh() {
        // Runs before each test, so the votes and picks made in these tests are Ben's.
        freshState()
        signIn("ben@readerapp.example", "secret2")
    }

    /** Starts Suggest by its intent, as the manifest allows, and waits for the trending list or the thanks. */
    fun open() {
        suggest = Robolectric.buildActivity(Suggest::class.java).setup().get()
        // Either sign ends the wait: rows in the list for a reader who has not voted, or the
        // thanks for one who has. The spinner must be gone in both cases.
        assertTrue(settle(10) { suggest.progress.visibility == View.GONE && (suggest.recycler.childCount > 0 || suggest.thanks.visibility == View.VISIBLE) })
    }

    fun search(q: String) {
        suggest.search.setQuery(q, false)
        // Passing false sets the text without submitting it. The wait ends when the query's
        // results are stored and the list holds exactly that many rows.
        assertTrue(settle(10) { suggest.queries.containsKey(q) && suggest.recycler.childCount == suggest.queries[q]!!.size })
    }

    /** Taps the list row of the book with this title. */
    fun tap(title: String) = textView(suggest.recycler, title).let { generateSequence(it as View) { v -> v.parent as? View }.first { v -> v.id == R.id.club_suggest_item } }.performClick()

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(d: AlertDialog) = d.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun readerPicksTrendingAndFoundBooksVotesOnceAndIsThankedLater() {
        open()
        // The list opens with the top-books header, then the three trending books. A row holds a
        // Book, or for a header, the string itself.
        assertEquals(listOf(app.getString(R.string.club_suggest_top_books), "The Salt Orchard", "Nine Winters", "Stone and Saffron"),
            suggest.adapter.items.map { (it.content as? Book)?.title ?: it.content })
        tap("Stone and Saffron")
        search("wren")
        tap("A Quiet Ledger")
        // Picks fill slots in tap order: Stone and Saffron (8) in slot 1, A Quiet Ledger (3) in
        // slot 2, and slot 3 left empty.
        assertEquals(listOf(8, 3, Suggest.NO_BOOK), listOf("1", "2", "3").map { suggest.userPicks[it] })

        suggest.submit.performClick()
        val confirm = dialog()
        assertEquals(app.getString(R.string.club_suggest_submit_warning), message(confirm))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(settle(10) { suggest.isFinishing })
        // The two votes now lead the trending books.
        assertEquals(listOf(8, 3, 1, 5), (api("bookclubs/trending") as JsonArray).map { it.asJsonObject["Book"].asJsonObject["id"].asInt })

        // Opened again, the screen shows the thanks and hides submit, because Ben has already
        // voted.
        open()
        assertEquals(View.VISIBLE, suggest.thanks.visibility)
        assertEquals(View.GONE, suggest.submit.visibility)
    }

    @Test
    fun picksStopAtThreeATapUnpicksAndNoPickIsRefused() {
        open()
        suggest.arrow.performClick()
        // Submitting with no pick shows the empty alert, which is dismissed before any picks are
        // made.
        suggest.submit.performClick()
        assertEquals(app.getString(R.string.club_suggest_alert_empty), message(dialog()))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        listOf("The Salt Orchard", "Nine Winters", "Stone and Saffron").forEach { tap(it) }
        search("wren")
        tap("A Quiet Ledger")
        // A fourth pick is refused with the pick-max text, and the picks stay at 1, 5 and 8.
        assertTrue(settle(3) { texts(suggest.window.decorView).contains(app.getString(R.string.club_suggest_pick_max)) })
        assertEquals(listOf(1, 5, 8), listOf("1", "2", "3").map { suggest.userPicks[it] })

        // Tapping a picked book frees its slot for the next one.
        suggest.search.setQuery("", false)
        // Clearing the query brings the trending list back, so Nine Winters can be tapped again.
        settle(1)
        tap("Nine Winters")
        search("wren")
        tap("A Quiet Ledger")
        // Unpicking Nine Winters frees slot 2, which A Quiet Ledger (3) then fills; slots 1 and 3
        // are unchanged.
        assertEquals(listOf(1, 3, 8), listOf("1", "2", "3").map { suggest.userPicks[it] })
    }

    @Test
    fun textChangedWhileASearchRunsIsSearchedWhenItAnswers() {
        open()
        suggest.search.setQuery("wren", false)
        // The search for "wren" is on its way when the reader changes the text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // The text changes to salt while the wren search is still out, and the test waits only for
        // salt's results.
        suggest.search.setQuery("salt", false)
        assertTrue(settle(10) { suggest.queries.containsKey("salt") })
        // The list shows salt's result and none of wren's, even though the wren search was sent
        // first.
        assertEquals(listOf("The Salt Orchard"), suggest.adapter.items.map { (it.content as? Book)?.title ?: it.content })
    }
}

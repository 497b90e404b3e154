/*
 * Drives the book page and its popups through Robolectric against StubServer. A signed-in reader
 * opens BookDetail by deep link, web link, cover tap or plain intent, then taps the shelf, heart,
 * review, progress, buy and share controls. Each change is checked on screen and also by reading
 * the server's stored data back through api and shelves. Because settle runs the main looper until
 * the HTTP callbacks land, and page picks the fragment of the pager's current item, every step
 * that starts a request must be followed by a settle before asserting. Some tests stop and restart
 * StubServer mid-test to check offline behaviour.
 */
package com.qualanor.android.book

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BookReviewPopup
import com.qualanor.android.common.CuratedListPopup
import com.qualanor.android.common.RatingEditView
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.common.WebViewPopup
import com.qualanor.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

class BookPageTest : AppTest() {

    /**
     * Read on each access, so it is always the application Robolectric built for the current test.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun freshProcess() {
        // Main.created is process-wide and survives between tests in one JVM; resetting it gives
        // each test the value of a fresh start.
        Main.created = false
    }


    /** Reads the stand-in server's answer to a GET of the app's API. */
    fun api(path: String) = (URL(StubServer.base() + "v1/" + path).openConnection() as HttpURLConnection).run {
        // Sends StubServer.API_KEY, as the app's own requests do; the body is parsed as JSON of
        // any shape, so callers cast to JsonArray or take asJsonObject.
        setRequestProperty("x-api-key", StubServer.API_KEY)
        JsonParser.parseReader(inputStream.reader())
    }

    /** The book ids on each of the reader's shelves, by shelf type. */
    fun shelves(userId: Int): Map<String, List<Int>> = (api("users/$userId/userbooklists") as JsonArray)
        .map { it.asJsonObject }
        .groupBy({ it["type"].asString }, { l -> l["books"].asJsonArray.map { it.asJsonObject["id"].asInt } })
        .mapValues { it.value.flatten() }

    fun openBook(intent: Intent): BookDetail {
        val act = Robolectric.buildActivity(BookDetail::class.java, intent).setup().get()
        // The book and the reviews adapter are filled by separate answers; waiting for both lets
        // the caller assert on either at once.
        settle { page(act).book != null && page(act).comments.adapter != null }
        return act
    }

    /**
     * The pager can also hold fragments for neighbouring books, so this picks the one whose bookId
     * equals the id at the current pager index in bookList; first throws if that page is not built
     * yet.
     */
    fun page(act: BookDetail): BookDetailFragment = act.supportFragmentManager.fragments
        .filterIsInstance<BookDetailFragment>().first { it.bookId == act.bookList[act.pager.currentItem] }

    fun deepLink(link: String): Intent {
        // DeepLink only routes the link; the intent it starts is taken from the application's
        // queue of started activities and is not run.
        Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bookLinkShowsTheBookPage() {
        signIn("ada@readerapp.example", "secret1")
        // In the seeded data Ada has book 2 on her read shelf and favourited, so both the shelf
        // label and the heart show as selected.
        val act = openBook(deepLink("qualanor://book/2"))
        val page = page(act)

        assertEquals("Lanterns over Veln", page.title.text.toString())
        assertEquals("Mara Ellison", page.author.text.toString())
        assertEquals(app.getString(R.string.book_list_read), page.list.text.toString())
        assertTrue(page.list.isSelected && act.toolbar.favorite.isSelected)
        assertEquals("2 " + app.getString(R.string.book_detail_readers), page.readersView.text.toString())
        assertEquals(1, page.comments.adapter!!.itemCount)
        // The badges come from two chained requests of their own, after the book.
        settle { page.badgesPager.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, page.badgesPager.visibility)

        page.more.performClick()
        assertEquals(app.getString(R.string.book_read_less), page.more.text.toString())
        // Read more lifts the line limit to Int.MAX_VALUE; a second tap folds the body back to
        // three lines.
        assertEquals(Int.MAX_VALUE, page.body.maxLines)
        page.more.performClick()
        assertEquals(3, page.body.maxLines)

        settle { page.comments.childCount > 0 }
        // Tapping a review starts an activity whose intent carries the reviewer's email, here
        // ben's.
        page.comments.getChildAt(0).performClick()
        assertEquals("ben@readerapp.example", shadowOf(app).nextStartedActivity.getStringExtra("email"))
    }

    @Test
    fun webLinkAndCoverOpenTheBookAndPagesSwipe() {
        // The web link is only checked for where it leads: BookDetail, with id 3 taken from the
        // path.
        val web = deepLink("https://www.readerapp.example/book/3")
        assertEquals(BookDetail::class.java.name, web.component!!.className)
        assertEquals(3, web.getIntExtra(BookDetail.EXTRA_ID, 0))

        signIn("ada@readerapp.example", "secret1")
        val list = Robolectric.buildActivity(CuratedListPopup::class.java,
            Intent().putExtra(CuratedListPopup.EXTRA_LIST_ID, 1)).setup().get()
        // Curated list 1 holds three books; waiting for three laid-out children as well as
        // itemCount 3 ensures a row exists to click.
        settle { find<RecyclerView>(list.window.decorView).any { (it.adapter?.itemCount ?: 0) == 3 && it.childCount == 3 } }
        // Tapping the second cover opens its book along with the whole list, so the pager holds
        // ids 1, 2 and 7 and starts on index 1, book 2.
        find<RecyclerView>(list.window.decorView).first { it.childCount == 3 }.getChildAt(1).performClick()
        val act = openBook(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(1, 2, 7), act.bookList)
        assertEquals("Lanterns over Veln", page(act).title.text.toString())

        // Moving to index 2 builds the page for id 7, and page(act) now returns that new fragment.
        act.pager.currentItem = 2
        settle { page(act).book != null }
        assertEquals("The Murmur Archive", page(act).title.text.toString())
    }

    /** Opens the shelf dialog of the page on screen and picks row (or the remove button when row < 0). */
    fun chooseShelf(act: BookDetail, row: Int) {
        page(act).list.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Removal is the dialog's negative button; a row is clicked through the list view with the
        // adapter's own view for that row, as a real tap would be.
        if (row < 0) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        else dialog.listView.performItemClick(dialog.listView.adapter.getView(row, null, dialog.listView), row, row.toLong())
    }

    @Test
    fun shelfButtonPutsTheBookOnAShelf() {
        signIn("ada@readerapp.example", "secret1")
        val act = openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 5))
        assertEquals(app.getString(R.string.book_detail_list), page(act).list.text.toString())

        // Row 1 is the TBR shelf; book 5 starts on no shelf, so the label changes from the plain
        // list text to TBR and the server's TBR shelf gains 5.
        chooseShelf(act, 1)
        settle { page(act).list.text == app.getString(R.string.book_list_tbr) }
        assertEquals(app.getString(R.string.book_list_tbr), page(act).list.text.toString())
        assertTrue(5 in shelves(1)["TBR"]!!)
    }

    @Test
    fun shelfMovesTakeTheBookOffItsOldShelfAndOpenTheNextStep() {
        signIn("ada@readerapp.example", "secret1")
        val act = openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 4))

        // Book 4 starts on TBR; row 2 moves it to reading, takes it off TBR and opens the reading
        // status popup.
        chooseShelf(act, 2)
        settle { page(act).list.text == app.getString(R.string.book_list_reading) }
        assertEquals(ReadingStatusPopup::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(4 in shelves(1)["TBR"]!!)

        // Row 0 then moves it to read, off reading, and opens the review popup.
        chooseShelf(act, 0)
        settle { page(act).list.text == app.getString(R.string.book_list_read) }
        assertEquals(BookReviewPopup::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(4 in shelves(1)["reading"]!!)

        // Removing takes the book off every shelf and restores the plain label.
        chooseShelf(act, -1)
        settle { page(act).list.text == app.getString(R.string.book_detail_list) }
        assertTrue(shelves(1).values.none { 4 in it })
    }

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
    fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // A done() that holds at once makes settle run exactly one 100 ms looper step, which is
        // enough for the queued tap to reach its listener.
        settle(1) { true }
    }

    @Test
    fun heartFavouritesTheBookOnScreen() {
        signIn("ada@readerapp.example", "secret1")
        val act = openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 2)
            .putIntegerArrayListExtra(BookDetail.EXTRA_LIST, arrayListOf(2, 1)))
        // Book 2 is favourited and book 1 is not, so the heart follows the page on screen:
        // selected at index 0, cleared after moving to index 1.
        assertTrue(act.toolbar.favorite.isSelected)
        act.pager.currentItem = 1
        settle { page(act).book != null }
        assertFalse(act.toolbar.favorite.isSelected)

        act.toolbar.favorite.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        settle { act.toolbar.favorite.isSelected }
        // Favouriting book 1 adds it after 2 on the recommended shelf.
        assertEquals(listOf(2, 1), shelves(1)["recommended"])
        // Moving away and back checks that the heart shows the stored state again for book 1.
        act.pager.currentItem = 0
        act.pager.currentItem = 1
        assertTrue(act.toolbar.favorite.isSelected)

        act.toolbar.favorite.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        settle { !act.toolbar.favorite.isSelected }
        // The extra second gives the removal time to reach the server before the shelf is read.
        settle(1)
        assertEquals(listOf(2), shelves(1)["recommended"])
    }

    fun openReview(bookId: Int): BookReviewFragment {
        val book = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, bookId)))
        book.review.performClick()
        // The tap only queues the popup's intent, so the test builds that activity itself.
        val popup = Robolectric.buildActivity(BookReviewPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val f = popup.supportFragmentManager.fragments.filterIsInstance<BookReviewFragment>().first()
        settle { f.loading.visibility == View.GONE }
        return f
    }

    @Test
    fun reviewIsStoredAndShowsOnTheBookPage() {
        signIn("ada@readerapp.example", "secret1")
        val f = openReview(4)
        // One tap on plus from no rating gives 0.5 stars, and the stored star_rating below
        // confirms it.
        f.rate.findViewById<View>(R.id.plus_rating).performClick()
        f.review.setText("A quiet joy")
        f.submit.performClick()
        settle { f.requireActivity().isFinishing }

        assertTrue(f.requireActivity().isFinishing)
        assertTrue(4 in shelves(1)["read"]!!)
        val page = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 4)))
        // single fails unless exactly one review is shown for book 4: Ada's new one.
        val review = (page.comments.adapter as ReviewAdapter).items.single()
        assertEquals("A quiet joy", review.getReview())
        assertEquals(0.5, review.getStar_rating()!!, 0.0)
        settle { page.comments.childCount > 0 }
        page.comments.getChildAt(0).performClick()
        assertEquals(BookReviewPopup::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // Built in code, with no labels, the rating view lays its stars out in a column and keeps a
    // star's gap to the minus above them and the plus below them.
    @Test
    fun aRatingViewBuiltInCodeRatesWithItsSignsApartFromTheStars() {
        val act = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // starSize 40 is also the pixel gap asserted below: minus bottom + 40 = stars top, and
        // stars bottom + 40 = plus top.
        val rate = RatingEditView(act).apply { starSize = 40 }
        act.setContentView(rate)
        // One second of looper time lets the view measure and lay out before its positions are
        // read.
        settle(1)
        rate.findViewById<View>(R.id.plus_rating).performClick()
        assertEquals(0.5, rate.starRating, 0.0)
        assertEquals(rate.minusContainer.bottom + 40, rate.starContainer.top)
        assertEquals(rate.starContainer.bottom + 40, rate.plusContainer.top)
    }

    @Test
    fun previousReviewAndEndorsementsLoad() {
        signIn("ben@readerapp.example", "secret2")
        val f = openReview(2)
        assertEquals("The lamplighter stayed with me for weeks.", f.review.text.toString())
        // Ben's stored review of book 2 fills the form, with its 4.5 stars and endorsement id 1
        // listed as already given.
        assertEquals(4.5, f.rate.starRating, 0.0)
        assertEquals(listOf(1), f.previousEndorsements)
    }

    @Test
    fun submitNeedsARatingABadgeOrTextAndRatingStepsByHalves() {
        signIn("ada@readerapp.example", "secret1")
        val f = openReview(4)
        val minus = f.rate.findViewById<View>(R.id.minus_rating)
        val plus = f.rate.findViewById<View>(R.id.plus_rating)

        // With no rating, badge or text, submit does nothing: the popup stays open and the button
        // stays unselected.
        f.submit.performClick()
        settle(1)
        assertFalse(f.requireActivity().isFinishing)
        assertFalse(f.submit.isSelected)

        minus.performClick()
        // minus at 0 keeps 0, so the rating never drops below zero.
        assertEquals(0.0, f.rate.starRating, 0.0)
        plus.performClick()
        assertTrue(f.submit.isSelected)
        assertEquals(0.5, f.rate.starRating, 0.0)
        (f.rate.starContainer.getChildAt(4)).performClick()
        // After the fifth star is tapped, plus gives 5.0 and minus gives 4.5, so the rating moves
        // in steps of a half up to the top.
        plus.performClick()
        assertEquals(5.0, f.rate.starRating, 0.0)
        minus.performClick()
        assertEquals(4.5, f.rate.starRating, 0.0)
        // Setting the rating in code also updates submit, so its selection follows the form's
        // state and not only taps.
        f.rate.starRating = 0.0
        assertFalse(f.submit.isSelected)

        f.review.setText("x")
        assertTrue(f.submit.isSelected)
        f.review.setText("")

        // The first filled RecyclerView inside the badge pager; tapping its second child gives the
        // endorsement that is read back with badge id 2.
        val badges = find<RecyclerView>(f.pager).first { it.childCount > 0 }
        badges.getChildAt(1).performClick()
        f.submit.performClick()
        settle { f.requireActivity().isFinishing }
        assertEquals(listOf(2), (api("users/1/bookendorsements/4") as JsonArray).map { it.asJsonObject["BookBadge"].asJsonObject["id"].asInt })
    }

    @Test
    fun withTheServerDownTheReviewCanStillBeWrittenAndSentLater() {
        signIn("ada@readerapp.example", "secret1")
        page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 4))).review.performClick()
        // The server stops after the tap has queued the review intent but before the popup loads,
        // so every request of the popup fails.
        StubServer.stop()
        val popup = Robolectric.buildActivity(BookReviewPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val f = popup.supportFragmentManager.fragments.filterIsInstance<BookReviewFragment>().first()
        assertTrue(settle { f.loading.visibility == View.GONE })
        // With the load failed, the badge pager stays hidden while the text form can still be
        // used.
        assertEquals(View.GONE, f.pager.visibility)

        f.review.setText("A quiet joy")
        f.submit.performClick()
        assertTrue(settle { f.loading.visibility == View.GONE })
        // A failed submit keeps the popup open with the typed text, so the same button can send it
        // later.
        assertFalse(popup.isFinishing)

        // Restarting on the same PORT lets the unchanged app reach the server again for the second
        // submit.
        StubServer.start(PORT)
        f.submit.performClick()
        assertTrue(settle { popup.isFinishing })
        assertTrue(4 in shelves(1)["read"]!!)
    }

    @Test
    fun aRefusedReviewKeepsTheFormOpen() {
        signIn("ada@readerapp.example", "secret1")
        // A book the server no longer holds refuses the review.
        val book = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 4))).book!!.apply { id = 99 }
        // The altered book is passed as a Parcelable extra, so the popup submits its review for id
        // 99.
        val popup = Robolectric.buildActivity(BookReviewPopup::class.java,
            Intent(app, BookReviewPopup::class.java).putExtra(BookReviewPopup.EXTRA_BOOK, book as Parcelable)).setup().get()
        val f = popup.supportFragmentManager.fragments.filterIsInstance<BookReviewFragment>().first()
        assertTrue(settle { f.loading.visibility == View.GONE })
        f.rate.findViewById<View>(R.id.plus_rating).performClick()
        f.submit.performClick()
        assertTrue(settle { f.loading.visibility == View.GONE })
        settle(1)
        // A refused answer leaves the popup open, just as a network failure does.
        assertFalse(popup.isFinishing)
    }

    @Test
    fun aReviewWithABackslashShowsOnTheBookPage() {
        signIn("ada@readerapp.example", "secret1")
        val f = openReview(4)
        // The raw string keeps the backslashes, which must survive the trip to the server and back
        // onto the page.
        f.review.setText("""Kept on C:\users\ada""")
        f.submit.performClick()
        settle { f.requireActivity().isFinishing }
        val page = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 4)))
        assertTrue(settle { page.comments.childCount > 0 })
        assertTrue(page.comments.getChildAt(0).findViewById<TextView>(R.id.comment).text.startsWith("Kept on C:"))
    }

    fun openProgress(bookId: Int, user: Int = 0): BookReadingStatusFragment {
        val book = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, bookId))).book
        // user 0 opens the signed-in reader's own progress; any other id opens that reader's
        // progress read-only, as a later test checks.
        val popup = Robolectric.buildActivity(ReadingStatusPopup::class.java, Intent(app, ReadingStatusPopup::class.java)
            .putExtra(ReadingStatusPopup.EXTRA_BOOK, book).putExtra(ReadingStatusPopup.EXTRA_USER, user)).setup().get()
        val f = popup.statusFragment
        settle { f.loading.visibility == View.GONE }
        return f
    }

    @Test
    fun progressIsStoredAndShared() {
        signIn("ada@readerapp.example", "secret1")
        val f = openProgress(1)
        f.progress.setText("160")
        // 160 pages shows as 50 %, so book 1 has 320 pages, the same limit the input is clamped
        // to.
        assertEquals("50 %", f.barPercent.text.toString())
        f.update.performClick()
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        // The update is stored before the share dialog appears, so the server already holds 160
        // here.
        assertEquals(160, api("users/1/readingprogress/1").asJsonObject["progress"].asInt)

        answer(DialogInterface.BUTTON_POSITIVE)
        // Accepting the dialog starts a chooser whose wrapped intent carries the share text.
        val chooser = shadowOf(app).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Check out this book on QualaNor: https://readerapp.example/link/"))
    }

    @Test
    fun progressInputIsClampedAndFinishingLeadsToTheReview() {
        signIn("ada@readerapp.example", "secret1")
        val f = openProgress(1)
        // Each typed value is rewritten in place: 999 becomes the page count 320, a negative
        // becomes 0, text that is not a number reverts to the last kept value, and empty becomes
        // 0.
        val cases = listOf("999" to "320", "-5" to "0", "12" to "12", "abc" to "12", "" to "0")
        for ((typed, kept) in cases) {
            f.progress.setText(typed)
            assertEquals(kept, f.progress.text.toString())
        }

        // Finished sets all 320 pages; declining the follow-up dialog still leads on to the review
        // and moves the book from reading to read.
        f.finished.performClick()
        settle { ShadowDialog.getLatestDialog() is AlertDialog }
        answer(DialogInterface.BUTTON_NEGATIVE)
        settle { f.requireActivity().isFinishing }
        assertEquals(BookReviewPopup::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(320, api("users/1/readingprogress/1").asJsonObject["progress"].asInt)
        assertTrue(1 in shelves(1)["read"]!! && 1 !in shelves(1)["reading"]!!)
    }

    @Test
    fun closingSavesUnsavedProgressAndAnotherReadersIsReadOnly() {
        signIn("ada@readerapp.example", "secret1")
        val f = openProgress(1)
        f.progress.setText("100")
        (f.requireActivity() as ReadingStatusPopup).toolbar.close.performClick()
        // Closing with progress not yet sent stores it, here 100.
        settle { f.requireActivity().isFinishing }
        assertEquals(100, api("users/1/readingprogress/1").asJsonObject["progress"].asInt)

        // Reader 2's progress on book 5 opens with no update or finished buttons and a field that
        // takes no input.
        val ben = openProgress(5, 2)
        assertEquals(View.GONE, ben.update.visibility)
        assertEquals(View.GONE, ben.finished.visibility)
        assertEquals(InputType.TYPE_NULL, ben.progress.inputType)
    }

    @Test
    fun progressThatFailedToLoadIsNotSavedOnClose() {
        signIn("ada@readerapp.example", "secret1")
        val book = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 1))).book
        // The server is down while this popup loads, so its progress fails to load.
        StubServer.stop()
        val failed = Robolectric.buildActivity(ReadingStatusPopup::class.java, Intent(app, ReadingStatusPopup::class.java)
            .putExtra(ReadingStatusPopup.EXTRA_BOOK, book)).setup().get()
        assertTrue(settle { failed.statusFragment.loading.visibility == View.GONE })
        StubServer.start(PORT)

        // Meanwhile the reader's progress is stored from another screen.
        val other = openProgress(1)
        other.progress.setText("100")
        (other.requireActivity() as ReadingStatusPopup).toolbar.close.performClick()
        settle { other.requireActivity().isFinishing }

        // Closing the popup whose load failed must not send its empty value, so the 100 stored
        // meanwhile stays.
        failed.toolbar.close.performClick()
        settle { failed.isFinishing }
        settle(1)
        assertEquals(100, api("users/1/readingprogress/1").asJsonObject["progress"].asInt)
    }

    @Test
    fun buyOpensTheStorePage() {
        signIn("ada@readerapp.example", "secret1")
        val page = page(openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 1)))
        page.buy.performClick()
        // The buy tap queues a WebViewPopup whose url extra reaches the fragment's WebView.
        val popup = Robolectric.buildActivity(WebViewPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = popup.supportFragmentManager.fragments.filterIsInstance<BookDetailWebViewFragment>().single().webview
        assertEquals("https://shop.readerapp.example/1", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun shareSendsTheBooksLink() {
        signIn("ada@readerapp.example", "secret1")
        val act = openBook(Intent(app, BookDetail::class.java).putExtra(BookDetail.EXTRA_ID, 2))
        // Counts OkHttp's pool cleanup threads by name; a client with a pool of its own would add
        // one more.
        fun pools() = Thread.getAllStackTraces().keys.count { it.name == "OkHttp ConnectionPool" }
        val before = pools()
        act.toolbar.share.performClick()
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Check out this book on QualaNor: https://readerapp.example/link/"))

        // Each share is recorded for analytics over the app's one connection pool.
        repeat(2) { act.toolbar.share.performClick() }
        // Three shares in all, so the server records three analytics events.
        settle { StubServer.mixpanel().size == 3 }
        settle(1)
        // No new pool thread appeared, so all three analytics calls went through the existing
        // client.
        assertEquals(before, pools())
    }

    /**
     * Depth-first list of v and all its descendants, each parent before its children.
     */
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Keeps only the views of type T; reified lets the type check run at the call site.
     */
    inline fun <reified T : View> find(v: View): List<T> = views(v).filterIsInstance<T>()
}

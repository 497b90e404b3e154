/*
 * Covers the club features around Home and a book's page: the live club card's count of readers
 * online, the ReadersPopup it opens, the Firestore listener that tracks who is online, sharing a
 * club, and starting a club from BookDetail. Online state is written straight into the Firestore
 * Users collection by user id. The app's handling of it is then read back from the card's badge
 * and the popup's rows. Some tests also write the "users_online" preference directly, to set up or
 * to disturb that state. Server-side results are checked through this package's server and members
 * helpers, and StubServer.stop makes later calls fail.
 */
package com.qualanor.android.home

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.JsonParser
import com.qualanor.android.AppTest
import com.qualanor.android.QualaNorFS
import com.qualanor.android.R
import com.qualanor.android.saveToPrefs
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.CreateDiscussionButton
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.common.ReadersPopup
import com.qualanor.android.listing.HomeAdapter
import com.qualanor.android.listing.UserVH
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Readers of a club (J14), sharing a club (J15) and starting one for a book (J16). */
class ClubTest : AppTest() {

    @Test
    fun theLiveCardListsTheClubsReadersOnlineFirst() {
        // Marks user 3 online before Home opens, so the live club's card (id 1) has exactly one
        // online reader to count.
        FirebaseFirestore.getInstance().collection("Users").document("3").set(hashMapOf("isOnline" to true))
        val (listing, recycler) = openHome()
        val card = card(recycler, 1)
        // The count arrives through a Firestore listener, so the test waits for it instead of
        // reading it at once.
        settle { card.text_membercount.text == "1" }
        assertEquals("1", card.text_membercount.text)

        // Another club's card or chat writes the same key later; the tap shows this club's readers.
        saveToPrefs(listing, "users_online", mapOf<String, Boolean>())
        // The popup is then built from the intent the tap queued, so it receives exactly the
        // extras the card sent.
        laterTap(card.layout_members)
        val readers = Robolectric.buildActivity(ReadersPopup::class.java, shadowOf(listing).nextStartedActivity).setup().get()
        val list = readers.findViewById<RecyclerView>(R.id.recycler)
        val adapter = list.adapter!!
        // Each position is bound by hand into a fresh holder rather than through layout, so every
        // row is checked even if it would be off-screen; view type 0 is used for all of them.
        val rows = (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) } as UserVH }
        // substringBefore(" ") keeps only the first word of each shown name.
        assertEquals(listOf("Chloe", "Ben"), rows.map { it.text.text.toString().substringBefore(" ") })
        // Only the first row shows the online marker, which matches the online-first order.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.text_memberonline.visibility })
        // A row that showed an online reader, reused for an offline one.
        adapter.bindViewHolder(rows[0], 1)
        assertEquals(View.GONE, rows[0].text_memberonline.visibility)
    }

    @Test
    fun anOnlineReaderWithoutAFirstNameShowsTheUsernameOnceWhenTheListIsShownAgain() {
        signIn()
        // The preference maps a user's JSON to an online flag; this user has no first_name, so the
        // row has to fall back to the username.
        saveToPrefs(RuntimeEnvironment.getApplication(), "users_online", mapOf("""{"id": 7, "username": "quietreader", "last_name": "Low"}""" to true))
        val readers = Robolectric.buildActivity(ReadersPopup::class.java).setup().get()
        val fragments = readers.supportFragmentManager
        val list = fragments.fragments.single()
        // Detaching and then re-attaching the list fragment destroys and rebuilds its view, as
        // showing the list again does.
        fragments.beginTransaction().detach(list).commitNow()
        fragments.beginTransaction().attach(list).commitNow()
        settle(1)

        val recycler = readers.findViewById<RecyclerView>(R.id.recycler)
        // A count of 1 after the rebuild shows the reader was not added a second time.
        assertEquals(1, recycler.adapter!!.itemCount)
        assertEquals("quietreader", (recycler.findViewHolderForAdapterPosition(0) as UserVH).text.text.toString())
    }

    @Test
    fun aReaderWhoLeftAsTheLastOneOnlineIsNoLongerCounted() {
        val users = FirebaseFirestore.getInstance().collection("Users")
        users.document("3").set(hashMapOf("isOnline" to true))
        val (_, recycler) = openHome()
        val card = card(recycler, 1)
        settle { card.text_membercount.text == "1" }

        // Ada's app goes to the background, Chloe leaves as the last one online, Ada comes back and Ben comes online.
        for ((id, online) in listOf(1 to false, 3 to false, 1 to true, 2 to true)) {
            // Each write is followed by a settle, so the listener sees every step separately
            // rather than only the final state.
            users.document("$id").set(hashMapOf("isOnline" to online))
            settle(1)
            // With nobody online the badge goes.
            if (id == 3) assertEquals(View.GONE, card.text_membercount.visibility)
        }
        // After the sequence only user 2 is online, so the badge is back with 1 and no longer
        // counts user 3.
        assertEquals(View.VISIBLE, card.text_membercount.visibility)
        assertEquals("1", card.text_membercount.text)
    }

    @Test
    fun listeningAgainForReadersOnlineReplacesTheEarlierListener() {
        // One new QualaNorFS registers the online listener twice. A single Firestore change must
        // then give one callback in total, so the second registration replaced the first instead
        // of adding to it.
        val firestore = QualaNorFS()
        var calls = 0
        repeat(2) { firestore.listenToOnlineUsers { calls++ } }
        settle(1)
        FirebaseFirestore.getInstance().collection("Users").document("3").set(hashMapOf("isOnline" to true))
        settle(1)
        assertEquals(1, calls)
    }

    @Test
    fun readersWithNobodyToShowOfferToShareTheApp() {
        signIn()
        val readers = Robolectric.buildActivity(ReadersPopup::class.java).setup().get()
        // With no saved online readers, the popup shows the no-results text.
        assertTrue(texts(readers.window.decorView).contains(readers.getString(R.string.error_no_results)))

        readers.findViewById<View>(R.id.action).performClick()
        // The popup's action button starts a chooser, which is the share sheet.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(readers).nextStartedActivity.action)
    }

    @Test
    fun sharingALiveClubOpensOneShareSheetWithItsLink() {
        val (listing, recycler) = openHome()
        // Drains the intents Home started while loading, so the checks below see only what the
        // share tap starts.
        while (shadowOf(listing).nextStartedActivity != null) Unit

        card(recycler, 1).share_icon.performClick()
        settle(1)
        // Collects every intent started after the tap; exactly one means the tap opened a single
        // share sheet.
        val sheets = generateSequence { shadowOf(listing).nextStartedActivity }.toList()
        assertEquals(1, sheets.size)
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT holds
        // the message with the link.
        val text = sheets[0].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("Check out the The Salt Orchard book club on QualaNor: http"))

        // The same card reused for a live club that has no book names no other club's book.
        val live = (recycler.adapter as HomeAdapter).items.first { (it.content as? Discussion)?.id == 1 }.data as DiscussionList
        card(recycler, 1).apply { bind(Discussion(9, "Open shelf", false, true, null, null, 0), live) }.share_icon.performClick()
        settle(1)
        val reused = shadowOf(listing).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertFalse(reused.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Salt Orchard"))
    }

    /**
     * Signs in, opens BookDetail for the given book id, and waits until the create-club button has
     * its book, which the tests need before they click.
     */
    private fun bookPage(id: Int): Pair<BookDetail, CreateDiscussionButton> {
        signIn()
        val detail = Robolectric.buildActivity(BookDetail::class.java, Intent().putExtra(BookDetail.EXTRA_ID, id)).setup().get()
        val button = detail.findViewById<CreateDiscussionButton>(R.id.button_createbc)
        settle { button.book != null }
        return detail to button
    }

    @Test
    fun startingABookClubOpensItsChat() {
        val (detail, button) = bookPage(3)
        assertEquals(detail.getString(R.string.book_detail_createbc), button.text)

        button.performClick()
        // peekNextStartedActivity looks at the intent without removing it, so the
        // nextStartedActivity call that follows still receives it.
        settle { shadowOf(detail).peekNextStartedActivity() != null }
        val chat = shadowOf(detail).nextStartedActivity
        assertEquals(ChatViewPopUp::class.java.name, chat.component!!.className)
        val club = chat.getParcelableExtra<Discussion>(ChatViewPopUp.EXTRA_DISCUSSION)!!.id
        // The server, asked as user 2 about book 3, answers with that book's club id, and it must
        // be the same club the chat was opened with.
        val clubOfBook = JsonParser.parseString(server("POST", "discussions/book/3/user/2")).asJsonObject["discussion_id"].asInt
        assertEquals(clubOfBook, club)
        // The signed-in user 1 has become a member of the new club.
        assertTrue(members(club).contains(1))
        // After the start, the button offers to join and stays enabled.
        assertEquals(detail.getString(R.string.book_detail_joinbc), button.text)
        assertTrue(button.isEnabled)
    }

    @Test
    fun aFailedStartShowsTheErrorSnack() {
        val (detail, button) = bookPage(3)
        // The server stops only after the page has loaded, so only the start call fails.
        StubServer.stop()

        button.performClick()
        settle { snackShown(detail, R.string.user_detail_follow_error) }
        assertTrue(snackShown(detail, R.string.user_detail_follow_error))
        // The failure leaves the button's label and enabled state as they were before the tap.
        assertEquals(detail.getString(R.string.book_detail_createbc), button.text)
        assertTrue(button.isEnabled)
    }
}

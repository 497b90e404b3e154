/*
 * Robolectric tests for the club chat. Each screen test seeds a Chats document and its thread in
 * Firestore, opens Home as a signed-in reader, taps club 1's card through the spoiler dialog and
 * builds ChatViewPopUp from the intent that tap starts. Tests that check the screen's rows seed
 * with seedChat before openClubChat, then use send to post through the screen's own input. Other
 * tests skip the screen and call QualaNorFS's thread, post, delete and presence methods directly,
 * comparing what their callbacks report. StubServer.pushes() holds the push requests that sends
 * produce.
 */
package com.qualanor.android.chat

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.qualanor.android.AppTest
import com.qualanor.android.QualaNorFS
import com.qualanor.android.R
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.home.card
import com.qualanor.android.home.laterTap
import com.qualanor.android.home.openHome
import com.qualanor.android.home.texts
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.ChatMessage
import com.qualanor.android.models.ChatUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import tz.co.hosannahighertech.messagekit.messages.MessageInput
import java.util.Calendar
import java.util.Date

class ChatTest : AppTest() {

    private val db get() = FirebaseFirestore.getInstance()

    /**
     * Sets the hour to noon before going back, so subtracting up to twelve hours of seconds stays
     * on the same calendar day. For example, daysAgo(0, 30) is today at 12:mm:ss less 30 s, which
     * is still under Today. The minutes and seconds keep the current clock's values.
     */
    private fun daysAgo(days: Int, seconds: Int = 0): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); add(Calendar.DATE, -days); add(Calendar.SECOND, -seconds)
    }.time

    /** Club 1's chat as another reader's app leaves it: the chat document and their messages (text to date). */
    private fun seedChat(vararg messages: Pair<String, Date>, sender: Triple<String, String, String> = Triple("2", "Ben Okafor", "")): String {
        // Every seeded chat names book 1 and discussion 1, the club these tests open from card 1
        // on Home.
        val chat = db.collection("Chats").add(hashMapOf("book_id" to 1, "discussion_id" to 1)).result!!.id
        for ((text, date) in messages) {
            // Each message becomes a thread document whose sender id, name and photo come from the
            // Triple's first, second and third parts. With no messages, only the chat document
            // exists.
            db.collection("Chats").document(chat).collection("thread").add(hashMapOf(
                "content" to text, "created" to date, "senderID" to sender.first, "senderPhoto" to sender.third, "username" to sender.second))
        }
        // The generated chat id lets a test read the thread back through thread().
        return chat
    }

    /**
     * Reads the thread subcollection once. Tests with more than one document look up by content
     * rather than by position.
     */
    private fun thread(chat: String) = db.collection("Chats").document(chat).collection("thread").get().result!!.documents

    /**
     * Null when no dialog has been shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
    private fun answer(button: Int) {
        latestDialog()!!.getButton(button).performClick()
        // Without idling, the dialog's listener and whatever it starts would not have run by the
        // time the caller checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps club 1's live card on Home; answers the spoiler dialog with button when one shows. */
    private fun tapClub(listing: Listing, recycler: RecyclerView, button: Int = DialogInterface.BUTTON_POSITIVE): Intent? {
        // Counting shown dialogs before the tap tells a spoiler dialog raised by this tap from
        // earlier ones, so a reader already past the spoiler goes straight through.
        val shown = ShadowDialog.getShownDialogs().size
        laterTap(card(recycler, 1).itemView)
        if (ShadowDialog.getShownDialogs().size > shown) answer(button)
        // Null when nothing was started, as when the dialog is answered with BUTTON_NEGATIVE.
        return shadowOf(listing).nextStartedActivity
    }

    private fun messages(chat: ChatViewPopUp) = chat.findViewById<RecyclerView>(R.id.chat_messageList)

    /** Opens club 1's chat from Home as a reader (Ada unless told) does, and waits for its first messages (at least n rows). */
    private fun openClubChat(rows: Int = 1, email: String = "ada@readerapp.example", password: String = "secret1"): ChatViewPopUp {
        val (listing, recycler) = openHome(email, password)
        // setup() takes the chat activity through create, start and resume, using the intent that
        // the card tap started.
        val chat = Robolectric.buildActivity(ChatViewPopUp::class.java, tapClub(listing, recycler)).setup().get()
        // A list with no adapter yet counts as zero rows, so rows = 0 returns at once for a club
        // with no chat document.
        settle { (messages(chat).adapter?.itemCount ?: 0) >= rows }
        settle(1)
        return chat
    }

    /**
     * Fills the MessageInput's first child, its text field, and clicks its second, the send
     * button. It then waits until the text shows in the list, so callers can read the list or the
     * thread afterwards.
     */
    private fun send(chat: ChatViewPopUp, text: String) {
        val input = chat.findViewById<MessageInput>(R.id.chat_input)
        (input.getChildAt(0) as EditText).setText(text)
        (input.getChildAt(1) as Button).performClick()
        settle { texts(messages(chat)).contains(text) }
    }

    @Test
    fun openingAClubShowsOthersMessagesWithPhotoAndNameUnderDateHeadersAndOwnWithTheTimeAlone() {
        // The messages are seeded as Ada's, so Ben, who opens the chat, sees them as another
        // reader's.
        val ada = Triple("1", "Ada Reyes", StubServer.base() + "img/photo/b5651d.png")
        // Each date is taken once, so the expected times are those seeded even when a minute turns between.
        val (today, yesterday, older) = listOf(daysAgo(0), daysAgo(1), daysAgo(3))
        // Three messages on three days give six rows, each message with a header above it. The
        // oldest is three days back, so its header is neither Today nor Yesterday.
        val chatId = seedChat("Old news" to older, "Started it" to yesterday, "Loving it" to today, sender = ada)
        val chat = openClubChat(rows = 6, "ben@readerapp.example", "secret2")

        // Every row as the list binds it, newest at the bottom (position 0): each day under its header.
        val list = messages(chat)
        // Creates and binds a fresh holder for every position instead of reading attached
        // children, so rows off screen are checked too. It is called again after the send to see
        // the new row.
        fun rows() = list.adapter!!.let { adapter -> (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView } }
        fun time(date: Date) = java.text.SimpleDateFormat("HH:mm").format(date)
        val rows = rows()
        // Position 0 is the newest message, and its header sits just above it at 1, because the
        // list grows upward from the bottom.
        assertEquals(listOf("Ada Reyes", "Loving it", time(today)), texts(rows[0]))
        assertEquals(listOf("Today"), texts(rows[1]))
        assertEquals(listOf("Ada Reyes", "Started it", time(yesterday)), texts(rows[2]))
        assertEquals(listOf("Yesterday"), texts(rows[3]))
        assertEquals(listOf("Ada Reyes", "Old news", time(older)), texts(rows[4]))
        // Only checks that the oldest day's header is neither Today nor Yesterday; its date text
        // is not compared.
        assertFalse(texts(rows[5]).single() in listOf("Today", "Yesterday"))

        send(chat, "Hello Ada")
        // The expected time comes from the stored created timestamp, which is set when the message
        // is posted.
        val sent = thread(chatId).first { it.getString("content") == "Hello Ada" }.getTimestamp("created")!!.toDate()
        // Ben's own row shows only the text and the time, with no name, unlike Ada's rows.
        assertEquals(listOf("Hello Ada", time(sent)), texts(rows()[0]))
    }

    @Test
    fun theSpoilerDialogIsAskedUntilTheReaderGoesOn() {
        val (listing, recycler) = openHome()
        // Answering No starts nothing, so tapClub returns null, and the latest dialog is still the
        // spoiler alert.
        assertNull(tapClub(listing, recycler, DialogInterface.BUTTON_NEGATIVE))
        val message = latestDialog()!!.findViewById<android.widget.TextView>(android.R.id.message)!!.text
        assertEquals(listing.getString(R.string.home_spoiler_alert_message), message.toString())

        assertEquals(ChatViewPopUp::class.java.name, tapClub(listing, recycler)!!.component!!.className)
        // After going on once, the next tap opens the chat without a new dialog, as the unchanged
        // dialog count shows.
        val dialogs = ShadowDialog.getShownDialogs().size
        assertEquals(ChatViewPopUp::class.java.name, tapClub(listing, recycler)!!.component!!.className)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun olderMessagesLoadWhenTheReaderScrollsToTheOldest() {
        // Message n is n seconds before noon today, so message 0 is the newest and all 31 fall on
        // one day.
        seedChat(*Array(31) { "message $it" to daysAgo(0, it) })
        val chat = openClubChat(rows = 31)
        val list = messages(chat)
        assertEquals(31, list.adapter!!.itemCount) // the 30 newest under their day's header

        // Position 30 is the Today header at the top of the first page. Scrolling there loads the
        // next page, bringing the count to 32: all 31 messages plus the header.
        list.scrollToPosition(30)
        settle { list.adapter!!.itemCount == 32 }
        // The header has moved up to 31, so the test scrolls again to bind the row now at 30
        // before reading it.
        list.scrollToPosition(30)
        settle(1)
        // drop(1) skips the sender name, leaving the message text. Message 30, the oldest, arrives
        // only with the second page.
        assertEquals(listOf("message 30"), texts(list.findViewHolderForAdapterPosition(30)!!.itemView).drop(1).take(1))
    }

    @Test
    fun aPostOrDeleteThatShiftsTheThirtyNewestReportsOnlyThatMessage() {
        // The 31 messages are 1 to 31 seconds old: thirty fill the first page and one lies past
        // it, so a post or a delete shifts which thirty are newest.
        val chatId = seedChat(*Array(31) { "message $it" to Date(System.currentTimeMillis() - (it + 1) * 1000L) })
        val firestore = QualaNorFS()
        val events = mutableListOf<Pair<Int, List<String>>>()
        // Keeps only the action and the message texts of each report.
        firestore.getBookDiscussionThread(1) { l, action, _ -> events += action to l.map { it.message } }
        settle { events.isNotEmpty() }
        // Events from the first load are dropped, so only those caused by the post and the delete
        // are compared.
        events.clear()

        var posted = ""
        // The callback's third argument is the new document's id, which is needed to delete the
        // same message.
        firestore.postDiscussionMessage(ChatMessage("0", "Hello", ChatUser("1", "Ada Reyes", ""), Date()), chatId, 1, 1) { _, _, id -> posted = id }
        settle { posted.isNotEmpty() }
        settle(1)
        firestore.deleteDiscussionMessage(posted, chatId)
        settle(1)
        // Expected: an ADD naming Hello, an empty ADD, then a DELETE naming Hello. The message
        // moved out of or back into the thirty is never named.
        assertEquals(listOf(QualaNorFS.ADD to listOf("Hello"), QualaNorFS.ADD to emptyList(), QualaNorFS.DELETE to listOf("Hello")), events)
    }

    @Test
    fun loadingTheThreadAgainReportsEachNewMessageOnce() {
        val chatId = seedChat("Welcome" to Date(System.currentTimeMillis() - 60_000))
        val firestore = QualaNorFS()
        val added = mutableListOf<String>()
        // Subscribes twice on the same QualaNorFS. Hello is then counted across both callbacks and
        // must appear once in all.
        repeat(2) {
            firestore.getBookDiscussionThread(1) { l, action, _ -> if (action == QualaNorFS.ADD) added += l.map { it.message } }
            settle(1)
        }
        firestore.postDiscussionMessage(ChatMessage("0", "Hello", ChatUser("2", "Ben Okafor", ""), Date()), chatId, 1, 1) { _, _, _ -> }
        settle(1)
        assertEquals(1, added.count { it == "Hello" })
    }

    @Test
    fun aChatMemberGoingOfflineIsNotReportedOnline() {
        // Presence here lives in the chat's users subcollection, keyed by reader id, with readers
        // 2 and 3 online at the start.
        val users = db.collection("Chats").document(seedChat()).collection("users")
        users.document("2").set(hashMapOf("isOnline" to true))
        users.document("3").set(hashMapOf("isOnline" to true))
        val reported = mutableListOf<List<Int>>()
        // Each report is copied with toList, so later reports cannot change earlier entries.
        QualaNorFS().listenToChatOnlineUsers(1) { reported += it.toList() }
        settle { reported.isNotEmpty() }

        users.document("3").set(hashMapOf("isOnline" to false))
        settle(1)
        // Only the latest report is checked, and reader 3 must be missing from it.
        assertFalse(reported.last().contains(3))
    }

    @Test
    fun aSentMessageAppearsIsStoredWithTheSenderNameAndAsksOnePush() {
        val chatId = seedChat("Welcome" to Date(System.currentTimeMillis() - 60_000))
        val chat = openClubChat(rows = 2)

        send(chat, "Hello club")
        val stored = thread(chatId).first { it.getString("content") == "Hello club" }
        // The stored sender is the signed-in reader, Ada with id 1, not the seeded sender.
        assertEquals("1", stored.getString("senderID"))
        assertEquals("Ada Reyes", stored.getString("username"))
        settle(2)
        // single() also checks that the send produced exactly one push request.
        val push = StubServer.pushes().single()
        assertEquals(1, push["discussionId"].asInt)
        assertEquals("New Message", push["title"].asString)
        // The recipients are readers 2 and 3; Ada, the sender with id 1, is not among them.
        assertEquals("[2,3]", push["recipients"].toString())
    }

    @Test
    fun theFirstMessageOfAClubMakesItsChatAndEachMessageAsksOnePush() {
        // No chat is seeded, so the screen opens with no rows.
        val chat = openClubChat(rows = 0)

        send(chat, "First")
        send(chat, "Second")
        settle(2)
        // Two sends make a single Chats document for the discussion, not one per message.
        val chats = db.collection("Chats").whereEqualTo("discussion_id", 1).get().result!!.documents
        assertEquals(2, thread(chats.single().id).size)
        assertEquals(2, StubServer.pushes().size)
    }

    @Test
    fun theInviteSharesTheClubBeforeItsCoverHasLoaded() {
        val chat = openClubChat(rows = 0)
        // Only one settle passes before the tap, so the share must work whether or not the cover
        // has loaded.
        chat.findViewById<android.view.View>(R.id.img_invite).performClick()
        settle(1)
        // The started activity is a chooser, and the share intent rides in its EXTRA_INTENT.
        val sheet = shadowOf(chat).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(sheet.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Check out the The Salt Orchard book club"))
    }

    @Test
    fun aReaderDeletesOwnMessagesOnly() {
        val chatId = seedChat("Ben's view" to Date(System.currentTimeMillis() - 60_000))
        val chat = openClubChat(rows = 2)
        send(chat, "Oops")
        val list = messages(chat)

        val dialogs = ShadowDialog.getShownDialogs().size
        // Position 1 is Ben's seeded message, above Ada's own Oops at 0. A long press on it shows
        // no dialog.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        // On her own message, the long press shows a dialog, and confirming it removes the message
        // from both the list and the stored thread.
        answer(DialogInterface.BUTTON_POSITIVE)
        settle(1)
        assertFalse(texts(list).contains("Oops"))
        assertEquals(listOf("Ben's view"), thread(chatId).map { it.getString("content") })
    }

    @Test
    fun theToolbarBadgeGoesWhenTheClubsLastOnlineReaderLeaves() {
        val chat = openClubChat(rows = 0)
        val badge = chat.toolbar.text_membercount
        // This badge follows the top-level Users collection, not the chat's users subcollection.
        db.collection("Users").document("3").set(hashMapOf("isOnline" to true))
        settle { badge.visibility == View.VISIBLE }
        // With one reader online the badge shows 1; with none it is hidden rather than showing 0.
        assertEquals("1", badge.text.toString())

        db.collection("Users").document("3").set(hashMapOf("isOnline" to false))
        settle { badge.visibility == View.GONE }
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun aChatOpenedWithNoStoredReaderLoadsNoThread() {
        seedChat("Welcome" to Date(System.currentTimeMillis() - 60_000))
        val (listing, recycler) = openHome()
        val intent = tapClub(listing, recycler)!!
        // The reader signed out before the chat opened.
        PreferenceManager.getDefaultSharedPreferences(listing).edit().remove(listing.getString(R.string.pref_user_id)).commit()
        val chat = Robolectric.buildActivity(ChatViewPopUp::class.java, intent).setup().get()
        settle(2)
        // No adapter on the list means the thread was never loaded.
        assertNull(messages(chat).adapter)
    }
}

package com.qualanor.android.chat

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.qualanor.android.AppTest
import com.qualanor.android.R
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.home.card
import com.qualanor.android.home.laterTap
import com.qualanor.android.home.openHome
import com.qualanor.android.home.texts
import com.qualanor.android.listing.Listing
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

    private fun daysAgo(days: Int, seconds: Int = 0): Date = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 12); add(Calendar.DATE, -days); add(Calendar.SECOND, -seconds)
    }.time

    /** Club 1's chat as Ben's app leaves it: the chat document and his messages (text to date). */
    private fun seedChat(vararg messages: Pair<String, Date>): String {
        val chat = db.collection("Chats").add(hashMapOf("book_id" to 1, "discussion_id" to 1)).result!!.id
        for ((text, date) in messages) {
            db.collection("Chats").document(chat).collection("thread").add(hashMapOf(
                "content" to text, "created" to date, "senderID" to "2", "senderPhoto" to "", "username" to "Ben Okafor"))
        }
        return chat
    }

    private fun thread(chat: String) = db.collection("Chats").document(chat).collection("thread").get().result!!.documents

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    /** Taps a button of the dialog on screen; the dialog hands the tap on through the main looper. */
    private fun answer(button: Int) {
        latestDialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps club 1's live card on Home; answers the spoiler dialog with button when one shows. */
    private fun tapClub(listing: Listing, recycler: RecyclerView, button: Int = DialogInterface.BUTTON_POSITIVE): Intent? {
        val shown = ShadowDialog.getShownDialogs().size
        laterTap(card(recycler, 1).itemView)
        if (ShadowDialog.getShownDialogs().size > shown) answer(button)
        return shadowOf(listing).nextStartedActivity
    }

    private fun messages(chat: ChatViewPopUp) = chat.findViewById<RecyclerView>(R.id.chat_messageList)

    /** Opens club 1's chat from Home as a reader does, and waits for its first messages (at least n rows). */
    private fun openClubChat(rows: Int = 1): ChatViewPopUp {
        val (listing, recycler) = openHome()
        val chat = Robolectric.buildActivity(ChatViewPopUp::class.java, tapClub(listing, recycler)).setup().get()
        settle { (messages(chat).adapter?.itemCount ?: 0) >= rows }
        settle(1)
        return chat
    }

    private fun send(chat: ChatViewPopUp, text: String) {
        val input = chat.findViewById<MessageInput>(R.id.chat_input)
        (input.getChildAt(0) as EditText).setText(text)
        (input.getChildAt(1) as Button).performClick()
        settle { texts(messages(chat)).contains(text) }
    }

    @Test
    fun openingAClubShowsItsMessagesUnderDateHeadersWithSenderNames() {
        seedChat("Old news" to daysAgo(3), "Started it" to daysAgo(1), "Loving it" to daysAgo(0))
        val chat = openClubChat(rows = 6)

        // Every row as the list binds it, newest at the bottom (position 0): each day under its header.
        val list = messages(chat)
        val adapter = list.adapter!!
        val rows = (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
        }
        assertTrue(rows[0] is CustomIncomingMessageViewHolder)
        assertEquals(listOf("Ben Okafor", "Loving it"), texts(rows[0].itemView).take(2))
        assertEquals(listOf("Today"), texts(rows[1].itemView))
        assertEquals(listOf("Ben Okafor", "Started it"), texts(rows[2].itemView).take(2))
        assertEquals(listOf("Yesterday"), texts(rows[3].itemView))
        assertEquals(listOf("Ben Okafor", "Old news"), texts(rows[4].itemView).take(2))
        assertFalse(texts(rows[5].itemView).single() in listOf("Today", "Yesterday"))
    }

    @Test
    fun theSpoilerDialogIsAskedUntilTheReaderGoesOn() {
        val (listing, recycler) = openHome()
        assertNull(tapClub(listing, recycler, DialogInterface.BUTTON_NEGATIVE))
        val message = latestDialog()!!.findViewById<android.widget.TextView>(android.R.id.message)!!.text
        assertEquals(listing.getString(R.string.home_spoiler_alert_message), message.toString())

        assertEquals(ChatViewPopUp::class.java.name, tapClub(listing, recycler)!!.component!!.className)
        val dialogs = ShadowDialog.getShownDialogs().size
        assertEquals(ChatViewPopUp::class.java.name, tapClub(listing, recycler)!!.component!!.className)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun olderMessagesLoadWhenTheReaderScrollsToTheOldest() {
        seedChat(*Array(31) { "message $it" to daysAgo(0, it) })
        val chat = openClubChat(rows = 31)
        val list = messages(chat)
        assertEquals(31, list.adapter!!.itemCount) // the 30 newest under their day's header

        list.scrollToPosition(30)
        settle { list.adapter!!.itemCount == 32 }
        list.scrollToPosition(30)
        settle(1)
        assertEquals(listOf("message 30"), texts(list.findViewHolderForAdapterPosition(30)!!.itemView).drop(1).take(1))
    }

    @Test
    fun aSentMessageAppearsIsStoredWithTheSenderNameAndAsksOnePush() {
        val chatId = seedChat("Welcome" to Date(System.currentTimeMillis() - 60_000))
        val chat = openClubChat(rows = 2)

        send(chat, "Hello club")
        val stored = thread(chatId).first { it.getString("content") == "Hello club" }
        assertEquals("1", stored.getString("senderID"))
        assertEquals("Ada Reyes", stored.getString("username"))
        settle(2)
        val push = StubServer.pushes().single()
        assertEquals(1, push["discussionId"].asInt)
        assertEquals("New Message", push["title"].asString)
        assertEquals("[2,3]", push["recipients"].toString())
    }

    @Test
    fun theFirstMessageOfAClubMakesItsChatAndEachMessageAsksOnePush() {
        val chat = openClubChat(rows = 0)

        send(chat, "First")
        send(chat, "Second")
        settle(2)
        val chats = db.collection("Chats").whereEqualTo("discussion_id", 1).get().result!!.documents
        assertEquals(2, thread(chats.single().id).size)
        assertEquals(2, StubServer.pushes().size)
    }

    @Test
    fun theInviteSharesTheClubBeforeItsCoverHasLoaded() {
        val chat = openClubChat(rows = 0)
        chat.findViewById<android.view.View>(R.id.img_invite).performClick()
        settle(1)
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
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        settle(1)
        assertFalse(texts(list).contains("Oops"))
        assertEquals(listOf("Ben's view"), thread(chatId).map { it.getString("content") })
    }
}

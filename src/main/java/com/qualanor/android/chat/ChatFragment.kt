/*
 * Shows one book discussion thread as a chat list, lets the stored user post to it and delete
 * their own messages, and sends a push notice after each post. onCreateView binds the views, then
 * onActivityCreated reads the user from preferences, builds the adapter, asks QualaNorFS for the
 * thread and attaches the input listener. The store answers through callbackMessage and
 * callbackMessageSubmit, which also fill in fsThreadId. Paging, posting and deleting all pass that
 * id back to the store. The fragment also serves as the adapter's date-header formatter, message
 * formatter, load-more listener and long-click listener.
 */
package com.qualanor.android.chat

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.qualanor.android.QualaNorFS
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.ChatMessage
import com.qualanor.android.models.ChatUser
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionPN
import com.qualanor.android.postAnalytics
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.squareup.picasso.Picasso
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tz.co.hosannahighertech.messagekit.commons.ImageLoader
import tz.co.hosannahighertech.messagekit.commons.models.IMessage
import tz.co.hosannahighertech.messagekit.messages.MessageInput
import tz.co.hosannahighertech.messagekit.messages.MessagesList
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter
import tz.co.hosannahighertech.messagekit.utils.DateFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

class ChatFragment : Fragment(), MessagesListAdapter.OnMessageLongClickListener<IMessage>,
    MessagesListAdapter.OnLoadMoreListener, DateFormatter.Formatter, MessagesListAdapter.Formatter<IMessage> {

        companion object {
            /**
             * Argument keys under which a Discussion and a Book are read as Parcelables in
             * onActivityCreated.
             */
            const val ARG_DISCUSSION = "discussion"
            const val ARG_BOOK = "book"
            const val TAG = "ChatFragmentLog"
        }

    /**
     * Set in onActivityCreated only when a user id is stored; the callbacks, paging and deletion
     * use it afterwards.
     */
    lateinit var chat_messageAdapter: MessagesListAdapter<IMessage>
    lateinit var chat_messageList: MessagesList
    lateinit var chat_input: MessageInput
    lateinit var holdersConfig: MessagesListAdapter.HoldersConfig
    lateinit var imageLoader: ImageLoader
    /**
     * Current user, built from the id, name and picture kept in preferences; its id string is what
     * decides which messages this user may delete.
     */
    lateinit var userChat: ChatUser
    lateinit var dialog: AlertDialog.Builder
    /**
     * The inflated view's context, used for preference keys, dialogs and the API call.
     */
    lateinit var act: Context
    lateinit var loading: BSLoading
    lateinit var error: ErrorView

    /**
     * Stays null until a thread is requested in onActivityCreated; while null, no input listener
     * is attached and no push is sent.
     */
    var discussion: Discussion? = null
    var book: Book? = null
    /**
     * 0 is the preference default and means no stored user; only a positive id builds the adapter
     * and requests the thread.
     */
    var userId = 0
    /**
     * Thread id from the store, empty until a callback supplies one; once set it is kept for
     * paging, posting and deletion.
     */
    var fsThreadId = ""
    var username = ""

    lateinit var firestore: QualaNorFS

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = li.inflate(R.layout.chat, container, false)
        act = view.context
        chat_messageList = view.findViewById(R.id.chat_messageList)
        chat_input = view.findViewById(R.id.chat_input)
        loading = view.findViewById(R.id.loading)
        error = view.findViewById(R.id.error)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Hidden again in callbackMessage, whatever action arrives there.
        loading.show()

        firestore = QualaNorFS()

        userId = PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(act.getString(R.string.pref_user_id), 0)

        username = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(act.getString(R.string.pref_user_name), "") ?: ""

        arguments?.getParcelable<Book>(ARG_BOOK)?.let {
            book = it
        }

        if (userId > 0) {
            userChat = ChatUser(
                    userId.toString(),
                    username,
                PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.pref_user_pic), "") ?: ""
            )
            // Avatars are scaled and center-cropped to 100 by 100 pixels.
            imageLoader = object : ImageLoader {
                override fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
                    Picasso.get().load(url).resize(100, 100).centerCrop().into(imageView)
                }
            }

            holdersConfig = MessagesListAdapter.HoldersConfig()
            with(holdersConfig) {
                setOutcoming(CustomOutcomingMessageViewHolder::class.java, R.layout.chat_message)
                setIncoming(CustomIncomingMessageViewHolder::class.java, R.layout.chat_message)
            }
            chat_messageAdapter = MessagesListAdapter(userChat.id.toString(), imageLoader)
            with(chat_messageAdapter) {
                // The fragment answers paging, date headers and long clicks itself through
                // onLoadMore, format(Date) and onMessageLongClick.
                setLoadMoreListener(this@ChatFragment)
                setDateHeadersFormatter(this@ChatFragment)
                setOnMessageLongClickListener(this@ChatFragment)
            }
            chat_messageList.setAdapter(chat_messageAdapter)
        }

        arguments?.getParcelable<Discussion>(ARG_DISCUSSION)?.let {
            // The thread is requested only once per fragment, since discussion is set right after,
            // and only for a positive id and a stored user, whose adapter shows it.
            if (discussion == null && it.id > 0 && userId > 0) {
                firestore.getBookDiscussionThread(it.id, this::callbackMessage)
                discussion = it
            }
        }
        dialog = AlertDialog.Builder(act)
                .setMessage(R.string.home_spoiler_alert_message)
                .setTitle("Delete")

        // The send listener is attached only when both a thread was requested and a book was
        // passed, since the post and the push need both ids.
        discussion?.let { itDiscussion ->
            book?.let { itBook ->
                chat_input.setInputListener(object : MessageInput.InputListener {
                    override fun onSubmit(input: CharSequence): Boolean {
                        // Each send is logged to analytics before the message is posted.
                        postAnalytics(AnalyticsPost(
                                "BookClub Activity", "", "click", "bookclub_discussion", "", "send",
                            (activity as Main).app.getBSUserId()),
                                activity as Main)

                        // Message id is a random number from 20 to 80
                        val message = ChatMessage(Random().nextInt(81 - 20).plus(20).toString(),
                                input.toString(),
                                userChat,
                                Calendar.getInstance().time)

                        // The store answers through callbackMessageSubmit, where SUBMIT triggers
                        // the push and ADD inserts messages.
                        firestore.postDiscussionMessage(message,
                                fsThreadId, itBook.id, itDiscussion.id,
                                this@ChatFragment::callbackMessageSubmit)
                        // Returning true reports the input as accepted.
                        return true
                    }
                })
            }
        }
    }

    /**
     * Date header text: today's and yesterday's dates get the localized words, any other date the
     * day-month-year template.
     */
    override fun format(date: Date?): String {
        return when {
            DateFormatter.isToday(date) -> getString(R.string.chat_date_today)
            DateFormatter.isYesterday(date) -> getString(R.string.chat_date_yesterday)
            else -> DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR)
        }
    }

    /**
     * Text form of a message as name: text (date), the date being abbreviated month, day, weekday,
     * the word at, and 12-hour time with AM/PM; a null message gives an empty string and a null
     * user name prints as null.
     */
    override fun format(message: IMessage?): String {
        if (message == null) { return "" }

        val date = message.createdAt.let {
            val format = SimpleDateFormat("MMM d, EEE 'at' hh:mm aa", Locale.getDefault())
            format.format(it)
        }

        return String.format(Locale.getDefault(),
                "%s: %s (%s)",
                message.user?.name,
                message.text,
                date)
    }

    /**
     * More history is fetched only once page passes 29 and the store still holds a last document
     * to continue from; otherwise the request is dropped.
     */
    override fun onLoadMore(page: Int, totalItemsCount: Int) {
        if (page > 29) {
            if (firestore.lastDocument != null) {
                loadMoreHistory()
            }
        }
    }

    /**
     * Only the current user's messages open the delete dialog; ids are compared as strings, the
     * user's being userId in decimal.
     */
    override fun onMessageLongClick(message: IMessage) {
        if (message.user.id == userChat.id){
            deleteConfirmation(message)
        }
    }

    fun loadMoreHistory() {
        // The next page is requested one second later, on the looper of the thread that called
        // onLoadMore.
        // Older messages always go above the others, even a page of one (callbackMessage would put a
        // single message at the newest end).
        Handler().postDelayed({ firestore.getNextPageThread(fsThreadId) { messages, action, _ ->
            if (action == QualaNorFS.ADD) chat_messageAdapter.addToEnd(messages, false) } }, 1000)

    }

    /**
     * Handles answers to the thread request: a single message is treated as new and goes to the
     * newest end with a scroll, two or more go to the older end unreversed, and FAILED shows the
     * error view. Empty lists and any other action add nothing.
     */
    fun callbackMessage(messageList: List<ChatMessage>, action: Int, fsDiscId: String) {
        // The first non-empty id received is kept; later callbacks cannot replace it once set.
        if (fsThreadId.isEmpty()) fsThreadId = fsDiscId

        if (messageList.isNotEmpty() && action == QualaNorFS.ADD) {
                when (messageList.size) {
                    1 -> {
                        chat_messageAdapter.addToStart(messageList[0], true)
                    }
                    else -> {
                        if (messageList.size > 1) {
                            chat_messageAdapter.addToEnd(messageList, false)
                        }
                    }
                }
        }
        if (action == QualaNorFS.FAILED){
            error.show()
        }
        // Runs for every action, so the loading view goes away even on failure or an empty thread.
        loading.hide()
    }

    /**
     * Handles the store's answers to a post; its ADD branch places messages the same way as
     * callbackMessage, but it never shows the error view or hides loading.
     */
    fun callbackMessageSubmit(messageList: List<ChatMessage>, action: Int, fsDiscId: String) {
        if (fsThreadId.isEmpty()) fsThreadId = fsDiscId
        // Unlike callbackMessage, this does not check for an empty list, so an empty result with
        // action ADD falls to the else branch and adds nothing.
        if (action == QualaNorFS.ADD) {
            when (messageList.size) {
                1 -> {
                    chat_messageAdapter.addToStart(messageList[0], true)
                }
                else -> {
                    if (messageList.size > 1) {
                        chat_messageAdapter.addToEnd(messageList, false)
                    }
                }
            }
        }
        // One push per message sent: SUBMIT comes once per post, ADD with every later snapshot.
        if (action == QualaNorFS.SUBMIT) sendPushNotification()
    }

    /**
     * Asks the backend to push a notice about a new message in this discussion, with the title New
     * Message and a body such as username posted on the book title club; nothing is sent unless
     * both discussion and book are set.
     */
    fun sendPushNotification() {
        val callback = object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e(TAG, t.toString())
            }

            // A response outside the 2xx range is turned into a failure, so both cases are logged
            // the same way, with the HTTP code and body.
            override fun onResponse(call: Call<Void>, resp: Response<Void>) {
                if (!resp.isSuccessful) {
                    onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                } else {
                    Log.d(TAG, "Success sending PN")
                }
            }
        }
        discussion?.let { itDiscussion ->
            book?.let { itBook ->
                val pushObject = DiscussionPN(itDiscussion.id, userId,
                        "New Message", "$username posted on ${itBook.title} club")
                // The API is handed over through ready, where the call is enqueued, so the result
                // comes back on callback.
                QualaNor().api(act, object : OnReady<QualaNor.Methods> {
                    override fun ready(api: QualaNor.Methods) {
                        api.sendDiscussionPush(pushObject)
                                .enqueue(callback)
                    }
                })
            }
        }
    }

    /**
     * Asks before deleting a message, showing its text; the negative button only closes the
     * dialog.
     */
    fun deleteConfirmation(message: IMessage) {
        val click = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        AlertDialog.Builder(act)
                .setMessage(message.text)
                .setTitle(R.string.chat_delete_alert_title)
                .setPositiveButton(R.string.home_spoiler_alert_positive, DialogInterface.OnClickListener { dialog, _ ->
                    firestore.deleteDiscussionMessage(message.id, fsThreadId)

                    // The message leaves the list at once, without waiting for the store to
                    // confirm the deletion.
                    chat_messageAdapter.delete(message)
                    dialog.dismiss()
                })
                .setNegativeButton(R.string.home_spoiler_alert_negative, click)
                .show()
    }
}

/*
 * Renders one book-club discussion card in a RecyclerView list: the cover, title, genre, member
 * avatars, follow button and, for lists of type "live", a coloured heading with a share icon. bind
 * must run first, because it sets the lateinit discussion that chatIntent, openDiscussion and
 * callbackOnlineMembers read. It also resets the per-card state and wires every click listener. On
 * a live list with an enabled discussion, bind registers callbackOnlineMembers with the Firestore
 * wrapper. Each id list it receives triggers a followers request, whose result uiOnlineMembers
 * splits into online and offline readers for the avatars and the readers popup. Tapping an enabled
 * card shows a spoiler warning once per discussion before the chat opens.
 */
package com.qualanor.android.listing

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.QualaNorFS
import com.qualanor.android.R
import com.qualanor.android.Main
import com.qualanor.android.SafeClickListener
import com.qualanor.android.Typefaces
import com.qualanor.android.dynamicLink
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.setImageAndRemoveBackground
import com.qualanor.android.postAnalytics
import com.qualanor.android.shortDynamicLink
import com.qualanor.android.share
import com.qualanor.android.saveToPrefs
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.common.ReadersPopup
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionList
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscussionTeaserVH(v: View) : RecyclerView.ViewHolder(v) {
    /**
     * The cast throws ClassCastException unless the view was inflated from a Main context; act
     * supplies the app user id, resources and the analytics target.
     */
    val act = v.context as Main
    /**
     * Each holder owns its own wrapper instance; bind calls listenToOnlineUsers on it every time
     * it binds a live, enabled discussion.
     */
    val firestore = QualaNorFS()

    val sdw_cover: SimpleDraweeView
    val text_bookcover: TextView
    val text_pintitle: TextView
    val text_pindescription: TextView
    val text_genre: TextView
    val sdw_member_one: SimpleDraweeView
    val sdw_member_two: SimpleDraweeView
    val text_membercount: TextView
    val follow: DiscussionFollowButton
    val layout_members: LinearLayout
    val ll_card: LinearLayout
    val rl_discussionheading: RelativeLayout
    val share_icon: ImageView
    /**
     * bind appends the bound book's id here each time and nothing in this class removes entries;
     * the list goes into the BookDetail and chat intents.
     */
    var bookList: ArrayList<Int> = arrayListOf()
    lateinit var discussion: Discussion
    var book: Book? = null
    /**
     * Stays null until the cover bitmap has loaded, so the share below goes without an image
     * before then.
     */
    var coverFile: File? = null
    var bookImageShare =""

    init {
        // Views are looked up once per holder and reused across rebinds, so bind must set or reset
        // every view state that differs between cards.
        sdw_cover = v.findViewById(R.id.sdw_cover)
        text_bookcover = v.findViewById(R.id.text_bookcover)
        text_bookcover.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
        text_pintitle = v.findViewById(R.id.text_pintitle)
        text_pintitle.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
        text_pindescription = v.findViewById(R.id.text_pindescription)
        text_pindescription.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        text_genre = v.findViewById(R.id.text_genre)
        text_genre.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
        sdw_member_one = v.findViewById(R.id.sdw_member_one)
        // Avatars start with a placeholder so a card whose members are never loaded still shows
        // faces.
        randomUserPicPlaceholder(sdw_member_one)
        sdw_member_two = v.findViewById(R.id.sdw_member_two)
        randomUserPicPlaceholder(sdw_member_two)
        text_membercount = v.findViewById(R.id.text_membercount)
        text_membercount.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
        follow = v.findViewById(R.id.follow)
        layout_members = v.findViewById(R.id.layout_members)
        ll_card = v.findViewById(R.id.ll_card)
        rl_discussionheading = v.findViewById(R.id.rl_discussionheading)
        share_icon = v.findViewById(R.id.share_icon)
    }

    /**
     * BookDetail receives the tapped book under "id" and the accumulated ids under "list".
     */
    fun bookDetailIntent(context: Context, bookId: Int, bookList: ArrayList<Int>): Intent {
        val intent = Intent(context, BookDetail::class.java)
        intent.putExtra("id", bookId)
        intent.putIntegerArrayListExtra("list", bookList)
        return intent
    }

    /**
     * Reads the lateinit discussion, so it throws UninitializedPropertyAccessException if bind has
     * not yet run; the book is the bound discussion's, null when it has none.
     */
    fun chatIntent(context: Context, bookList: ArrayList<Int>): Intent {
        val intent = Intent(context, ChatViewPopUp::class.java)
        // The title is whatever bind last put into the cover text, which is the book title when
        // the discussion has a book.
        intent.putExtra("title", text_bookcover.text.toString())
        intent.putExtra("book", book)
        intent.putExtra("discussion", discussion)
        intent.putExtra("bookList", bookList)
        return intent
    }


    companion object {
        /**
         * Tag for the error log written when the followers request fails.
         */
        const val TAG = "DiscussionTeaserVH"
    }

    /**
     * For discussion id 42 the link is the qualanor_url string followed by "/bookclub/42"; the
     * preview image is null when the discussion has no book.
     */
    fun dynamicLink(context: Context, discussion: Discussion, title: String): Uri {
        val link = context.getString(R.string.qualanor_url) + "/bookclub/" + discussion.id
        val image: Uri? = discussion.book?.let { Uri.parse(it.cover_photo) }
        return dynamicLink(context, link, title, context.getString(R.string.home_discussion_share), image).uri
    }

    fun bind(bindDiscussion: Discussion, bindList: DiscussionList) {
        // Must be the first assignment, since later listeners and chatIntent read the lateinit
        // field.
        discussion = bindDiscussion
        follow.discussionId = bindDiscussion.id
        // Live state comes from the list, not the discussion; the same discussion can be live in
        // one list and not in another.
        follow.isLiveDiscussion = bindList.type == "live"
        follow.following = bindDiscussion.follow
        follow.analyticsBody = AnalyticsPost(
                "Home Activity",
                "bookclub_id: ${bindDiscussion.id}, book_id:${bindDiscussion.book?.id}",
                "click", "bookclub_card", "",
                "", act.app.getBSUserId())
        this.book = bindDiscussion.book
        // Cleared before the new cover loads, so a recycled holder never shares the previous
        // book's cached cover.
        coverFile = null
        bindDiscussion.book?.let { book ->
            book.cover_photo?.let { cover_photo ->
                setImageAndRemoveBackground(sdw_cover, cover_photo) {
                    // The loader's callback can deliver null, in which case no file is written and
                    // sharing goes without an image.
                    if (it != null) {
                        // createTempFile picks a unique name in the app cache, such as
                        // qualanor-123456.jpg, so covers from different cards do not overwrite
                        // each other.
                        coverFile = File.createTempFile(
                                "qualanor-",  /* prefix */
                                ".jpg",  /* suffix */
                                sdw_cover.context.cacheDir /* directory */
                        )
                        // use closes the stream even if compress throws; JPEG quality 90 keeps the
                        // share image small.
                        FileOutputStream(coverFile).use { fileOutputStream ->
                            it.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
                        }
                    }
                }
            }  ?: setImageAndRemoveBackground(sdw_cover, null)

            bookList.add(book.id)
            chatIntent(act, bookList)
            text_bookcover.text = book.title
            val genres = book.genres
            // Only the first genre is shown; a null or empty genre list leaves the genre view as
            // it was.
            if (genres != null && !genres.isEmpty()) {
                text_genre.text = genres[0].name
                text_genre.visibility = View.VISIBLE
            }

            // The listener captures this bind's book, so the detail screen opens for the card as
            // it was last bound.
            sdw_cover.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    postAnalytics(AnalyticsPost(
                            "Book Detail",
                            "book_id " + book.id, "click", "bookclub_card ",
                            null, null, act.app.getBSUserId()
                    ), act)

                    v.context.startActivity(bookDetailIntent(v.context, book.id, bookList))
                }
            })
        }

        // Static avatars from the discussion's members are used unless the list is live and the
        // discussion is enabled; that one case switches to the live online count.
        if (bindList.type != "live" || !discussion.is_enabled) {
            bindDiscussion.members?.let { members ->

                if (members.size > 1) {
                    // A photo string of length 0 or 1 counts as missing and gets a placeholder
                    // instead of a URI.
                    if (members[0].photo.length > 1) sdw_member_one.setImageURI(members[0].photo) else randomUserPicPlaceholder(sdw_member_one)
                    sdw_member_one.visibility = View.VISIBLE

                    if (members[1].photo.length > 1) sdw_member_two.setImageURI(members[1].photo) else randomUserPicPlaceholder(sdw_member_two)

                    sdw_member_two.visibility = View.VISIBLE

                    if (bindDiscussion.membersCount > 0) {
                        // For membersCount 12 the badge reads "+12" on the grey circle.
                        text_membercount.text = "+${bindDiscussion.membersCount}"
                        text_membercount.visibility = View.VISIBLE
                        text_membercount.background = act.resources.getDrawable(R.drawable.info_circle_gray)
                    }
                } else if ((members.size) == 1) {
                    // A single member goes into the second avatar slot, so it sits next to the
                    // count badge.
                    if (members[0].photo.length > 1) sdw_member_two.setImageURI(members[0].photo) else randomUserPicPlaceholder(sdw_member_two)
                    sdw_member_two.visibility = View.VISIBLE
                }
                if (bindDiscussion.membersCount > 0) {
                    text_membercount.text = "+${bindDiscussion.membersCount}"
                    text_membercount.visibility = View.VISIBLE
                    text_membercount.background = act.resources.getDrawable(R.drawable.info_circle_gray)
                    // Tapping the members opens the readers of the discussion's book, so nothing
                    // happens when the discussion has no book.
                    layout_members.setSafeOnClickListener { view ->
                        bindDiscussion.book?.let { openMembers(view, it.id) }
                    }
                }
            }
        } else {

            // The function reference is called with each list of online user ids, and each call
            // starts a new followers request.
            firestore.listenToOnlineUsers(::callbackOnlineMembers)

        }

        // Enabled discussions open on click; disabled ones are followed instead
        if (bindDiscussion.is_enabled) {
            // The listener is replaced on every bind, so a recycled card never keeps the previous
            // discussion's action.
            this.itemView.setSafeOnClickListener {
                postAnalytics(AnalyticsPost(
                        "Home Activity",
                        "listId: ${bindList.id} , list: ${bindList.title}, bookclub: ${bindDiscussion.book?.title}",
                        "click", "bookclub_card", "",
                        "open_book_club", act.app.getBSUserId()
                ), act)
                // Opening a live club also marks it as followed on the button.
                if (bindList.type == "live") follow.following = true
                openDiscussion(it, bindDiscussion)
            }
        } else this.itemView.setSafeOnClickListener {
            // A disabled discussion cannot be opened; tapping it only sets the follow state.
            follow.following = true
        }

        if (bindList.type == "live") {
            // Set again here, after the heading and colours are switched, though bind already set
            // it from the list type.
            follow.isLiveDiscussion = true
            ll_card.background = act.resources.getDrawable(R.color.primary)
            text_pintitle.text = bindList.title
            text_pindescription.text = bindDiscussion.description
            rl_discussionheading.visibility = View.VISIBLE
            text_bookcover.setTextColor(act.resources.getColor(R.color.white))

            // The share icon gets a listener only on live cards; the card's heading holding the
            // icon is hidden otherwise.
            share_icon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The long link is shortened asynchronously; the share sheet opens only when
                    // the short link is handed back as it.
                    shortDynamicLink(bindDiscussion.dynamicLink(act)) {
                        // With no book the title collapses to an empty string, so the text still
                        // reads as a sentence with the short link at the end.
                        val shareText = "Check out the ${book?.title ?: ""} book club on QualaNor: $it"
                        // One share sheet, with the cover once it has been cached to a file.
                        share(act, shareText, coverFile?.absolutePath)
                    }

                    // Analytics is posted right away, before the shortened link arrives.
                    postAnalytics(AnalyticsPost(
                            "Home Activity",
                            "listId: ${bindList.id} , list: ${bindList.title}, bookclub: ${bindDiscussion.book?.title}",
                            "click", "bookclub_card", "",
                            "share_book_club", act.app.getBSUserId()
                    ), act)
                }
            })

        } else {

            // Resets the live styling so a holder recycled from a live list looks like a plain
            // card.
            ll_card.background = null
            rl_discussionheading.visibility = View.GONE
            text_bookcover.setTextColor(act.resources.getColor(R.color.text_primary))
        }
    }

    /**
     * Fetches the readers of the given book, stores them under "users" in prefs for ReadersPopup,
     * then opens it.
     */
    fun openMembers(v: View, bookId: Int) {
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.bookReaders(bookId).enqueue(object : Callback<List<User>> {
                    override fun onResponse(call: Call<List<User>>, resp: Response<List<User>>) {
                        // A response arriving after the activity began finishing is dropped, so no
                        // popup starts from a dying activity.
                        if (act.isFinishing) return
                        resp.body()?.let { users ->
                            saveToPrefs(v.context, "users", users)
                            v.context.startActivity(Intent(v.context, ReadersPopup::class.java))
                        }
                    }

                    // Failures are ignored, so a failed request simply opens nothing.
                    override fun onFailure(call: Call<List<User>>, t: Throwable) {
                    }
                })
            }
        }
        )
    }

    /**
     * The discussion parameter drives the spoiler key and analytics, while chatIntent reads the
     * bound field; both are the same when called from bind.
     */
    fun openDiscussion(v: View, discussion: Discussion) {
        val backListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                postAnalytics(AnalyticsPost(
                        "Home Activity",
                        "bookclub_id: ${discussion.id}, book_id: ${discussion.book?.id}",
                        "click", "bookclub_card", "back",
                        "spoiler_alert", act.app.getBSUserId()
                ), act)
                dialog.dismiss()
            }
        }
        // Proceeding records that the warning was accepted for this discussion, then opens the
        // chat.
        val proceedListener = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                postAnalytics(AnalyticsPost(
                        "Home Activity",
                        "bookclub_id: ${discussion.id}, book_id: ${discussion.book?.id}",
                        "click", "bookclub_card", "proceed",
                        "spoiler_alert", act.app.getBSUserId()
                ), act)
                // For discussion 42 the key is "spoiler_discussion_42"; commit writes
                // synchronously, so the flag is stored before the chat starts.
                PreferenceManager.getDefaultSharedPreferences(v.context).edit().putBoolean("spoiler_discussion_" + discussion.id, true).commit()
                act.startActivity(chatIntent(act, bookList))
                dialog.dismiss()
            }
        }

        val message = AlertDialog.Builder(v.context).setMessage(R.string.home_spoiler_alert_message)
        message.setTitle(R.string.home_spoiler_alert_title)
        message.setPositiveButton(R.string.home_spoiler_alert_positive, proceedListener)
        message.setNegativeButton(R.string.home_spoiler_alert_negative, backListener)

        // The dialog shows only until the flag for this discussion is set; afterwards the chat
        // opens directly.
        if (!PreferenceManager.getDefaultSharedPreferences(act).getBoolean("spoiler_discussion_" + discussion.id, false)) {
            message.show()
        } else {
            v.context.startActivity(chatIntent(act, bookList))
        }
    }

    /**
     * Wraps the lambda in SafeClickListener; every click handler in bind and uiOnlineMembers goes
     * through this helper except the cover and share icon.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }

    /**
     * Online readers are the followers whose ids appear in userIdList. The map onlineByUser is keyed by
     * the user as JSON, which ReadersPopup parses back.
     */
    fun uiOnlineMembers(users: ArrayList<User>, userIdList: ArrayList<Int>) {
        /*
        * Splits the followers into online and offline users and shows the online ones
        * */
        val readers = users.filter { user ->
            userIdList.contains(user.id)
        }
        // Every follower falls into exactly one of the two lists, since both filters test the same
        // id membership.
        val offlineUsers = users.filter  {user ->
            !userIdList.contains(user.id)
        }

        val onlineByUser = hashMapOf<String,Boolean>()

        // Each offline follower is keyed by its JSON with false, so two followers with identical
        // JSON collapse into one entry.
        if (offlineUsers.size > 0)  offlineUsers.forEach{user ->
            onlineByUser.put(Gson().toJson(user), false)
        }

        if (readers.size > 0) {
            // Each pass overwrites both avatars, so after the loop the second slot shows the last
            // online reader and the first slot the one before; with readers A, B and C, the slots
            // show B and C.
            for ((i, u) in readers.withIndex()) {
                sdw_member_two.setImageURI(u.photo)
                sdw_member_two.visibility = View.VISIBLE
                if(i != 0 && readers[i-1] != null) {
                    sdw_member_one.setImageURI(readers[i-1].photo)
                    sdw_member_one.visibility = View.VISIBLE
                } else {
                    // With a single online reader only the second avatar stays visible.
                    sdw_member_one.visibility = View.GONE
                }

                onlineByUser.put(Gson().toJson(u), true)
            }

            // The online count is shown without a plus sign and on a green circle, unlike the grey
            // "+n" member badge.
            text_membercount.text = "${readers.size}"
            text_membercount.visibility = View.VISIBLE
            text_membercount.background = act.resources.getDrawable(R.drawable.info_circle_green)

        } else {
            // With nobody online the badge goes and both avatars show their placeholders again.
            text_membercount.visibility = View.GONE
            sdw_member_one.setImageURI(null as String?)
            sdw_member_one.visibility = View.VISIBLE
            sdw_member_two.setImageURI(null as String?)
            sdw_member_two.visibility = View.VISIBLE
        }

        // online users first
        val  active_users = onlineByUser.entries.sortedByDescending { (_, value) -> value }.associate { (key, value) -> key to value }

        // The list is saved when the members are tapped, so ReadersPopup shows this club's readers
        // (every live card and club chat writes the same key).
        layout_members.setSafeOnClickListener {
            // Sorting descending on the Boolean puts true entries first, and associate keeps that
            // order, so ReadersPopup receives online readers before offline ones; the map is the
            // snapshot from this update.
            saveToPrefs(act, "users_online", active_users)
            act.startActivity(Intent(act, ReadersPopup::class.java)
            )

        }

    }

    /**
     * Runs for each online-id update, fetching the discussion's followers so uiOnlineMembers can
     * match them against the ids.
     */
    fun callbackOnlineMembers(userIdList: ArrayList<Int>) {

        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.getDiscussionFollowers(discussion.id).enqueue(object : Callback<ArrayList<User>> {
                    override fun onResponse(call: Call<ArrayList<User>>, resp: Response<ArrayList<User>>) {
                        if (!resp.isSuccessful) {
                            // A non-success response is routed through onFailure with a message of
                            // code and body, such as "404: null", so it ends up in the same log.
                            onFailure(call, Exception("${resp.code()}: ${resp.body()}"))

                        } else {
                            resp.body()?.let { users ->

                                uiOnlineMembers(users, userIdList)

                            }
                        }
                    }

                    // Errors are only logged; the avatars and badge keep whatever the last
                    // successful update showed.
                    override fun onFailure(call: Call<ArrayList<User>>, err: Throwable) {
                        Log.e(TAG, err.toString())
                    }
                })


            }

        })

    }

}

/*
 * Shows a chat header for one discussion, with its cover, its title, two member avatars and a
 * badge counting online members. Construction inflates the layout and subscribes to online user
 * ids. Each id update fetches the discussion's followers and redraws the avatars and badge from
 * the ids online. Setting discussion stores the id used by that fetch and wires the invite button.
 * Until it is set, discussionId stays 0 and the fetch asks for discussion 0.
 */
package com.qualanor.android.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.qualanor.android.QualaNorFS
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.User
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.saveToPrefs
import com.qualanor.android.setImageAndRemoveBackground
import com.qualanor.android.share
import com.qualanor.android.shortDynamicLink
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream

class BSChatToolbar(context: Context, attrs: AttributeSet?, defStyle: Int) : Toolbar(context, attrs, defStyle) {
    /**
     * Both shorter constructors end in the three-argument one, with null attrs and defStyle 0, so
     * inflation from XML and creation in code both reach the same init block.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    val sdw_cover: SimpleDraweeView

    // Loads the cover and keeps a JPEG copy in the cache dir for sharing
    var cover: String? = null
        set(value) {
            setImageAndRemoveBackground(
                sdw_cover,
                value
            ) { bitmap: Bitmap? ->
                if (bitmap == null) return@setImageAndRemoveBackground
                val fileName = "pageowl-"
                val ext = ".jpg"
                val cacheDir = sdw_cover.context.cacheDir
                // createTempFile makes a new, uniquely named file in the cache dir each time a
                // bitmap arrives, so repeated cover loads add files rather than overwrite one.
                val tmpFile = File.createTempFile(fileName, ext, cacheDir)
                FileOutputStream(tmpFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                // Stays null (no image) until a bitmap has been saved; the invite share uses
                // whatever path is set at tap time.
                bookImageShare = tmpFile.absolutePath
            }
        }
    val sdw_member_one: SimpleDraweeView

    val sdw_member_two: SimpleDraweeView

    val text_bookcover: TextView
    val text_membercount: TextView

    val img_back: ImageView

    val img_invite: ImageView

    /**
     * The cast throws ClassCastException at construction if the view is created with any context
     * other than Main.
     */
    var act: Main = context as Main

    val layout_members: LinearLayout

    var discussionId: Int = 0

    var firestore = QualaNorFS()

    var bookImageShare: String? = null

    var discussion: Discussion? = null
        set(value) {
            // Passing null leaves the previous id and invite listener in place.
            if (value != null) {
                discussionId = value.id
                img_invite.setOnClickListener {
                    // The link and the title are both read when the invite is tapped, so a later
                    // setTitle changes the shared text.
                    shortDynamicLink(value.dynamicLink(act)) { link: String ->
                        share(act, "Check out the ${getTitle()} book club on PageOwl: $link", bookImageShare)
                    }
                }
            }
        }

    /**
     * This String overload writes to the custom TextView; it does not override Toolbar's own
     * setTitle(CharSequence).
     */
    fun setTitle(value: String) {
        text_bookcover.text = value
    }

    override fun getTitle(): String {
        return text_bookcover.text.toString()
    }

    init {
        val inflater = LayoutInflater.from(context)
        // Giving this as root with attachToRoot false lets the inflated view get Toolbar layout
        // params, and addView then attaches it.
        val view = inflater.inflate(R.layout.chat_toolbar, this, false)
        addView(view)

        text_bookcover = findViewById(R.id.text_bookcover)
        text_bookcover.typeface = Typefaces.get(context, "OpenSans-Bold.ttf")

        sdw_cover = findViewById(R.id.sdw_cover)
        sdw_member_one = findViewById(R.id.sdw_member_one)
        randomUserPicPlaceholder(sdw_member_one)
        sdw_member_two = findViewById(R.id.sdw_member_two)
        randomUserPicPlaceholder(sdw_member_two)

        text_membercount = findViewById(R.id.text_membercount)
        text_membercount.typeface = Typefaces.get(context, "OpenSans-Bold.ttf")

        img_back = findViewById(R.id.img_back)
        img_invite = findViewById(R.id.img_invite)

        layout_members = findViewById(R.id.layout_members)

        // Property initializers and init blocks run in declaration order, so firestore, declared
        // above, already exists here.
        firestore.listenToOnlineUsers(::callbackOnlineMembers)
    }

    fun callbackOnlineMembers(userIdList: ArrayList<Int>) {
        // Every update of online ids starts a new follower request, and each reply redraws the
        // views with the id list it was started with.
        QualaNor().api(act, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.getDiscussionFollowers(discussionId).enqueue(object: Callback<ArrayList<User>> {
                    override fun onFailure(call: Call<ArrayList<User>>, err: Throwable) {
                        Log.e(TAG, err.toString())
                    }

                    override fun onResponse(
                        call: Call<ArrayList<User>>,
                        resp: Response<ArrayList<User>>
                    ) {
                        // An unsuccessful HTTP status is sent to onFailure, so it is logged with
                        // its code like a network error.
                        if (!resp.isSuccessful) return onFailure(
                            call,
                            Exception("${resp.code()}: ${resp.body()}")
                        )
                        // A successful reply with no body leaves the views as they were.
                        val body: ArrayList<User> = resp.body()
                            ?: return
                        uiOnlineMembers(body, userIdList)
                    }
                })
            }
        })
    }

    fun uiOnlineMembers(users: ArrayList<User>, userIdList: ArrayList<Int>) {
        // For example, followers A(id 1), B(2) and C(3) with online ids [3, 1] give online [A, C]
        // and offline [B]. Order follows the follower list, not the id list.
        val online = users.filter { userIdList.contains(it.id) }
        var offline = users.filter { !userIdList.contains(it.id) }
        val onlineMap = HashMap<String, Boolean>()

        if (offline.count() > 0) offline.forEach { onlineMap.put(Gson().toJson(it), false) }

        if (online.count() > 0) {
            // After the loop, sdw_member_two shows the last online user and sdw_member_one the one
            // before it. With online [A, C], two shows C and one shows A. With one user online,
            // one is hidden.
            online.forEachIndexed { index, user ->
                sdw_member_two.setImageURI(user.photo)
                sdw_member_two.visibility = VISIBLE
                if (index == 0) {
                    sdw_member_one.visibility = GONE
                }
                else {
                    if (online[index-1] != null) {
                        sdw_member_one.setImageURI(online[index-1].photo)
                        sdw_member_one.visibility = VISIBLE
                    }
                    else {
                        sdw_member_one.visibility = GONE
                    }
                }
                // Keys are the users as JSON, which ReadersPopup parses back; this put overwrites
                // an earlier offline value.
                onlineMap.put(Gson().toJson(user), true)
            }
            // The badge counts online followers only, not all followers.
            text_membercount.text = online.count().toString()
            text_membercount.visibility = VISIBLE
            text_membercount.background = act.getResources().getDrawable(R.drawable.info_circle_green)
        } else {
            // With nobody online the badge goes and both avatars show their placeholders again.
            text_membercount.visibility = GONE
            // The casts pick the String overload of setImageURI, since a bare null would be
            // ambiguous.
            sdw_member_one.setImageURI(null as String?)
            sdw_member_one.visibility = VISIBLE
            sdw_member_two.setImageURI(null as String?)
            sdw_member_two.visibility = VISIBLE
        }

        // Online users first
        val onlineMapSorted = onlineMap.toList().sortedBy { (key, value) -> !value }.toMap()
        // sortedBy is stable and false sorts before true, and toMap keeps that order. The list is
        // saved when the members are tapped, since every live card and club chat writes this key.
        layout_members.setOnClickListener {
            saveToPrefs(act, "users_online", onlineMapSorted)
            val intent: Intent = Intent(it.context, ReadersPopup::class.java)
            it.context.startActivity(intent)
        }
    }


    /**
     * back and sdwCover both go through this helper. Each call replaces any listener the view had
     * before.
     */
    fun active(view: View, click: OnClickListener) {
        view.setOnClickListener(click)
    }

    fun back(click: OnClickListener) {
        active(img_back, click)
    }

    fun sdwCover(click: OnClickListener) {
        active(sdw_cover, click)
    }

    public companion object {
        /**
         * Tag for Log.e when the follower request fails.
         */
        const val TAG: String = "BSChatToolbar"
    }
}

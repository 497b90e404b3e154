/*
 * Binds one user card in a list: photo, full name, a count of shared books with its plural label,
 * and a follow button tied to the user's id. Tapping the card logs an analytics event and opens
 * UserDetailPopup keyed by the user's email. Tapping the count logs a separate event, then asks
 * the QualaNor API for the books both users share. When that reply arrives, the list is written to
 * preferences under "books" and VerticalListPopup is started, so the list reaches the popup
 * through preferences and not through the intent.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.SafeClickListener
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.Typefaces
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.common.UserFollowButton
import com.qualanor.android.common.VerticalListPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.User
import com.qualanor.android.postAnalytics
import com.qualanor.android.saveToPrefs
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView

class UserTeaserVH(v: View) : RecyclerView.ViewHolder(v) {

    val pic: SimpleDraweeView = v.findViewById(R.id.pic)

    val text_username: TextView = v.findViewById<TextView>(R.id.text_username).apply {
        typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
    }

    val text_bookmatches: TextView = v.findViewById<TextView>(R.id.text_bookmatches).apply {
        typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
    }

    val text_bmatcheslabel: TextView = v.findViewById(R.id.text_bmatcheslabel)

    val follow: UserFollowButton = v.findViewById<UserFollowButton>(R.id.follow).apply {
        typeface = Typefaces.get(context, "OpenSans-Light.ttf")
    }

    /**
     * Holds the last list fetched by getBookMatchList, and this field is what gets written to
     * preferences. A null reply therefore leaves the previous list in place, which is empty before
     * the first fetch.
     */
    var booksInCommon: List<Book> = emptyList()


    /**
     * Called on every reuse of the holder; each call replaces both click listeners so they capture
     * the current user and activity rather than those of an earlier bind.
     */
    fun bind(user: User, act: Main) {

        follow.analyticsBody = AnalyticsPost("Home Activity", "", "click", "user_card_follow", "", "", act.app.BSUserId)

        pic.setImageURI(user.photo)

        text_username.text = emojiParse("${user.first_name} ${user.last_name}")

        with (itemView.context) {
            // The plural form is chosen from books_count, and the same number is passed as the
            // format argument, so a count of 1 selects the singular form and fills it with "1".
            val label = resources.getQuantityString(R.plurals.user_book_matches, user.books_count, user.books_count)
            text_bookmatches.text = user.books_count.toString()
            text_bmatcheslabel.text = label
        }

        itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // REGISTER USER CARD CLICK
                postAnalytics(AnalyticsPost("Home Activity", "user_id: ${user.id}", "click",
                        "user_card", "", "",
                        act.app.BSUserId), act)

                val context = v.context
                val intent = Intent(v.context, UserDetailPopup::class.java).apply {
                    putExtra("email", user.email)
                    putExtra("origin", "Home View")
                }
                context.startActivity(intent)
            }
        })

        text_bookmatches.setSafeOnClickListener {
            // REGISTER BOOK MATCH LIST OPENED
            postAnalytics(AnalyticsPost("Home Activity", "user_id: ${user.id}", "click",
                    "user_card_matches", "", "",
                    act.app.BSUserId), act)

            getBookMatchList(it, act, user)
        }

        follow.followedId = user.id
    }

    /**
     * Runs in two asynchronous steps: the API object is obtained first, then the request is
     * queued. The popup opens only from the reply callback, so nothing visible happens until the
     * reply arrives.
     */
    fun getBookMatchList(v: View, act: Main, user: User) {

        QualaNor().api(act, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {

                val callback = act.simpleCallback(object : SingleValueCallback<List<Book>> {
                    override fun onValue(books: List<Book>?) {

                        // Sets pub_date to null on every received book before the list is stored.
                        books?.let { it.forEach { it.pub_date = null }

                            booksInCommon = it
                        }

                        // SAVE DATA TO PREFS
                        saveToPrefs(v.context, "books", booksInCommon)

                        val context = v.context
                        val intent = Intent(v.context, VerticalListPopup::class.java).apply {
                            putExtra("title", v.context.getString(R.string.user_book_matches_list_title))
                        }

                        context.startActivity(intent)
                    }
                })

                // Requests the books shared between the signed-in user (act.app.BSUserId) and this
                // card's user.
                api.booksInCommon(act.app.BSUserId, user.id).enqueue(callback)
            }
        })
    }

    /**
     * Wraps the handler in SafeClickListener instead of setting it directly; declared inside the
     * holder, so it is only usable here.
     */
    fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
        val safeClickListener = SafeClickListener {
            onSafeClick(it)
        }
        setOnClickListener(safeClickListener)
    }
}

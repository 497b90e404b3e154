/*
 * Binds a user row in a list, from either a one-entry map of user to online flag or a bare User.
 * Both paths set the photo and a display name that can fall back to the username. Both show a
 * shared-books count only when it is above zero, and both hide the follow button when the row is
 * the signed-in user. The optional analyticsBody from the constructor is handed to the follow
 * button in init and is posted on row taps before UserDetailPopup opens with the user's email.
 * Only the map variant touches text_memberonline; bind(User) leaves it as it was.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.common.UserFollowButton
import com.qualanor.android.emojiParse
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.User
import com.qualanor.android.postAnalytics
import com.qualanor.android.randomUserPicPlaceholder
import com.facebook.drawee.view.SimpleDraweeView

/**
 * analyticsBody may be null; then taps open the detail popup without posting analytics, and the
 * follow button's analyticsBody is left unset.
 */
class UserVH(v: View, val analyticsBody: AnalyticsPost?) : RecyclerView.ViewHolder(v) {

    val pic: SimpleDraweeView = v.findViewById<SimpleDraweeView>(R.id.pic).apply {
        // randomUserPicPlaceholder is applied to the view once, when the holder is created, before
        // any bind sets an image URI.
        randomUserPicPlaceholder(this)
    }

    val text: TextView = v.findViewById<TextView>(R.id.text).apply {
        typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
    }

    val matchesContainer: View = v.findViewById(R.id.matches_container)

    val matches: TextView = v.findViewById<TextView>(R.id.matches).apply {
        typeface = Typefaces.get(context, "OpenSans-Bold.ttf")
    }

    val matchesLabel: TextView = v.findViewById<TextView>(R.id.matches_label).apply {
        typeface = Typefaces.get(context, "OpenSans-Light.ttf")
    }

    val follow: UserFollowButton = v.findViewById<UserFollowButton>(R.id.follow).apply {
        typeface = Typefaces.get(context, "OpenSans-Light.ttf")
    }

    val text_memberonline: TextView = v.findViewById<TextView>(R.id.text_memberonline)

    init {
        if (analyticsBody != null) {
            follow.analyticsBody = analyticsBody
        }
    }

    /**
     * Expects a non-empty map and reads only its first entry; an empty map throws
     * IndexOutOfBoundsException at online[0].
     */
    fun bind(onlineUser: Map<User, Boolean>) {
        // Keys and values are copied into lists so the first entry can be read by index.
        val users: ArrayList<User> = ArrayList(onlineUser.keys)
        val online: ArrayList<Boolean> = ArrayList(onlineUser.values)

        if (online[0]) {
            // MARK USER AS ONLINE
            text_memberonline.visibility = View.VISIBLE
        } else text_memberonline.visibility = View.GONE

        pic.setImageURI(users[0].photo)

        // `first name` is empty, set text to `username`

        if (users[0].first_name.isNullOrEmpty()) {
            users[0].username?.let {

                // Usernames longer than 14 characters become the fixed prefix plus their first six
                // characters, so a 20-character name keeps only characters 0–5. Names of 14
                // characters or fewer are shown whole.
                if (it.length > 14){
                    text.text = emojiParse("Slothie-" + it.substring(0, 6))
                } else {
                    text.text = emojiParse(users[0].username.toString())
                }
            }
        } else {
            text.text = emojiParse("${users[0].first_name} ${users[0].last_name}")
        }

        if (users[0].books_count > 0) {

            matchesContainer.visibility = View.VISIBLE

            matches.text = users[0].books_count.toString()
            with (itemView.context) {
                val label = resources.getQuantityString(R.plurals.user_book_matches, users[0].books_count, users[0].books_count)
                matchesLabel.text = label
            }
        } else matchesContainer.visibility = View.GONE


        // The application context must be an App for this cast. Matching ids mean the row shows
        // the signed-in user, so the follow button is hidden.
        if ((itemView.context.applicationContext as App).BSUserId == users[0].id) {
            follow.visibility = View.GONE
        } else {
            follow.visibility = View.VISIBLE
            follow.followedId = users[0].id
        }

        itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                analyticsBody?.let {
                    val context = v.context
                    // The row's context must be a Main, or this cast throws ClassCastException.
                    val act = context as Main
                    // REGISTER USER CARD CLICK
                    it.text = null
                    postAnalytics(it, act)
                }

                val context = v.context
                val intent = Intent(v.context, UserDetailPopup::class.java).apply {
                    putExtra("email", users[0].email)
                    putExtra("origin", "Search View")
                }
                context.startActivity(intent)
            }
        })
    }

    fun bind(user: User) {

        pic.setImageURI(user.photo)

        // Only a null first name falls back here, not an empty one. An empty first name therefore
        // shows as a space followed by the last name. The username path here also skips
        // emojiParse.
        if (user.first_name != null) {
            text.text = emojiParse("${user.first_name} ${user.last_name}")
        } else {
            user.username?.let {

                if (it.length > 14){
                    text.text = "Slothie-" + it.substring(0, 6)
                } else {
                    text.text = it.toString()
                }
            }
        }

        if (user.books_count > 0) {

            matchesContainer.visibility = View.VISIBLE

            matches.text = user.books_count.toString()
            with (itemView.context) {
                val label = resources.getQuantityString(R.plurals.user_book_matches, user.books_count, user.books_count)
                matchesLabel.text = label
            }
        } else matchesContainer.visibility = View.GONE


        // Same own-row check as the map variant: the follow button is hidden when the ids match;
        // otherwise it is shown and pointed at this user.
        if ((itemView.context.applicationContext as App).BSUserId == user.id) {
            follow.visibility = View.GONE
        } else {
            follow.visibility = View.VISIBLE
            follow.followedId = user.id
        }

        itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                analyticsBody?.let {
                    val context = v.context
                    val act = context as Main
                    // REGISTER USER CARD CLICK
                    it.text = null
                    postAnalytics(it, act)
                }

                val context = v.context
                val intent = Intent(v.context, UserDetailPopup::class.java).apply {
                    putExtra("email", user.email)
                    putExtra("origin", "Search View")
                }
                context.startActivity(intent)
            }
        })
    }
}

/*
 * Holds the header row of a profile list and fills it from a User. Each stat block (books,
 * followers, following) is an included layout with its own count and label views. The label text
 * and font are set once when the holder is built. bind then fills the name, photo, bio and counts.
 * It also makes the followers and following blocks open a user list screen for that user.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.common.UserListPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.font
import com.qualanor.android.models.User
import com.qualanor.android.randomUserPicPlaceholder
import com.facebook.drawee.view.SimpleDraweeView

open class ProfileTopVH (v: View) : RecyclerView.ViewHolder(v) {

    val pic: SimpleDraweeView = v.findViewById<SimpleDraweeView>(R.id.pic)
    val name: TextView = v.findViewById<TextView>(R.id.name)
    val bio: TextView = v.findViewById<TextView>(R.id.bio_description)
    /**
     * The label is set up as a side effect, and the field keeps only the count view, which bind
     * writes into.
     */
    val books: TextView = v.findViewById<View>(R.id.books).let {
        val count = it.findViewById<TextView>(R.id.count)
        it.findViewById<TextView>(R.id.label).apply {
            setText(R.string.profile_books)
            font(v.context, this, "OpenSans-Regular.ttf")
        }
        count
    }
    /**
     * The root of the block is kept so the whole block, not just the number, can take clicks.
     */
    val followersRoot: View = v.findViewById<View>(R.id.followers)
    val followers: TextView = followersRoot.let {
        val count = it.findViewById<TextView>(R.id.count)
        it.findViewById<TextView>(R.id.label).apply {
            setText(R.string.profile_followers)
            font(v.context, this, "OpenSans-Regular.ttf")
        }
        count
    }
    val followingRoot: View = v.findViewById<View>(R.id.following)
    val following: TextView = followingRoot.let {
        val count = it.findViewById<TextView>(R.id.count)
        it.findViewById<TextView>(R.id.label).apply {
            setText(R.string.profile_following)
            font(v.context, this, "OpenSans-Regular.ttf")
        }
        count
    }

    init {
        // A placeholder is set once at creation and stays visible until setImageURI loads the
        // user's photo.
        randomUserPicPlaceholder(pic)
        font(v.context, name, "OpenSans-Regular.ttf")
        font(v.context, bio, "OpenSans-Regular.ttf")
        font(v.context, books, "OpenSans-Bold.ttf")
        font(v.context, followers, "OpenSans-Bold.ttf")
        font(v.context, following, "OpenSans-Bold.ttf")
    }

    open fun bind(user: User) {
        name.text = emojiParse(user.first_name + " " + user.last_name)
        pic.setImageURI(user.photo)

        // The bio is copied to a local value so the null check also allows it to be used as
        // non-null below.
        val userBio = user.bio
        if (userBio != null) {
            bio.text = emojiParse(userBio)
        } else {
            // The bio is cleared explicitly because a recycled holder would otherwise still show
            // the previous user's bio.
            bio.text = ""
        }

        books.text = "${user.books_read}"

        // This builds a listener per list type. UserListPopup receives type 0 for followers and 1
        // for following, plus this user's id.
        val click: (type: Int) -> View.OnClickListener = { type ->
            View.OnClickListener { v ->
                val context = v.context
                val intent = Intent(v.context, UserListPopup::class.java)
                intent.putExtra("type", type)
                intent.putExtra("user_id", user.id)
                // The popup is started from the clicked view's context, not a stored one.
                context.startActivity(intent)
            }
        }

        followers.text = "${user.followers}"
        followersRoot.setOnClickListener(click(0))

        following.text = "${user.following}"
        followingRoot.setOnClickListener(click(1))
    }
}

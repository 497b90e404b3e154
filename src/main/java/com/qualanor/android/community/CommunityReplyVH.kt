/*
 * Shows one reply to a community post in a RecyclerView row: the author's photo, name, message and
 * time. The constructor finds the views, sets their typefaces and reads the local user id once.
 * bind fills these views for each reply and hides any view whose data is missing. Tapping the
 * photo opens UserDetailPopup for the reply's email. Tapping the message, or the name, which
 * forwards its tap to the message, opens CommunityEditPost only when the reply's user_id matches
 * localUser, and the edit screen gets its discussion and post ids from the holder's parent post.
 */
package com.qualanor.android.community

import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityReply
import com.qualanor.android.randomUserPicPlaceholder
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

/**
 * Every reply bound to this holder is treated as a reply to this one post, whose ids go to the
 * edit screen.
 */
class CommunityReplyVH internal constructor(v: View, val post: CommunityPost) : RecyclerView.ViewHolder(v) {
    val pic: SimpleDraweeView
    val name: TextView
    val comment: TextView
    val time: TextView
    /**
     * Read from App.BSUserId once, when the holder is built, and compared with reply.user_id on
     * each message tap.
     */
    val localUser: Int

    init {
        pic = v.findViewById(R.id.pic)
        // Gives the image a placeholder before bind is called.
        randomUserPicPlaceholder(pic)

        name = v.findViewById(R.id.name)
        val context = v.context
        name.typeface = Typefaces.get(context, "OpenSans-Semibold.ttf")

        comment = v.findViewById(R.id.comment)
        comment.typeface = Typefaces.get(context, "OpenSans-Light.ttf")

        time = v.findViewById(R.id.time)
        time.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")

        val app = context.applicationContext as App
        localUser = app.BSUserId

    }

    /**
     * A new listener is made for each bind, so the check runs against the reply shown at that
     * bind. The isReply extra carries the parent post's id, not the reply's id.
     */
    fun commentClick(reply: CommunityReply): View.OnClickListener {
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                // only the author of a reply may edit it
                if (reply.user_id == localUser) {

                    val intent = Intent(view.context, CommunityEditPost::class.java)
                    intent.putExtra("discussion", post.discussion_id)
                    intent.putExtra("isReply", post.id)
                    intent.putExtra("reply", reply)
                    view.context.startActivity(intent)
                }
            }
        }
    }

    fun bind(reply: CommunityReply) {

        // The else branch also clears a photo left from an earlier reply when this holder is
        // reused.
        if (reply.photo != null) {
            pic.setImageURI(reply.photo)
        } else {
            randomUserPicPlaceholder(pic)
        }

        pic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val intent = Intent(view.context, UserDetailPopup::class.java)
                intent.putExtra("email", reply.email)
                intent.putExtra("origin", "CommunityPostReply")
                view.context.startActivity(intent)
            }
        })

        if (reply.message != null) {
            // Html.fromHtml treats plain newlines as spaces, so they become <br/> after emoji
            // parsing; "hi\nthere" shows on two lines.
            comment.text = Html.fromHtml(emojiParse(reply.message!!).replace("\n", "<br/>"))
            comment.visibility = View.VISIBLE
            comment.setOnClickListener(commentClick(reply))
        } else {
            comment.visibility = View.GONE
        }

        if (reply.updated_at != null) {
            Log.d("DEBUG", "updated: " + reply.updated_at)
            // reuse CommunityPost's date formatting by wrapping the timestamp in a post
            val subPost = Gson().fromJson("{\"updated_at\":\"" + reply.updated_at + "\"}", CommunityPost::class.java)
            val readable = subPost.readableDate()
            if (readable != null) {
                time.text = readable
                time.visibility = View.VISIBLE
            } else {
                time.visibility = View.GONE
            }
        } else {
            time.visibility = View.GONE
        }

        // A space is added only when both names are present. "Ann" with no last name gives "Ann",
        // and no first name with "Lee" gives "Lee". If both are null, the name view is hidden.
        val author = StringBuilder()

        if (reply.first_name != null) {
            author.append(reply.first_name!!)
        }

        if (reply.last_name != null) {
            if (author.length > 0) {
                author.append(" ")
            }
            author.append(reply.last_name!!)
        }

        if (author.length > 0) {
            name.text = emojiParse(author.toString())
            name.visibility = View.VISIBLE
            // Forwarding to the message's listener applies the same author check as tapping the
            // message.
            name.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    comment.performClick()
                }
            })
        } else {
            name.visibility = View.GONE
        }
    }
}

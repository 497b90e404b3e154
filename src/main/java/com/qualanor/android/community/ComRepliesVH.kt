/*
 * Holds and fills the views of one reply row in a community thread. The constructor looks up the
 * name, comment, picture and parent layout views once, and bind then writes the reply's photo,
 * name and message into them and attaches two click listeners. Tapping the row opens
 * CommunityEditPost, but only when the given userId equals the reply's user_id. Tapping the
 * picture opens UserDetailPopup with the reply's email. Both listeners read parentPostId, which
 * bind stores, so bind must run before any tap.
 */
package com.qualanor.android.community

import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.font
import com.qualanor.android.models.CommunityReply
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.recordToMixPanel
import com.facebook.drawee.view.SimpleDraweeView

class ComRepliesVH(v: View) : RecyclerView.ViewHolder(v) {
    val post_name: TextView
    val post_comment: TextView
    val pic_post: SimpleDraweeView
    val parent_post: RelativeLayout

    init {
        //text view
        post_name = v.findViewById(R.id.post_name)
        font(v.context, post_name, "OpenSans-Bold.ttf")
        post_comment = v.findViewById(R.id.post_comment)
        font(v.context, post_comment, "OpenSans-Regular.ttf")

        //get image view and set placeholder
        pic_post = v.findViewById(R.id.pic_post)
        randomUserPicPlaceholder(pic_post)
        //parent layout
        parent_post = v.findViewById(R.id.parent_post)
    }

    lateinit var adapter: RecyclerView.Adapter<ComRepliesVH>

    companion object {
        const val TAG = "POSTS"
    }

    /**
     * Set by bind from postId when a reply is present, falling back to 0 for a null postId, and
     * sent both as the isReply extra and to recordToMixPanel.
     */
    var parentPostId = 0

    fun bind(replyPost: CommunityReply?, userId: Int, discId: Int, postId: Int?) {

        if (replyPost != null){
            Log.d(TAG, "we got in the reply post")
            pic_post.setImageURI(replyPost.photo)
            post_name.text = emojiParse(replyPost.first_name + "  " +replyPost.last_name)
            Log.d(TAG, "this is the name "+post_name.text)
            parentPostId = postId ?: 0
            replyPost.message?.let {
                // Literal backslash-n sequences in the message become br tags before Html.fromHtml
                // renders it, so stored line breaks show as real breaks.
                post_comment.text = Html.fromHtml(emojiParse(it).replace("\\n", "<br />"))

            }
        }

        // Only the reply's author can edit: the listener does nothing for a null reply or when
        // userId differs from user_id.
        val editReply = View.OnClickListener{

            if (null != replyPost){
                if (userId == replyPost.user_id) {
                    val intent = Intent(it.context, CommunityEditPost::class.java)
                    intent.putExtra("reply", replyPost)
                    intent.putExtra("discussion", discId)
                    intent.putExtra("isReply", parentPostId)
                    it.context.startActivity(intent)
                }
            }
        }
        itemView.setOnClickListener(editReply)

        val viewProfile = View.OnClickListener{
            // A null reply gives an empty email, which is still recorded and passed to the popup.
            val email = replyPost?.email ?: ""
            recordToMixPanel("View Profile", "Viewing profile $email", "image", "open", "community", "profile", it.context, parentPostId)

            val intent = Intent(it.context, UserDetailPopup::class.java)
            intent.putExtra("email", email)
            it.context.startActivity(intent)
        }
        pic_post.setOnClickListener(viewProfile)
    }
}

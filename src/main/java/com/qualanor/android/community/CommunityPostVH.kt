/*
 * Binds one community post into a recycled list row: author name and picture, message, category,
 * date, reply and like counts, an expandable list of replies, and a share button. `bind` records
 * the post in `boundPost` and then calls one binder per area. Each binder resets its own views and
 * click listeners, so a reused holder keeps nothing from its last post. The heart button's
 * `isSelected` and `tag` carry the local user's like state from `bindLikes` to its click handler.
 * The like and unlike callbacks change `post.Likes` and rebind only if the holder still shows that
 * same post object.
 */
package com.qualanor.android.community

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.dynamicLink
import com.qualanor.android.emojiParse
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.share
import com.qualanor.android.shortDynamicLink
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityPostLike
import com.qualanor.android.models.CommunityPostLikeBody
import com.qualanor.android.models.CommunityPostLikeResponse
import com.qualanor.android.models.CommunityPostLikeUser
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.io.File
import java.io.FileOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunityPostVH(v: View) : RecyclerView.ViewHolder(v) {
    companion object {
        const val TAG = "CommunityPostVH"
    }

    val pic: SimpleDraweeView = v.findViewById(R.id.pic)
    val name = v.findViewById<TextView>(R.id.name)
    val comment = v.findViewById<TextView>(R.id.comment)
    val time = v.findViewById<TextView>(R.id.time)
    val timeContainer = v.findViewById<ViewGroup>(R.id.time_container)
    val answers = v.findViewById<MaterialButton>(R.id.answers)
    val hearts = v.findViewById<MaterialButton>(R.id.hearts)
    val shares = v.findViewById<MaterialButton>(R.id.shares)
    val category = v.findViewById<Chip>(R.id.category)
    val replies = v.findViewById<ViewGroup>(R.id.replies)
    val arrow = v.findViewById<View>(R.id.arrow)

    /**
     * Read once when the holder is built. It is compared with `post.user_id` to allow editing and
     * with each like's user id to find the local user's like.
     */
    val localUser: Int = (v.context.applicationContext as App).BSUserId

    /**
     * Fonts are set once per holder, not on every bind, because recycling keeps the same views.
     */
    init {
        randomUserPicPlaceholder(pic)

        name.typeface = Typefaces.get(v.context, "OpenSans-Semibold.ttf")
        comment.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        time.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
    }

    var discId: Int = 0

    /** The post this holder shows now; a recycled holder is bound to another. */
    var boundPost: CommunityPost? = null

    /**
     * A null or empty value hides the view without clearing its old text. For example, a post
     * whose `type` is "" hides the category chip.
     */
    fun text(view: TextView, text: String?) {
        if (text.isNullOrEmpty()) view.visibility = View.GONE
        else {
            view.text = text
            view.visibility = View.VISIBLE
        }
    }

    fun bind(post: CommunityPost) {
        boundPost = post
        text(category, post.type)
        text(time, post.readableDate())

        // The parts are joined with a space only when both exist. First "Ana" and last null gives
        // "Ana". Both null gives "", so `text` hides the name.
        var fullName = ""
        if (post.first_name != null) {
            fullName += post.first_name
        }
        if (post.last_name != null) {
            if (fullName.isNotEmpty()) fullName += " "
            fullName += post.last_name
        }
        text(name, emojiParse(fullName))
        // A tap on the name does what a tap on the time row does. That toggles the replies only
        // when `bindArrow` has set a listener; otherwise the tap does nothing.
        name.setOnClickListener {
            timeContainer.performClick()
        }

        bindComment(post)
        bindPic(post)
        bindAnswersIcon(post)
        bindLikes(post)
        bindArrow(post)
        bindReplies(post)

        shares.setOnClickListener(shareClick())
    }

    // Renders this post into a JPEG screenshot and shares it together with a short dynamic link.
    fun shareClick(): View.OnClickListener {
        // Nothing happens unless the context resolves to a `Main`, which supplies the cache
        // directory, strings and snackbar.
        return object : View.OnClickListener {
            override fun onClick(view: View) {
                val context = view.context
                val main = Main.fromContext(context)
                if (main != null) {
                    // The bitmap is sized to the row as it is laid out now. The background, or
                    // white if there is none, is drawn first because JPEG keeps no transparency.
                    val bitmap = Bitmap.createBitmap(
                        itemView.width,
                        itemView.height,
                        Bitmap.Config.ARGB_8888
                    )
                    val canvas = Canvas(bitmap)
                    val bgDrawable = itemView.background
                    if (bgDrawable != null) bgDrawable.draw(canvas)
                    else canvas.drawColor(Color.WHITE)
                    itemView.draw(canvas)
                    val imageFile: File? =
                        File.createTempFile("bs_community_post_ss_", ".jpg", main.cacheDir)
                    if (imageFile != null) {
                        // JPEG quality is 90 on the 0–100 scale. The `use` block closes the stream
                        // even if compression throws.
                        FileOutputStream(imageFile).use { out ->
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                90,
                                out
                            )
                        }

                        val dynamicUri =
                            dynamicLink(
                                main,
                                "https://books.example",
                                main.getString(R.string.community_share_title)
                            ).uri
                        // The dimmed button shows that work is in progress. Full opacity comes
                        // back only when the short link arrives and the share starts.
                        view.alpha = 0.2f
                        shortDynamicLink(dynamicUri, { link ->
                            share(main, link, imageFile.absolutePath)
                            view.alpha = 1f
                        })
                    } else {
                        main.showSnack(view, R.string.community_share_error)
                    }
                }
            }
        }
    }

    fun bindComment(post: CommunityPost) {
        // Newlines become `<br/>` before `Html.fromHtml`, because HTML parsing turns raw newlines
        // into plain spaces. So "a\nb" becomes "a<br/>b" and then "a\nb" again. `toString` drops
        // any styling the HTML produced.
        var text = post.message
        if (text != null) {
            text = emojiParse(text)
            text = text.replace("\n", "<br/>")
            text = Html.fromHtml(text).toString()
        }
        text(comment, text)
        // The author of the post gets the editor, with the post and its discussion id. Anyone else
        // gets the same toggle as the time row.
        comment.setOnClickListener { v ->
            if (post.user_id == localUser) {
                val intent = Intent(v.context, CommunityEditPost::class.java)
                intent.putExtra("discussion", post.discussion_id)
                intent.putExtra("post", post)
                v.context.startActivity(intent)
            } else {
                timeContainer.performClick()
            }
        }
    }

    fun bindReplies(post: CommunityPost) {
        // Rows from the previously bound post are removed, and the replies start collapsed on
        // every bind.
        replies.removeAllViews()
        replies.visibility = View.GONE

        val replyList = post.replies
        if (replyList != null) {
            replyList.forEach { reply ->
                val view = LayoutInflater.from(itemView.context)
                    .inflate(R.layout.community_post_reply, replies, false)
                // A new reply view and holder are inflated for each reply on every bind. Each one
                // is given the parent post as well as its own reply.
                CommunityReplyVH(view, post).bind(reply)
                replies.addView(view)
            }
        }
    }

    fun bindArrow(post: CommunityPost) {
        val replyCount = post.replies?.size ?: 0

        // The arrow resets to 0°, which matches the collapsed replies set in `bindReplies`.
        arrow.rotation = 0f
        if (replyCount > 0) {
            arrow.visibility = View.VISIBLE
            timeContainer.setOnClickListener { v ->
                val show = replies.visibility != View.VISIBLE
                val state = if (show) "expand" else "collapse"
                val vis = if (show) View.VISIBLE else View.GONE

                recordToMixPanel(
                    "Expand Post",
                    "", "arrow",
                    state,
                    "community",
                    "community_post",
                    v.context,
                    post.id
                )

                // The arrow points 90° when the replies are open and 0° when they are closed,
                // turning over 120 ms.
                val angle = if (show) 90F else 0F
                arrow.animate().rotation(angle).setDuration(120).start()
                replies.visibility = vis

            }
        } else {
            arrow.visibility = View.GONE
            // The listener is cleared so that taps forwarded from the name or comment do nothing
            // when there are no replies.
            timeContainer.setOnClickListener(null)
        }
    }

    fun bindPic(post: CommunityPost) {
        if (post.photo != null) pic.setImageURI(post.photo)
        else randomUserPicPlaceholder(pic)

        pic.setOnClickListener { v ->
            val intent = Intent(v.context, UserDetailPopup::class.java)
            intent.putExtra("email", post.email)
            intent.putExtra("origin", "CommunityPost")
            v.context.startActivity(intent)
        }
    }

    fun bindLikes(post: CommunityPost) {
        // With likes 5 and 7, where 7 belongs to the local user, the heart shows "2", is selected,
        // and has tag 7. The unlike request later sends that id.
        val likeCount = post.Likes?.size ?: 0
        if (likeCount > 0) {
            hearts.text = likeCount.toString()
            val like = post.Likes?.find { it.User.id == localUser }
            if (like != null) {
                hearts.isSelected = true
                hearts.tag = like.id
            } else {
                hearts.isSelected = false
                hearts.tag = null
            }
        } else {
            // With no likes the heart is unselected. A tap therefore takes the like path and never
            // reads the tag.
            hearts.text = ""
            hearts.isSelected = false
        }
        // This ends the dimmed state set by a click, whether the bind comes from a new post or
        // from a like or unlike callback.
        hearts.alpha = 1f

        hearts.setOnClickListener { v ->
            val callback = object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    // The selected state picks the request. Unlike sends the stored like id. Like
                    // sends the post id with the local user id.
                    if (hearts.isSelected) {
                        api.unlikePost(hearts.tag as Int)
                            .enqueue(unlikeCallback(post))
                    } else {
                        api.likePost(CommunityPostLikeBody(post.id, localUser))
                            .enqueue(likeCallback(post))
                    }
                }
            }

            // The heart stays dimmed until a callback calls `bindLikes` or `onFailure`.
            hearts.alpha = 0.2f
            QualaNor().api(v.context, callback)
        }
    }

    fun unlikeCallback(post: CommunityPost): Callback<String> {
        // Read as the request is made: by the answer the holder may show another post.
        val likeId = hearts.tag
        return object : Callback<String> {
            override fun onResponse(call: Call<String>, resp: Response<String>) {
                // A non-success status goes to `onFailure`, which logs it and restores opacity.
                // `post.Likes` stays unchanged.
                if (!resp.isSuccessful) onFailure(
                    call,
                    Exception("${resp.code()}: ${resp.body()}")
                )
                else {
                    // Rebinding afterwards deselects the heart, because the local user's like is
                    // no longer in the list; a holder showing another post by now is left to it.
                    post.Likes?.removeAll { it.id == likeId }
                    if (boundPost === post) bindLikes(post)
                }
            }

            override fun onFailure(call: Call<String>, err: Throwable) {
                Log.e(TAG, err.toString())
                hearts.alpha = 1f
            }
        }
    }

    fun likeCallback(post: CommunityPost): Callback<CommunityPostLikeResponse> {
        return object : Callback<CommunityPostLikeResponse> {
            override fun onResponse(
                call: Call<CommunityPostLikeResponse>,
                resp: Response<CommunityPostLikeResponse>
            ) {
                if (!resp.isSuccessful) onFailure(
                    call,
                    Exception("${resp.code()}: ${resp.body()}")
                )
                else {
                    // The returned id becomes the new like's id, so a later unlike can send it. If
                    // `Likes` was null, a new list is created and stored on the post first.
                    val respObj = resp.body()!!
                    (post.Likes ?: arrayListOf<CommunityPostLike>().also { post.Likes = it }).add(
                        CommunityPostLike(
                            respObj.id,
                            CommunityPostLikeUser(localUser)
                        )
                    )
                    // The identity check (`===`) means a holder rebound to an equal but different
                    // post object is not redrawn.
                    if (boundPost === post) bindLikes(post)
                }
            }

            override fun onFailure(call: Call<CommunityPostLikeResponse>, err: Throwable) {
                Log.e(TAG, err.toString())
                hearts.alpha = 1f
            }
        }
    }

    fun bindAnswersIcon(post: CommunityPost) {
        val replyCount = post.replies?.size ?: 0
        // A post with no replies shows no number, rather than "0".
        if (replyCount > 0) {
            answers.text = replyCount.toString()
        } else answers.text = ""

        answers.setOnClickListener { v ->
            val label = "Replying to ${post.id}"
            recordToMixPanel(
                "Start New Reply",
                label,
                "text_box",
                "open",
                "community",
                "community_post",
                v.context,
                post.id
            )

            // The editor is opened in reply mode, with the discussion id and this post's id under
            // `isReply`.
            val intent = Intent(v.context, CommunityEditPost::class.java)
            intent.putExtra("discussion", post.discussion_id)
            intent.putExtra("isReply", post.id)
            v.context.startActivity(intent)
        }

    }
}

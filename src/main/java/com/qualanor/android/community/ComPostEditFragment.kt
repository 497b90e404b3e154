/*
 * Drives a screen for writing, editing or deleting a community discussion post or reply, chosen by
 * the fragment arguments. A post or reply argument loads its message into the editor and relabels
 * the submit button Update, while a parent post id turns a new message into a reply. onClick picks
 * the action from the tapped button's text; the create and update helpers build a CommunityPutPost
 * via payload and send it through the QualaNor API. On success a shared-preferences flag marks the
 * community feed dirty and the host activity finishes. Views bound in onCreateView must exist
 * before onActivityCreated reads arguments and calls ui.
 */
package com.qualanor.android.community

import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.common.SingleFragmentPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.hideKbd
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityPutPost
import com.qualanor.android.models.CommunityReply
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.chip.ChipGroup
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComPostEditFragment : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "POSTS"
        const val ARG_POST = "postId"
        const val ARG_REPLY = "replyId"
        const val ARG_DISC = "discId"
        /**
         * Read as an Int parent post id, not a boolean; a value above zero makes a new message a
         * reply to that post.
         */
        const val ARG_REPLY_POST = "isReply"
    }

    lateinit var countText: TextView

    var postMessage:String = ""

    /**
     * Holds the edited post's id or the parent post's id; zero means neither, which makes Submit
     * create a new post.
     */
    var postId:Int = 0
    var replyId:Int = 0
    var discussionId:Int = 0
    var userId:Int = 0
    var userPhoto = ""
    var editedPost: CommunityPost? = null
    /**
     * A non-null value makes Update send a reply edit rather than a post edit.
     */
    var editedReply: CommunityReply? = null

    lateinit var pic_profile: SimpleDraweeView
    lateinit var user_comment: EditText
    lateinit var delete: TextView
    lateinit var submit: TextView
    lateinit var scroll:View
    lateinit var type:ChipGroup
    lateinit var error: ErrorView
    lateinit var loading: BSLoading

    override fun onCreateView(
            li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = li.inflate(R.layout.community_disc_editpost, container, false)
        pic_profile = view.findViewById(R.id.pic_profile)
        randomUserPicPlaceholder(pic_profile)
        countText = view.findViewById(R.id.count)
        user_comment = view.findViewById(R.id.user_comment)
        delete = view.findViewById(R.id.delete)
        delete.setOnClickListener(this)
        submit = view.findViewById(R.id.submit)
        submit.setOnClickListener(this)
        scroll = view.findViewById<View>(R.id.scroll)
        error = view.findViewById<ErrorView>(R.id.error)
        type = view.findViewById(R.id.type)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act = activity as SingleFragmentPopup?
        user_comment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Example: after typing 57 characters the counter shows "57/200".
                if(user_comment.text.isNotEmpty()) submit.isEnabled = true
                countText.text = "${user_comment.length()}/200"
            }
        })
        if(act != null) {
            // Falls back to 0 when no user id is stored.
            userId = PreferenceManager.getDefaultSharedPreferences(act).getInt(act.getString(R.string.pref_user_id), 0)
            userPhoto = PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.pref_user_pic), "") ?: ""
        }
        val post:CommunityPost? = arguments?.getParcelable(ARG_POST)
        if(post!=null) {
            postId = post.id
            postMessage = post.message ?:""
            submit.text = "Update"
            delete.visibility = View.VISIBLE
            editedPost = post
        }
        // Read after the post argument, so if both are given, the reply's message is the one
        // edited and editedReply makes Update edit the reply.
        val reply:CommunityReply? = arguments?.getParcelable(ARG_REPLY)
        if(reply!=null) {
            replyId = reply.id
            postMessage = reply.message ?: ""
            submit.text = "Update"
            delete.visibility = View.VISIBLE
            editedReply = reply
        }
        val parentPostId:Int = arguments?.getInt(ARG_REPLY_POST) ?: 0
        if(parentPostId>0) {
            postId = parentPostId
        }

        // Also 0 when the key is missing.
        arguments?.let { discussionId = it.getInt(ARG_DISC) }

        // Runs after all arguments are read, so the hint and loaded text match the mode.
        ui()
    }

    fun ui() {
        pic_profile.setImageURI(userPhoto)
        if(postId>0) user_comment.hint = "Reply to post"
        else user_comment.hint = "Start a new discussion"
        // Stored messages hold literal backslash-n sequences; they become <br /> for display and
        // newlines for counting, so "Hi\nthere" shows on two lines and counts 8 characters.
        val toEdit = emojiParse(postMessage)
        user_comment.setText(Html.fromHtml(toEdit.replace("\\n", "<br />")))
        countText.text = (Html.fromHtml(toEdit.replace("\\n", "\n")).length).toString() + "/200"
        // setText above fires the TextWatcher, which enables Submit for any non-empty text;
        // disabling afterwards keeps a freshly loaded message from being resent before the user
        // edits it.
        submit.isEnabled = false
        for (button in arrayOf(submit, delete)) {
            button.setOnClickListener(this)
        }
    }

    /**
     * parentId names the post being replied to and editedId the item being changed; both are null
     * when creating a post. With no chip checked, checkedChipId matches none of the cases and the
     * type is "other".
     */
    fun payload(parentId: String?, editedId: String?): CommunityPutPost {
        val message = user_comment.text.toString()
        val postType = when(type.checkedChipId) {
            R.id.rec -> "recommendation"
            R.id.challenge -> "challenge"
            R.id.ask -> "ask"
            else -> "other"
        }
        return CommunityPutPost(
                discussionId = discussionId,
                message = message,
                userId = userId,
                replyId = parentId, // of the post this a reply to
                postId = editedId,
                type = postType)
    }

    /**
     * isReply only chooses the endpoint; both endpoints get the same body from payload.
     */
    fun updateData(isReply:Boolean, parentId: String?, editedId: String?) {
        val act = activity
        if(act != null) {

            val body = payload(parentId, editedId)
            val done = object : Callback<Any> {
                override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                    if (!resp.isSuccessful) {
                        // Non-success responses share the failure path, so the screen stays
                        // open with the text either way and only success marks the feed dirty.
                        onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    } else {
                        markDirtyCommunityFeed()
                        act.finish()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.e(TAG, t.toString())
                    // Re-enables the Submit button that onClick disabled, so the user can retry
                    // with the text still in the editor.
                    submit.isEnabled = true
                    Main.fromContext(act)?.showSnack(submit, R.string.error_generic)
                }
            }

            // The API object arrives asynchronously, so the request is only enqueued once ready is
            // called.
            QualaNor().api(act, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    if (isReply) {
                        api.updateReply(discussionId, body).enqueue(done)
                    } else {
                        api.updatePost(discussionId, body).enqueue(done)
                    }
                }
            })
        }
    }

    /**
     * The four helpers differ only in arguments: createReply sends (parent, null), updateReply
     * (parent, reply), updatePost (null, post) and createPost (null, null).
     */
    fun createReply() {
        updateData(true, postId.toString(), null)
    }
    fun updateReply() {
        updateData(true, postId.toString(), replyId.toString())
    }
    fun updatePost() {
        updateData(false, null, postId.toString())
    }
    fun createPost() {
        updateData(false, null, null)
    }

    /**
     * Deactivates the reply when replyId is above zero, else the post. A failed request still
     * finishes the activity but leaves the feed flag unset.
     */
    fun deletePost() {
        val act = activity
        if(act != null) {

            val done = object : Callback<Any> {
                override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                    if (!resp.isSuccessful) {
                        onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    } else {
                        markDirtyCommunityFeed()
                        act.finish()
                    }
                }
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.e(TAG, t.toString())
                    act.finish()
                }
            }

            QualaNor().api(act, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    var whichId = postId
                    if(replyId>0) whichId = replyId
                    api.deactivatePost(discussionId, whichId).enqueue(done)
                }
            })
        }
    }

    /**
     * apply writes the flag asynchronously, so finishing the activity right after does not wait on
     * disk.
     */
    fun markDirtyCommunityFeed() {
        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
                    .edit().putBoolean("community_pref_dirty_feed", true).apply()
        }
    }

    override fun onClick(v: View) {
        // Chooses the action from the button label; text other than these three labels does
        // nothing.
        when((v as TextView).text) {
            "Update" -> {
                when(editedReply) {
                    // Editing the post
                    null -> {
                        updatePost()
                    }
                    // Editing a reply
                    else -> {
                        updateReply()
                    }
                }
            }
            "Delete" ->{
                deletePost()
            }
            "Submit" -> {
                // Disabled before the request so repeated taps cannot send duplicates; the failure
                // callback turns it back on.
                submit.isEnabled = false
                when {
                    // First post
                    postId <= 0 -> {
                        createPost()
                    }
                    // Subsequent replies
                    else -> {
                        createReply()
                    }
                }
                hideKbd(v)
            }
        }
    }
}

/*
 * Shows one community post with its replies in a popup and lets the user reply to it or edit their
 * own post. onCreateView binds the views. onActivityCreated reads the user's id and photo from the
 * default shared preferences and assigns the post passed in the arguments. The post setter renders
 * through setupUI, which also copies postId, discId and repliesList for the adapter and the click
 * handler. onResume calls refreshData, which fetches the post by postId and assigns the response
 * to post, so the screen is re-rendered.
 */
package com.qualanor.android.community

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.SingleFragmentPopup
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityReply
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.qualanor.android.emojiParse
import com.qualanor.android.getFont
import com.qualanor.android.randomUserPicPlaceholder
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.TypeCastException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComRepliesFragment : Fragment(), View.OnClickListener {

    lateinit var post_name: TextView
    lateinit var post_comment: TextView
    lateinit var pic_post: SimpleDraweeView
    lateinit var pic_profile: SimpleDraweeView
    lateinit var user_comment: EditText
    lateinit var loading: BSLoading
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var view_replies: RecyclerView
    lateinit var parent_post: RelativeLayout
    lateinit var nestedScrollView: NestedScrollView

    var postId: Int = 0
    /**
     * Every assignment calls setupUI, which touches the lateinit views, so this may only be set
     * after onCreateView has run.
     */
    var post:CommunityPost?=null
        set(value) {
            field = value
            setupUI()
        }

    var userId: Int = 0

    var userPhoto = ""
    var discId: Int = 0
    /**
     * setupUI replaces this list as a whole, and the adapter reads it at bind time, so rows always
     * reflect the last rendered post.
     */
    var repliesList: List<CommunityReply> = arrayListOf()
    lateinit var adapter: RecyclerView.Adapter<ComRepliesVH>

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        var root = li.inflate(R.layout.community_disc_pushnot, container, false)

        post_name = root.findViewById(R.id.post_name)
        getFont(root.context, post_name, "OpenSans-Bold.ttf")

        post_comment = root.findViewById(R.id.post_comment)
        getFont(root.context, post_comment, "OpenSans-Regular.ttf")

        pic_post = root.findViewById(R.id.pic_post)
        randomUserPicPlaceholder(pic_post)

        pic_profile = root.findViewById(R.id.pic_profile)
        randomUserPicPlaceholder(pic_profile)

        user_comment = root.findViewById(R.id.user_comment)
        user_comment.setOnClickListener(this)

        parent_post = root.findViewById(R.id.parent_post)
        parent_post.setOnClickListener(this)


        loading=root.findViewById(R.id.loading)
        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout)
        nestedScrollView = root.findViewById(R.id.scroll)
        view_replies = root.findViewById(R.id.view_replies)
        view_replies.setHasFixedSize(true)
        view_replies.layoutManager = LinearLayoutManager(root.context, LinearLayoutManager.VERTICAL, false)
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The listener is registered before super, so a pull-to-refresh runs the same fetch as
        // onResume.
        swipeRefresh.setOnRefreshListener { refreshData() }
        super.onActivityCreated(savedInstanceState)
        var act = activity as SingleFragmentPopup?
        user_comment.setOnClickListener(this)

        if (act != null) {
            // Falls back to 0 when no id is stored; onClick compares this value with the post
            // author's id.
            userId = PreferenceManager.getDefaultSharedPreferences(act).getInt(act.getString(R.string.pref_user_id), 0)
            userPhoto = PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(R.string.pref_user_pic), "") ?: ""
            pic_profile.setImageURI(userPhoto)
        }
        arguments?.let {
            // The post is assigned only when the argument holds one, so setupUI runs here only in
            // that case.
            val post = it.getParcelable(ARG_POST)as CommunityPost?
            if (post != null) {
                this.post = post
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onActivityCreated, so the post is
        // reloaded each time the fragment returns to view.
        refreshData()
    }

    //------------------------------------------------------------------------------------------------

    fun refreshingOff() {
        val activity = this.activity
        // UI updates are skipped once the activity is gone or finishing.
        activity?.takeIf { !it.isFinishing }?.let {
            swipeRefresh.setRefreshing(false)
            loading.hide()
        }
    }

    fun refreshData() {
        // Throws when the fragment is not attached, so refreshData needs a live host activity.
        var act = this.activity as SingleFragmentPopup?
                ?: throw TypeCastException("null cannot be cast to non-null type com.qualanor.android.common.SingleFragmentPopup")
        loading.show()
        getPost(act)
    }

    fun setupUI() {
        // A new adapter is built on each render; it reads repliesList, userId, discId and postId
        // from the fragment when it binds, not when it is created.
        val adapter = object : RecyclerView.Adapter<ComRepliesVH>() {
            override fun getItemCount() = repliesList.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComRepliesVH {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.community_disc_replies, parent, false)
                return ComRepliesVH(view)
            }

            override fun onBindViewHolder(holder: ComRepliesVH, pos: Int) {
                holder.bind(repliesList[pos], userId, discId, postId)
            }
        }
        post?.let {
            this.discId = it.discussion_id
            this.postId = it.id
            // A post with null replies is treated as having none.
            repliesList = it.replies?:  arrayListOf()
            // The adapter is attached once there is at least one reply, and again on each later
            // load, so a list emptied since is shown empty.
            if (repliesList.size > 0 || view_replies.adapter != null) {
                this.adapter = adapter
                view_replies.adapter = adapter
            }


            pic_post.setImageURI(it.photo)
            post_name.setText(emojiParse(it.first_name + " " + it.last_name))
            val message = it.message
            if (message!=null){
                // Replaces the two-character sequence backslash-n with HTML breaks before parsing,
                // so the text "a\nb" renders as two lines.
                post_comment.setText(Html.fromHtml(emojiParse(message).replace("\\n", "<br />")))
                // The swipe and loading indicators are cleared only here, when the post has a
                // message.
                refreshingOff()
            }
        }
        // Scrolls to the bottom after each render so the newest replies are in view.
        nestedScrollView.fullScroll(View.FOCUS_DOWN)
    }

    //-  Network Calls --------------------------------------------------------------------------------------------

    fun getPost(act: SingleFragmentPopup) {
        val  onResult = object: Callback<CommunityPost> {
            override fun onResponse(call: Call<CommunityPost>, resp: Response<CommunityPost>) {
                    val activity = activity
                    // A response that arrives after the activity has closed is dropped.
                    if (activity == null || activity.isFinishing) {return}
                    // A non-success status goes to onFailure as an exception such as "404: null",
                    // because Retrofit gives a null body for error responses.
                    if (!resp.isSuccessful){onFailure(call, Exception(resp.code().toString(  )+ ": " + resp.body().toString())
                    )}
                    else{
                        // Assigning post re-renders the screen through its setter.
                        post = resp.body()
                    }
            }

            override fun onFailure(call: Call<CommunityPost>, t: Throwable) {
                // Failures are only logged, so the loading indicator stays as it is.
                Log.e("BookReviewFragmentLog", t.toString())

            }
        }


        // The request is sent once QualaNor supplies the API methods, using the postId from the
        // last render.
        QualaNor().api(act, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.getPost(postId).enqueue(onResult)
            }
        })
    }

    companion object {
        const val TAG = "POSTS"
        const val ARG_POST = "post"
    }

    override fun onClick(v: View) {
        Log.d(TAG, "Get the id of view " + v.id)
        when (v.id) {
            R.id.user_comment -> {
                val intent = Intent(v.context, CommunityEditPost::class.java)
                // A reply carries the discussion id, with the parent post's id under "isReply".
                intent.putExtra("discussion", discId)
                intent.putExtra("isReply", postId)
                v.context.startActivity(intent)
            }
            R.id.parent_post -> {
                // Reads the post last loaded from the network, so an edit starts from its
                // current text.
                var post = this.post
                if (post!=null){
                    // Only the post's author can open the editor; a click from anyone else does
                    // nothing.
                    if (post.user_id==userId){
                        val intent = Intent(v.context, CommunityEditPost::class.java)
                        intent.putExtra("post", post)
                        intent.putExtra("discussion", discId)
                        v.context.startActivity(intent)
                    }
                }
            }
        }
    }


}

/*
 * Shows the community discussion feed in a list, loading suggested users first and then the
 * "community" discussion, whose posts go to CommunityAdapter along with a filter. refresh() shows
 * the loading view and requests suggested users; whether that succeeds or fails, it moves on to
 * refreshDiscussionView(), whose callback stores discId and posts and then calls
 * refreshDiscussionAdapter(). On resume or unhide, the pause time and a dirty-feed preference
 * decide whether the feed reloads. On first creation, push arguments can open a post's replies, or
 * a search screen followed by a user popup.
 */
package com.qualanor.android.community

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.CommunityViewReply
import com.qualanor.android.common.ErrorView
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.listing.FeedlyItemClick
import com.qualanor.android.listing.Listing
import com.qualanor.android.listing.Search
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.DiscussionFeed
import com.qualanor.android.models.User
import com.qualanor.android.randomUserPicPlaceholder
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.services.QualaNor
import com.facebook.drawee.view.SimpleDraweeView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CommunityFragment : Fragment() {

    lateinit var adapter: CommunityAdapter
    lateinit var loading: BSLoading
    lateinit var recycler: RecyclerView
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var error: ErrorView

    /**
     * Posts from the last feed that arrived, each stamped with its discussion id; a reload that
     * returns no feed leaves them unchanged.
     */
    var posts: List<CommunityPost> = listOf()

    lateinit var pic_profile: SimpleDraweeView
    lateinit var user_comment: EditText

    /**
     * Read from preferences in onActivityCreated, 0 when none is stored; sent with the
     * suggested-users request and with analytics.
     */
    var userId: Int = 0
    var userPhoto: String = ""
    /**
     * Id of the first discussion feed; stays 0 until a feed arrives, and is passed to the editor
     * even while it is 0.
     */
    var discId: Int = 0

    companion object {
        const val TAG = "CommunityFragment"
        /**
         * Boolean preference; when true on resume the feed reloads, and every adapter refresh
         * removes it.
         */
        const val PREF_DIRTY_FEED = "community_pref_dirty_feed"
        const val ARG_FILTER = "arg_filter"

        const val ARG_PUSHTYPE = "arg_pushtype"
        const val ARG_PUSHID = "arg_pushid"
    }

    /**
     * Only binds views; the adapter and all loading wait for onActivityCreated, so no callback may
     * run before that.
     */
    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = li.inflate(R.layout.community_fragment_disc, container, false)

        recycler = root.findViewById(R.id.recycler)
        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout)
        error = root.findViewById(R.id.error)
        loading = root.findViewById(R.id.loading)

        pic_profile = root.findViewById(R.id.pic_profile)
        randomUserPicPlaceholder(pic_profile)
        user_comment = root.findViewById(R.id.user_comment)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host activity must be a Listing, since this cast throws otherwise.
        val ctx = activity as Listing
        super.onActivityCreated(savedInstanceState)

        // An empty string is used when no picture is stored.
        userPhoto = PreferenceManager.getDefaultSharedPreferences(ctx).getString(getString(R.string.pref_user_pic), "") ?: ""
        userId = PreferenceManager.getDefaultSharedPreferences(ctx).getInt(getString(R.string.pref_user_id), 0)
        pic_profile.setImageURI(userPhoto)

        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(ctx)
        // The adapter exists only from here on, and the callbacks in refresh() and
        // refreshDiscussionView() rely on it.
        adapter = CommunityAdapter(FeedlyItemClick(ctx))
        recycler.adapter = adapter

        user_comment.setOnClickListener { onUserCommentClick() }
        swipeRefresh.setOnRefreshListener { refresh() }

        // A push screen opens once; a recreated fragment keeps its arguments but opens none again.
        arguments?.takeIf { savedInstanceState == null }?.let { args ->
            args.getString(ARG_PUSHTYPE)?.let { pushType ->
                when (pushType) {
                    "post" -> {
                        // getInt returns 0 when ARG_PUSHID is missing, so the id > 0 check opens
                        // nothing in that case.
                        arguments?.let {
                            val id = it.getInt(ARG_PUSHID)
                            activity?.let { ctx ->
                                if (id > 0) {
                                    val intent = Intent(ctx, CommunityViewReply::class.java).apply {
                                        putExtra("id", id)
                                    }
                                    ctx.startActivity(intent)
                                }
                            }
                        }
                    }
                    "follow" -> {
                        arguments?.let {
                            val id = it.getInt(ARG_PUSHID)
                            activity?.let { ctx ->
                                if (id > 0) {

                                    // open the search screen on the readers tab
                                    Intent(ctx, Search::class.java).apply {
                                        putExtra("search_tab", Search.TAB_USERS)
                                        ctx.startActivity(this)
                                    }

                                    // and show them who followed them
                                    Intent(ctx, UserDetailPopup::class.java).apply {
                                        putExtra("userId", id)
                                        putExtra("origin", "Push Notification Follow")
                                        ctx.startActivity(this)
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // The initial load runs on every activity creation, whether or not a push screen was
        // opened.
        refresh()
    }

    override fun onPause() {
        super.onPause()
        paused()
    }

    /**
     * 0 means the fragment has never paused, so the first resume does not count as stale.
     */
    var pausedTs: Long = 0
    fun paused() {
        pausedTs = System.currentTimeMillis()
    }

    override fun onResume() {
        super.onResume()
        resumed()
    }

    /**
     * Reloads the feed when the dirty flag is set, or when more than 30 000 ms have passed since
     * the last pause. For example, a pause at 10 000 and a resume at 45 000 gives a gap of 35 000
     * and reloads, while a resume at 30 000 does not.
     */
    fun resumed() {
        activity?.let { ctx ->
            val dirty = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_DIRTY_FEED, false)
            Log.d(TAG, "CommunityFragment resumed, dirty? $dirty")
            if (dirty) {
                refreshDiscussionView()
            }
            else if ( pausedTs > 0 && (System.currentTimeMillis() - pausedTs) > (30 * 1000) ) {
                refreshDiscussionView()
            }
        }
    }

    /**
     * Hiding or showing a fragment does not call onPause or onResume, so the same staleness
     * tracking is mirrored here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if ( hidden )
            paused()
        else
            resumed()
    }

    /**
     * Starts the post editor for discId, logging the tap to analytics first.
     */
    fun onUserCommentClick() {
        activity?.let { ctx ->
            recordToMixPanel(
                "Start new Post",
                "Start New Discussion",
                "text_box",
                "open",
                "community",
                "community_post",
                ctx,
                userId
            )
            val intent = Intent(ctx, CommunityEditPost::class.java).apply {
                putExtra("discussion", discId)
            }
            ctx.startActivity(intent)
        }
    }

    /**
     * A failed suggested-users request still loads the discussion, so the feed can appear without
     * suggestions.
     */
    fun refresh() {
        val usersCallback = object : Callback<ArrayList<User>> {
            override fun onResponse(call: Call<ArrayList<User>>, resp: Response<ArrayList<User>>) {
                // Returns when the fragment has no activity (activity is null, so the comparison
                // is true) or when the activity is finishing.
                if (activity?.isFinishing != false) return
                if (!resp.isSuccessful) {
                    // A non-success HTTP status is routed to the same path as a network failure.
                    onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    return
                }
                // A null body becomes an empty user list.
                adapter.users(resp.body() ?: arrayListOf())
                refreshDiscussionView()
            }

            override fun onFailure(call: Call<ArrayList<User>>, err: Throwable) {
                Log.e(TAG, err.toString())
                refreshDiscussionView()
            }
        }

        activity?.let {
            error.hide()
            loading.show()
            // The loading view shown here is hidden only by the callbacks in
            // refreshDiscussionView().
            QualaNor().api(it) { api -> api.suggestedUsers(userId).enqueue(usersCallback) }
        }
    }

    fun refreshDiscussionAdapter() {
        // Throws if the fragment is detached; its only caller is the feed callback, after that
        // callback's activity check.
        val ctx = activity!!

        // clear the dirty feed flag
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .remove(PREF_DIRTY_FEED)
            .apply()

        // either pass on what's currently showing
        // or what's in arguments
        val filter = when {
            // An adapter filter of "books" is kept; an empty one falls back to ARG_FILTER, and
            // then to "" when no argument is set.
            adapter.filter.isNotEmpty() -> adapter.filter
            else -> arguments?.getString(ARG_FILTER) ?: ""
        }

        adapter.discussion(posts, filter)
    }

    fun refreshDiscussionView() {
        // Unlike refresh(), this does not show the loading view, so reloads started from resumed()
        // run without it.
        val feedCallback = object : Callback<List<DiscussionFeed>> {
            override fun onResponse(call: Call<List<DiscussionFeed>>, resp: Response<List<DiscussionFeed>>) {
                if ( activity?.isFinishing != false) return

                // without a feed the current posts are kept
                val feed = resp.body()?.firstOrNull()
                if (feed != null) {
                    discId = feed.id
                    // Each post object is changed in place to carry the feed id, and null Posts
                    // gives an empty list.
                    posts = feed.Posts?.map { it.discussion_id = feed.id ; it }  ?: listOf()
                }

                refreshDiscussionAdapter()
                loading.hide()
                swipeRefresh.isRefreshing = false
            }

            // The error view is shown, but the adapter keeps the posts it already has.
            override fun onFailure(call: Call<List<DiscussionFeed>>, err: Throwable) {
                Log.e(TAG, err.toString())
                swipeRefresh.isRefreshing = false
                loading.hide()
                error.icon(R.drawable.no_internet).text(R.string.error_no_results).show()
            }
        }

        activity?.let {
            QualaNor().api(it) { api -> api.getDiscussion("community").enqueue(feedCallback) }
        }
    }
}

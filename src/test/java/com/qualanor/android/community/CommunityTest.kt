package com.qualanor.android.community

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.R
import com.qualanor.android.common.CommunityEditPost
import com.qualanor.android.common.CommunityViewReply
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityPostLikeBody
import com.qualanor.android.models.CommunityPutPost
import com.qualanor.android.models.UserFollow
import com.qualanor.android.people.texts
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class CommunityTest : AppTest() {

    val app get() = RuntimeEnvironment.getApplication()
    val api get() = QualaNor().client(app, null)
    lateinit var listing: ActivityController<Listing>
    val recycler get() = listing.get().findViewById<RecyclerView>(R.id.recycler)

    /** The Community tab, as Listing opens it for qualanor://section/community (optionally ?type=). */
    fun community(type: String? = null, postCount: Int = 2): List<CommunityPostVH> {
        val intent = Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.community)
        if (type != null) intent.putExtra(Listing.EXTRA_PUSH_TYPE, type)
        listing = Robolectric.buildActivity(Listing::class.java, intent).setup()
        assertTrue(settle { posts().size == postCount })
        return posts()
    }

    fun posts(): List<CommunityPostVH> = (0 until recycler.childCount)
        .map { recycler.getChildViewHolder(recycler.getChildAt(it)) }.filterIsInstance<CommunityPostVH>()

    fun comments() = posts().map { it.comment.text.toString() }

    fun <T : android.app.Activity> next(c: Class<T>): T =
        Robolectric.buildActivity(c, shadowOf(app).nextStartedActivity.also { assertEquals(c.name, it.component?.className) }).setup().get()

    fun editor(): Pair<CommunityEditPost, ComPostEditFragment> = next(CommunityEditPost::class.java).let {
        it to it.supportFragmentManager.findFragmentById(R.id.container) as ComPostEditFragment
    }

    fun serverPost(id: Int): CommunityPost = api.getPost(id).execute().body()!!

    fun feed() = listing.get().supportFragmentManager.fragments.filterIsInstance<CommunityFragment>().single()

    fun opened(id: Int) = Robolectric.buildActivity(CommunityViewReply::class.java, Intent(app, CommunityViewReply::class.java).putExtra("id", id)).setup()

    // J44: Ada browses the feed: newest first, category chips, hearts, and a post's replies.
    @Test
    fun feedShowsPostsWithChipsLikesAndExpandableReplies() {
        signIn()
        val (challenge, ask) = community()
        assertEquals("Challenge: read one poetry book this month.", challenge.comment.text.toString())
        assertEquals("challenge", challenge.category.text.toString())
        assertEquals("", challenge.hearts.text.toString())
        assertEquals("ask", ask.category.text.toString())
        assertEquals("1", ask.hearts.text.toString())
        assertTrue(ask.hearts.isSelected)
        assertEquals("1", ask.answers.text.toString())
        assertTrue(texts(recycler).containsAll(listOf("Chloe Martin", "Dev Patel"))) // readers row

        assertEquals(View.GONE, ask.replies.visibility)
        ask.timeContainer.performClick()
        assertEquals(View.VISIBLE, ask.replies.visibility)
        assertTrue(texts(ask.replies).contains("Yes! The ending is wonderful."))
    }

    // Liking and unliking: the count and the heart follow, and so does the server.
    @Test
    fun heartTogglesLikeAndCount() {
        signIn()
        val (challenge, ask) = community()
        challenge.hearts.performClick()
        assertTrue(settle { challenge.hearts.text == "1" && challenge.hearts.alpha == 1f })
        assertTrue(challenge.hearts.isSelected)
        assertEquals(listOf(1), serverPost(3).Likes!!.map { it.User.id })

        challenge.hearts.performClick()
        assertTrue(settle { challenge.hearts.text == "" && challenge.hearts.alpha == 1f })
        assertFalse(challenge.hearts.isSelected)
        assertTrue(serverPost(3).Likes!!.isEmpty())

        ask.hearts.performClick() // Ada's like from the seed
        assertTrue(settle { ask.hearts.text == "" && !ask.hearts.isSelected })
    }

    // A post that comes without a likes list records the like as any other.
    @Test
    fun likeOnPostWithoutLikesListIsShown() {
        signIn()
        community()
        val pos = feed().adapter.items.indexOfFirst { (it.content as? CommunityPost)?.id == 3 }
        (feed().adapter.items[pos].content as CommunityPost).Likes = null
        feed().adapter.notifyItemChanged(pos)
        settle(1)
        val challenge = posts()[0]
        challenge.hearts.performClick()
        assertTrue(settle { challenge.hearts.text == "1" && challenge.hearts.isSelected })
    }

    // Scrolled away before the unlike is answered: the holder now shows a post that only Ben likes;
    // the answer removes Ada's like from the post she unliked and leaves the holder to the other.
    @Test
    fun unlikeAnsweredAfterHolderIsReusedRemovesItsOwnLike() {
        signIn()
        api.likePost(CommunityPostLikeBody(3, 2)).execute()
        val (challenge, ask) = community()
        val (challengePos, askPos) = challenge.adapterPosition to ask.adapterPosition
        ask.hearts.performClick()
        recycler.adapter!!.bindViewHolder(ask, challengePos)
        assertTrue(settle { (feed().adapter.items[askPos].content as CommunityPost).Likes!!.isEmpty() })
        assertTrue(serverPost(1).Likes!!.isEmpty())
        assertEquals("1", ask.hearts.text.toString()) // still the challenge's heart
        recycler.adapter!!.bindViewHolder(ask, askPos)
        assertEquals("", ask.hearts.text.toString())
        assertFalse(ask.hearts.isSelected)
    }

    // The filter chips show one category; "challenge" posts show under All only. A push type that
    // is a category opens the feed filtered, any other type leaves it whole.
    @Test
    fun filterChipsAndPushTypeFilterTheFeed() {
        signIn()
        community()
        for ((chip, shown) in listOf(R.id.ask to 1, R.id.other to 0, R.id.all to 2)) {
            (recycler.findViewHolderForAdapterPosition(0) as CommunityFilterVH).toggle.findViewById<View>(chip).performClick()
            assertTrue(settle { posts().size == shown })
        }
        assertEquals(listOf("Has anyone read The Salt Orchard? Worth it?"), community("ask", 1).let { comments() })
        assertEquals(2, community("post", 2).size)
    }

    // A post push opens the post once; the tab recreated (a rotation) does not open it again.
    @Test
    fun postPushOpensPostOnlyOnceAcrossRecreation() {
        signIn()
        val intent = Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.community)
            .putExtra(Listing.EXTRA_PUSH_TYPE, "post").putExtra(Listing.EXTRA_PUSH_ITEMID, 1)
        listing = Robolectric.buildActivity(Listing::class.java, intent).setup()
        assertEquals(CommunityViewReply::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        listing.recreate()
        assertTrue(settle { posts().size == 2 })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    // Readers to suggest that appear on a later refresh join the posts; the list's observers are
    // told of each row added and removed.
    @Test
    fun readersRowAddedAfterPostsKeepsRowCountInStep() {
        signIn()
        for (reader in listOf(3, 4)) api.follow(UserFollow(1, reader)).execute()
        community()
        assertFalse(texts(recycler).contains("Dev Patel"))
        var rows = feed().adapter.itemCount
        feed().adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { rows += count }
            override fun onItemRangeRemoved(start: Int, count: Int) { rows -= count }
        })
        api.unfollow(1, 4).execute()
        feed().refresh() // pull to refresh
        assertTrue(settle { texts(recycler).contains("Dev Patel") && posts().size == 2 })
        assertEquals(feed().adapter.itemCount, rows)
    }

    // Back within 30 s the feed stays as it was; after longer away it is fetched again.
    @Test
    fun feedRefreshesOnlyAfterThirtySecondsAway() {
        signIn()
        community()
        api.updatePost(100, CommunityPutPost(100, "Anyone for poetry?", 2, null, null, "ask")).execute()

        listing.pause().resume()
        settle(2)
        assertEquals(2, posts().size)

        listing.pause()
        val feed = listing.get().supportFragmentManager.fragments.filterIsInstance<CommunityFragment>().single()
        feed.pausedTs -= 31_000 // paused 31 s ago
        listing.resume()
        assertTrue(settle { posts().size == 3 })
        assertEquals("Anyone for poetry?", comments().first())
    }

    // J45: Ada starts a discussion; Submit waits for text; back on the feed the post is there.
    @Test
    fun writePostFromTheFeedShowsItAfterwards() {
        signIn()
        community()
        listing.get().findViewById<View>(R.id.user_comment).performClick()
        listing.pause()
        val (popup, edit) = editor()
        assertEquals("Submit", edit.submit.text.toString())
        assertFalse(edit.submit.isEnabled)
        edit.user_comment.setText("Who else reads poems on the bus?")
        assertTrue(edit.submit.isEnabled)
        edit.type.check(R.id.ask)
        edit.submit.performClick()
        assertTrue(settle { popup.isFinishing })

        listing.resume()
        assertTrue(settle { posts().size == 3 })
        assertEquals("Who else reads poems on the bus?", comments().first())
        assertEquals("ask", posts().first().category.text.toString())
    }

    // A reply that can't be saved (its post was deleted meanwhile) keeps the editor and the text.
    @Test
    fun failedSaveKeepsEditorOpenWithText() {
        signIn()
        community()[1].answers.performClick()
        listing.pause()
        val (popup, edit) = editor()
        edit.user_comment.setText("I loved it too!")
        api.deactivatePost(100, 1).execute()
        edit.submit.performClick()
        assertTrue(settle { edit.submit.isEnabled })
        assertFalse(popup.isFinishing)
        assertEquals("I loved it too!", edit.user_comment.text.toString())
        assertTrue(texts(popup.window.decorView).contains(app.getString(R.string.error_generic)))
    }

    // Ben edits and then deletes his own post; Ada's reply under it doesn't open the editor for him.
    @Test
    fun authorEditsAndDeletesOwnPostOnly() {
        signIn("ben@readerapp.example", "secret2")
        val ask = community()[1]
        ask.timeContainer.performClick()
        ask.replies.findViewById<View>(R.id.comment).performClick()
        assertNull(shadowOf(app).nextStartedActivity)

        ask.comment.performClick()
        listing.pause()
        val (popup, edit) = editor()
        assertEquals("Update", edit.submit.text.toString())
        assertEquals(View.VISIBLE, edit.delete.visibility)
        edit.user_comment.setText("Has anyone read The Salt Orchard? Worth it? No spoilers!")
        edit.submit.performClick()
        assertTrue(settle { popup.isFinishing })
        assertEquals("Has anyone read The Salt Orchard? Worth it? No spoilers!", serverPost(1).message)
        listing.resume()
        assertTrue(settle { comments().contains("Has anyone read The Salt Orchard? Worth it? No spoilers!") })

        posts()[1].comment.performClick()
        listing.pause()
        val (again, del) = editor()
        del.delete.performClick()
        assertTrue(settle { again.isFinishing })
        listing.resume()
        assertTrue(settle { posts().size == 1 })
    }

    // J46: the share button sends the card's picture and a dynamic link through the share sheet.
    @Test
    fun shareSendsCardImageAndLink() {
        signIn()
        val (challenge, _) = community()
        challenge.shares.performClick()
        assertTrue(settle { challenge.shares.alpha == 1f })
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://readerapp.example/link/"))
        val image = app.cacheDir.listFiles()!!.single { it.name.startsWith("bs_community_post_ss_") }
        assertTrue(image.length() > 0)
        assertEquals(image.name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
    }

    // J47: a post link opens the post with its replies.
    @Test
    fun postLinkOpensPostWithReplies() {
        signIn()
        val link = Robolectric.buildActivity(DeepLink::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("qualanor://section/community?type=post&id=1"))).setup()
        listing = Robolectric.buildActivity(Listing::class.java, shadowOf(link.get()).nextStartedActivity).setup()
        val view = next(CommunityViewReply::class.java)
        assertTrue(settle { texts(view.window.decorView).contains("Yes! The ending is wonderful.") })
        assertTrue(texts(view.window.decorView).contains("Has anyone read The Salt Orchard? Worth it?"))
    }

    // A link to a post that is gone opens the replies screen without it.
    @Test
    fun aPostLinkToAMissingPostOpensEmpty() {
        signIn()
        val view = Robolectric.buildActivity(CommunityViewReply::class.java, Intent(app, CommunityViewReply::class.java).putExtra("id", 999)).setup().get()
        assertTrue(settle { view.progress.visibility == View.GONE })
        settle(1)
        assertTrue(view.supportFragmentManager.findFragmentById(R.id.container) is ComRepliesFragment)
        assertFalse(texts(view.window.decorView).contains("Has anyone read The Salt Orchard? Worth it?"))
    }

    // From the opened post Ada replies, then edits her reply there.
    @Test
    fun replyAndEditOwnReplyFromOpenedPost() {
        signIn()
        val view = Robolectric.buildActivity(CommunityViewReply::class.java, Intent(app, CommunityViewReply::class.java).putExtra("id", 1)).setup().get()
        assertTrue(settle { view.findViewById<View>(R.id.view_replies) != null }) // ComRepliesFragment is added once the post has come
        val replies = view.findViewById<RecyclerView>(R.id.view_replies)
        assertTrue(settle { replies.childCount == 1 })

        view.findViewById<View>(R.id.user_comment).performClick()
        val (popup, edit) = editor()
        edit.user_comment.setText("Agreed, a lovely ending.")
        edit.submit.performClick()
        assertTrue(settle { popup.isFinishing })
        assertEquals(listOf("Yes! The ending is wonderful.", "Agreed, a lovely ending."), serverPost(1).replies!!.map { it.message })

        replies.getChildAt(0).performClick()
        val (again, update) = editor()
        assertEquals("Update", update.submit.text.toString())
        update.user_comment.setText("Yes! The ending is perfect.")
        update.submit.performClick()
        assertTrue(settle { again.isFinishing })
        assertEquals("Yes! The ending is perfect.", serverPost(1).replies!![0].message)
    }

    // Ada deletes the only reply from the opened post; back there the list is empty.
    @Test
    fun deletingLastReplyEmptiesOpenedPost() {
        signIn()
        val view = opened(1)
        assertTrue(settle { view.get().findViewById<View>(R.id.view_replies) != null }) // ComRepliesFragment is added once the post has come
        val replies = view.get().findViewById<RecyclerView>(R.id.view_replies)
        assertTrue(settle { replies.childCount == 1 })
        replies.getChildAt(0).performClick()
        view.pause()
        val (popup, edit) = editor()
        edit.delete.performClick()
        assertTrue(settle { popup.isFinishing })
        view.resume()
        assertTrue(settle { serverPost(1).replies!!.isEmpty() && replies.childCount == 0 })
    }

    // Ben edits his post from the opened post; tapped again, it opens with the updated text.
    @Test
    fun openedPostEditsItsUpdatedText() {
        signIn("ben@readerapp.example", "secret2")
        val view = opened(1)
        assertTrue(settle { view.get().findViewById<View>(R.id.parent_post) != null }) // ComRepliesFragment is added once the post has come
        val post = view.get().findViewById<View>(R.id.parent_post)
        assertTrue(settle { texts(post).contains("Has anyone read The Salt Orchard? Worth it?") })
        post.performClick()
        view.pause()
        val (popup, edit) = editor()
        edit.user_comment.setText("Worth it? No spoilers!")
        edit.submit.performClick()
        assertTrue(settle { popup.isFinishing })
        view.resume()
        assertTrue(settle { texts(post).contains("Worth it? No spoilers!") })
        post.performClick()
        assertEquals("Worth it? No spoilers!", editor().second.user_comment.text.toString())
    }
}

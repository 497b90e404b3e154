/*
 * Holds this package's shared test helpers and the Home feed tests. openHome signs in, builds
 * Listing and waits for both the feed adapter and the end of the refresh spinner. card scrolls to
 * a club's row and returns its bound holder. server calls the HTTP API with the API key header and
 * returns the response body, and members reads a club's member ids through it. The tests cover the
 * order of feed sections before and after a refresh, connection reuse, push and link entry, paging
 * on scroll, spinners stopping when the server goes away, the bottom-navigation back stack, and
 * club follow buttons. Several tests reach private fields of SwipeRefreshLayout and RecyclerView
 * by reflection, to fire refresh and scroll callbacks without a touch gesture.
 */
package com.qualanor.android.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonParser
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.R
import com.qualanor.android.common.ChatViewPopUp
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.listing.DiscussionTeaserVH
import com.qualanor.android.listing.HomeAdapter
import com.qualanor.android.listing.HomeFragment
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration


/** Signs a reader in (Ada unless told) and opens Home as the launcher's next screen does; returns once the feed is loaded. */
fun AppTest.openHome(email: String = "ada@readerapp.example", password: String = "secret1"): Pair<Listing, RecyclerView> {
    signIn(email, password)
    val listing = Robolectric.buildActivity(Listing::class.java).setup().get()
    val recycler = listing.findViewById<RecyclerView>(R.id.recycler)
    // Both conditions must hold: an adapter has been set, and the swipe spinner of the first load
    // has stopped.
    settle { recycler.adapter != null && !listing.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
    return listing to recycler
}

/** The bound card of club id, scrolled into view. */
fun AppTest.card(recycler: RecyclerView, id: Int): DiscussionTeaserVH {
    // indexOfFirst gives -1 when the club is not in the feed; findViewHolderForAdapterPosition
    // then returns null and the cast throws, so callers must pass a club that the feed shows.
    val pos = (recycler.adapter as HomeAdapter).items.indexOfFirst { (it.content as? Discussion)?.id == id }
    recycler.scrollToPosition(pos)
    // The settle lets layout bind a holder at pos before it is looked up.
    settle(1)
    return recycler.findViewHolderForAdapterPosition(pos) as DiscussionTeaserVH
}

/** Moves the clock past SafeClickListener's 4 s guard, as time passes between a reader's taps. */
fun AppTest.laterTap(v: View) {
    // idleFor moves the main looper's clock forward by 5 s and runs any tasks that fall due in
    // that time.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    v.performClick()
}

/**
 * Collects texts depth-first in child order, checking only each view's own visibility; recursion
 * stops at any group that isn't VISIBLE, so a VISIBLE TextView inside a GONE layout adds nothing.
 */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * True when the string is shown anywhere in the activity's window, which is where a Snackbar's
 * message appears; it matches the text only and does not check what kind of view holds it.
 */
fun snackShown(a: Activity, text: Int) = texts(a.window.decorView).contains(a.getString(text))

/** A call to the stand-in server, as another client would make it. */
fun server(method: String, path: String, body: String? = null): String {
    // The URL is the base plus "v1/" plus path, so path is given without a leading slash.
    val c = URL(StubServer.base() + "v1/" + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.setRequestProperty("x-api-key", StubServer.API_KEY)
    if (body != null) {
        // Output is turned on only when there is a body, so a GET sends none.
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    // HttpURLConnection's inputStream throws on an error status, so a failed call ends the test
    // with an exception rather than returning an error body.
    return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
}

/**
 * Keeps only each member's id, so tests can check membership with contains.
 */
fun members(club: Int) = JsonParser.parseString(server("GET", "discussions/$club/members")).asJsonArray.map { it.asJsonObject["id"].asInt }

class HomeTest : AppTest() {

    /**
     * Flattens the feed into strings: labels as they are, the suggested-readers row as "readers
     * [ids]", and any other row as "club id". A row of any other type would fail the Discussion
     * cast.
     */
    private fun rows(recycler: RecyclerView) = (recycler.adapter as HomeAdapter).items.map {
        when (it.viewType) {
            HomeAdapter.VIEW_LABEL -> it.content as String
            HomeAdapter.VIEW_LIST_USER -> "readers " + (it.content as List<*>).map { u -> (u as User).id }
            else -> "club " + (it.content as Discussion).id
        }
    }

    private fun startRefresh(listing: Listing) {
        val swipe = listing.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Reads SwipeRefreshLayout's private listener and calls onRefresh directly, which is the
        // callback a pull gesture fires; this starts a refresh without any touch input.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun pullToRefresh(listing: Listing) {
        startRefresh(listing)
        // Returns only after the refresh has finished and the spinner has stopped.
        settle { !listing.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing }
    }

    @Test
    fun homeShowsClubCardsSectionBySectionAndRefreshes() {
        val (listing, recycler) = openHome()
        // The live club first, then suggested readers, then each list type in turn under its label;
        // each list leaves out the books already shown.
        assertEquals(listOf("club 1", "Suggested Readers", "readers [3, 4]", "Your book clubs", "club 2",
            "Picked for your profile", "club 3", "Clubs your friends joined", "club 4", "More from the community", "club 5"),
            rows(recycler))

        // User 1 follows club 5 on the server; after the refresh, club 5 appears under the user's
        // clubs and is gone from the community section at the end.
        server("POST", "discussions/5/follow", "{\"userId\":1}")
        pullToRefresh(listing)
        assertEquals(listOf("club 1", "Suggested Readers", "readers [3, 4]", "Your book clubs", "club 2", "club 5",
            "Picked for your profile", "club 3", "Clubs your friends joined", "club 4"), rows(recycler))
    }

    @Test
    fun refreshingHomeReusesTheConnectionsOfEarlierCalls() {
        val (listing, _) = openHome()
        // Counts live threads with OkHttp's connection-pool name; an unchanged count after three
        // refreshes shows that no further pool was started.
        fun pools() = Thread.getAllStackTraces().keys.count { it.name == "OkHttp ConnectionPool" }
        val before = pools()
        repeat(3) { pullToRefresh(listing) }
        assertEquals(before, pools())
    }

    @Test
    fun aPushedClubOpensItsChatFromTheFirstPage() {
        signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), Listing::class.java).putExtra(Listing.EXTRA_PUSH_ITEMID, 1)
        val listing = Robolectric.buildActivity(Listing::class.java, intent).setup().get()
        // Waits for the chat activity in particular, so other activities started earlier do not
        // end the wait.
        settle { shadowOf(listing).peekNextStartedActivity()?.component?.className == ChatViewPopUp::class.java.name }
        val chat = shadowOf(listing).nextStartedActivity
        assertEquals(ChatViewPopUp::class.java.name, chat.component!!.className)
        assertEquals(1, chat.getParcelableExtra<Discussion>(ChatViewPopUp.EXTRA_DISCUSSION)!!.id)
    }

    @Test
    fun aClubLinkWhoseIdIsNoNumberOpensHome() {
        val link = Robolectric.buildActivity(DeepLink::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("qualanor://section/home?type=discussion&id=club"))).setup().get()
        val open = shadowOf(link).nextStartedActivity
        assertEquals(R.id.home, open.getIntExtra(Listing.EXTRA_INITIAL_SELECT, 0))
        // The getIntExtra default is 0, so this check also fails when the extra is missing, not
        // only when it differs from -1.
        assertEquals(-1, open.getIntExtra(Listing.EXTRA_PUSH_ITEMID, 0))
    }

    @Test
    fun aFullPageWaitsForTheScrollThatAsksTheNextPage() {
        // User 1 follows club 3, so the user's clubs section holds clubs 2 and 3.
        server("POST", "discussions/3/follow", "{\"userId\":1}")
        val (listing, recycler) = openHome()
        val home = listing.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        // With callItemsPagination set to 1 before the refresh, the reloaded feed holds just three
        // rows: the live club, the label and the readers row.
        home.callItemsPagination = 1
        pullToRefresh(listing)
        assertEquals(listOf("club 1", "Suggested Readers"), rows(recycler).take(2))
        assertEquals(3, rows(recycler).size)

        // RecyclerView's private list of scroll listeners, read so they can be called directly.
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }
        // Two rounds are made; each scrolls to the last row, then hands every listener a drag
        // state and a 10 px downward scroll.
        repeat(2) {
            recycler.scrollToPosition(recycler.adapter!!.itemCount - 1)
            settle(1)
            for (l in listeners.get(recycler) as List<*>) {
                l as RecyclerView.OnScrollListener
                l.onScrollStateChanged(recycler, RecyclerView.SCROLL_STATE_DRAGGING)
                l.onScrolled(recycler, 0, 10)
            }
            // Waits until both loading indicators are gone, then one more pass lets the adapter
            // apply the new rows.
            settle { !home.swipeRefresh.isRefreshing && home.progressBar.visibility == View.GONE }
            settle(1)
        }
        // After two rounds the rows past the first three are the followed section's label and
        // clubs 2 and 3.
        assertEquals(listOf("Your book clubs", "club 2", "club 3"), rows(recycler).drop(3))
    }

    @Test
    fun aRefreshThatLosesTheServerStopsItsSpinners() {
        val (listing, _) = openHome()
        val home = listing.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        // A refresh counts as stopped only when all three indicators are off.
        val stopped = { !home.swipeRefresh.isRefreshing && home.loading.visibility == View.GONE && home.progressBar.visibility == View.GONE }
        // The server goes away once the suggested readers came back, while the clubs load.
        val readers = home.suggestedUsers
        startRefresh(listing)
        // !== compares identity: a different suggestedUsers list means the readers call came back
        // before the server was stopped.
        settle { home.suggestedUsers !== readers }
        StubServer.stop() // the next test's set-up starts it again
        // The clubs call then fails, and every indicator must still stop.
        assertTrue(settle(done = stopped))
        // Still away: the suggested readers fail.
        startRefresh(listing)
        // Checked right after the start, this shows the second refresh actually began before its
        // failure is waited on.
        assertTrue(home.swipeRefresh.isRefreshing)
        assertTrue(settle(done = stopped))
    }

    @Test
    fun backFromATabShowsTheTabUnderItAsPicked() {
        val (listing, _) = openHome()
        // Taps explore, home and community in turn, each followed by a settle so the fragment
        // change completes.
        for (tab in listOf(R.id.explore, R.id.home, R.id.community)) {
            listing.findViewById<View>(tab).performClick()
            settle(1)
        }
        listing.onBackPressed()
        assertEquals(R.id.home, listing.nav.selectedItemId)
        assertEquals(listing.getString(R.string.listing_nav_home), listing.toolbar.titleText.text.toString())
        // After one back press the navigation and the toolbar both show home, and two back-stack
        // entries remain.
        assertEquals(2, listing.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun followAndUnfollowFlipTheLabelAndTheMembership() {
        val (listing, recycler) = openHome()
        // User 1 is not a member of club 3 at the start, so the button offers to follow.
        val follow = card(recycler, 3).follow
        assertEquals(listing.getString(R.string.user_detail_follow), follow.text)

        follow.performClick()
        // The label changes only once the server has answered, hence the wait before membership is
        // checked on the server.
        settle { follow.text == listing.getString(R.string.user_detail_following) }
        assertTrue(members(3).contains(1))

        follow.performClick()
        settle { follow.text == listing.getString(R.string.user_detail_follow) }
        assertFalse(members(3).contains(1))
    }

    @Test
    fun aFollowShowsOnAButtonOfTheSameClubRefreshedLater() {
        val (listing, recycler) = openHome()
        // Builds a new DiscussionFollowButton for club 3 and asks it to load its state; its text
        // is "..." until that load ends.
        fun refreshed() = DiscussionFollowButton(listing).apply { discussionId = 3; refresh() }
        val before = refreshed()
        settle { before.text != "..." }
        assertEquals(listing.getString(R.string.user_detail_follow), before.text)

        val follow = card(recycler, 3).follow
        follow.performClick()
        settle { follow.text == listing.getString(R.string.user_detail_following) }
        // There is no wait here: a button created after the follow must show the followed state
        // straight after refresh().
        assertEquals(listing.getString(R.string.user_detail_following), refreshed().text)
    }

    @Test
    fun aRefusedFollowShowsTheErrorSnackAndKeepsTheLabel() {
        val (listing, recycler) = openHome()
        val follow = card(recycler, 2).follow
        // User 1 already follows club 2, so this tap tries to unfollow.
        assertEquals(listing.getString(R.string.user_detail_following), follow.text)
        // With the server stopped the unfollow fails, and the label must stay on following.
        StubServer.stop()

        follow.performClick()
        settle { snackShown(listing, R.string.user_detail_follow_error) }
        assertTrue(snackShown(listing, R.string.user_detail_follow_error))
        assertEquals(listing.getString(R.string.user_detail_following), follow.text)
    }
}

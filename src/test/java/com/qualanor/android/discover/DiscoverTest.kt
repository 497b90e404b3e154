package com.qualanor.android.discover

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import android.preference.PreferenceManager
import com.qualanor.android.DeepLink
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.home.server
import com.qualanor.android.listing.HomeUserAdapter
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.User
import com.qualanor.android.services.OnReady
import com.qualanor.android.services.QualaNor
import com.qualanor.android.common.BooksByAuthorIdPopup
import com.qualanor.android.common.BooksByAuthorPopup
import com.qualanor.android.common.BooksByGenrePopup
import com.qualanor.android.common.CuratedListPopup
import com.qualanor.android.common.UpcomingListPop
import com.qualanor.android.common.VerticalListPopup
import com.qualanor.android.listing.ExploreAdapter
import com.qualanor.android.listing.ExploreFragment
import com.qualanor.android.listing.Listing
import com.qualanor.android.listing.Search
import com.qualanor.android.models.Recommendation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.time.Duration

class DiscoverTest : ReaderTest() {

    /**
     * Opens the Discover tab as the second start of the app: the first start makes Ada's
     * recommended lists (Main.createRecommendedLists) and takes Remote Config's values.
     */
    fun discover(): Listing {
        val open = Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.explore)
        Robolectric.buildActivity(Listing::class.java, open).setup()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Both markers must change: upcoming_ts must go above 0 and recommended_lists_creating
        // must be cleared; the default of true makes an absent flag count as still creating. The
        // result is not asserted, so a timeout shows up later as missing rows.
        settle(10) { prefs.getLong("upcoming_ts", 0) > 0 && !prefs.getBoolean("recommended_lists_creating", true) }
        // A new Listing that reads the lists the first start made.
        val listing = Robolectric.buildActivity(Listing::class.java, open).setup().get()
        // The result is ignored as well; tests assert on the rows themselves.
        settle(10) { rows(listing).size >= 5 }
        return listing
    }

    /**
     * single() throws if the tab holds no ExploreFragment or more than one.
     */
    fun explore(listing: Listing) = listing.supportFragmentManager.fragments.filterIsInstance<ExploreFragment>().single()

    /** The titles of the rows, top down. */
    fun rows(listing: Listing): List<String?> = (explore(listing).adapter?.items ?: listOf<ExploreAdapter.Item>())
        .filter { it.viewType == ExploreAdapter.VIEW_LABEL }.map { (it.content as Recommendation).title }

    /**
     * Returns the activity DeepLink started, or null if it started none; nextStartedActivity
     * removes it from the queue.
     */
    fun follow(link: String): Intent {
        Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return shadowOf(app).nextStartedActivity
    }

    /** Starts what the intent names and returns the texts on its screen once its books arrived. */
    fun <T : Activity> screen(cls: Class<T>, intent: Intent, vararg expected: String): List<String> {
        // Returns the texts even when settle times out, leaving the caller's containsAll to report
        // what is missing.
        val a = Robolectric.buildActivity(cls, intent).setup().get()
        settle(10) { texts(a.window.decorView).containsAll(expected.toList()) }
        return texts(a.window.decorView)
    }

    @Test
    fun discoverShowsUpcomingOnTopThenRecommendedAndCuratedRows() {
        val listing = discover()
        val rows = rows(listing)
        // The upcoming list is always expected at the top, ahead of the recommended and curated
        // rows.
        assertEquals("Coming soon", rows[0])
        assertTrue(rows.toString(), rows.containsAll(listOf("Picked for you", "Community reads", "Fantasy to start with", "Short and sweet")))
        assertNull(ShadowDialog.getLatestDialog()) // Remote Config's frequency 0: no rate prompt
        listing.toolbar.search.performClick()
        // Taking the search intent off the queue means the next lookup sees the label click below.
        assertEquals(Search::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The top label opens the whole upcoming list.
        explore(listing).recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Position 0 is the top label, whose click starts UpcomingListPop.
        val upcoming = shadowOf(app).nextStartedActivity
        assertEquals(UpcomingListPop::class.java.name, upcoming.component!!.className)
        assertTrue(screen(UpcomingListPop::class.java, upcoming, "The Ember Atlas", "Harbor of Clocks")
            .containsAll(listOf("Coming soon", "The Ember Atlas", "Harbor of Clocks")))
        // It takes no books handed over, so none are left for the next list to show.
        assertFalse(screen(CuratedListPopup::class.java, follow("qualanor://curated_list/2"), "Nine Winters").contains("The Ember Atlas"))
    }

    @Test
    fun curatedRowsStayWhenTheRecommendedListsAreMadeAgain() {
        val listing = discover()
        // The curated rows are the ones expected to survive the list being made again.
        val curated = listOf("Fantasy to start with", "Short and sweet")
        assertTrue(rows(listing).containsAll(curated))
        // Ada's personalized list made again, as the app does once it is a week old: it has a new id.
        server("PUT", "recommendedbooklists/personalized", "{\"userId\": 1, \"email\": \"ada@readerapp.example\"}")

        // Home and back to Discover, which refreshes its rows.
        val before = explore(listing).adapter
        // Going to Home and back makes Discover rebuild; the rebuild is detected below by a new
        // adapter instance.
        listing.findViewById<View>(R.id.home).performClick()
        settle(1)
        listing.findViewById<View>(R.id.explore).performClick()
        // An identity check (!==): any new adapter counts, even one with equal content.
        assertTrue(settle(10) { explore(listing).adapter !== before })
        // Gives the new adapter time to fill its rows before they are read.
        settle(2)
        assertTrue(rows(listing).toString(), rows(listing).containsAll(curated))
    }

    @Test
    fun aRowsLabelOpensTheWholeList() {
        val listing = discover()
        // findViewHolderForAdapterPosition returns null for positions not laid out, so position 2
        // is scrolled into view first.
        explore(listing).recycler.scrollToPosition(2)
        settle(1)
        explore(listing).recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val whole = shadowOf(app).nextStartedActivity
        assertEquals(VerticalListPopup::class.java.name, whole.component!!.className)
        // The label item at position 2 carries the Recommendation whose title and books the opened
        // popup should show.
        val rec = explore(listing).adapter!!.items[2].content as Recommendation
        val titles = rec.books.map { it.title.toString() }
        assertTrue(screen(VerticalListPopup::class.java, whole, *titles.toTypedArray()).containsAll(titles + rec.title!!))
    }

    @Test
    fun aReadersBooksInCommonOpenAsAWholeList() {
        val listing = discover()
        var ben: User? = null
        // Ben is fetched as user 2 through the API; if the response holds no user, ben stays null,
        // settle times out and ben!! throws.
        QualaNor().api(listing, OnReady { it.getUserId(2).enqueue(listing.simpleCallback(object : SingleValueCallback<ApiUser> {
            override fun onValue(value: ApiUser?) { ben = value?.user }
        })) })
        settle(5) { ben != null }
        // Ben's card on the home feed; its "matches" count opens the books both read.
        val card = HomeUserAdapter(arrayListOf(ben!!), listing).let { it.createViewHolder(explore(listing).recycler, 0).apply { it.bindViewHolder(this, 0) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // the card ignores taps within 4 s of the device's start
        // The matches count on the card is the tap target that opens the books in common.
        card.text_bookmatches.performClick()
        // The activity start arrives later, so the test waits until one is queued.
        assertTrue(settle(5) { shadowOf(app).peekNextStartedActivity() != null })
        val common = shadowOf(app).nextStartedActivity
        assertEquals(VerticalListPopup::class.java.name, common.component!!.className)
        val seen = screen(VerticalListPopup::class.java, common, "The Salt Orchard")
        // The list title comes from the string resource, followed by the two books expected in
        // common.
        assertTrue(seen.containsAll(listOf(app.getString(R.string.user_book_matches_list_title), "The Salt Orchard", "Lanterns over Veln")))
        assertFalse(seen.contains("A Quiet Ledger"))
    }

    @Test
    fun discoverWithoutListsOrConnection() {
        // Lists made lately (Remote Config's 7 days) are not made again; the server has none.
        val prefs = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Stamping every type in Main.types with the current time, in the same key form as
        // upcoming_ts, makes no list due for creation.
        for (type in Main.types) prefs.putLong("${type}_ts", System.currentTimeMillis())
        // commit() writes synchronously, so the stamps exist before Listing starts.
        prefs.commit()
        val open = Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.explore)
        val listing = Robolectric.buildActivity(Listing::class.java, open).setup().get()
        // With no lists on the server, the empty text of the upcoming row is shown.
        assertTrue(settle(10) { texts(listing.window.decorView).contains(app.getString(R.string.listing_toolbar_soon_empty)) })

        StubServer.stop() // the next test's set-up starts it again
        // The same intent with the server stopped ends in the no-connection message instead.
        val offline = Robolectric.buildActivity(Listing::class.java, open).setup().get()
        assertTrue(settle(10) { texts(offline.window.decorView).contains(app.getString(R.string.error_no_internet)) })
    }

    // Lists a lost connection kept from being made are asked for again on the next start.
    @Test
    fun listsUnmadeForALostConnectionAreMadeOnTheNextStart() {
        StubServer.stop()
        // First start with the server down, so list creation fails.
        Robolectric.buildActivity(Listing::class.java).setup()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The creating flag is cleared even though the creation failed.
        assertTrue(settle(10) { !prefs.getBoolean("recommended_lists_creating", true) })
        // upcoming_ts stays 0, so the next start sees the lists as still due.
        assertEquals(0L, prefs.getLong("upcoming_ts", 0))

        StubServer.start(PORT)
        // Main.created is cleared before discover() runs its two starts against the restarted
        // server.
        Main.created = false
        assertEquals("Coming soon", rows(discover())[0])
    }

    @Test
    fun ratePromptOpensTheStoreWhenTheStartCountMeetsTheFrequency() {
        // Set before discover(), whose starts then reach this frequency, whereas the default in
        // the first test gives no prompt.
        StubServer.setRemoteConfig("appstore_review_frequency", "1")
        discover()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(prompt.window!!.decorView).contains(app.getString(R.string.rate_popup_title)))
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        // As with the other view links, the store intent sits inside EXTRA_INTENT of the started
        // intent.
        val store = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The store link is built from the app's own package name.
        assertEquals("http://play.google.com/store/apps/details?id=" + app.packageName, store.dataString)
    }

    @Test
    fun curatedListByLink() {
        val open = follow("qualanor://curated_list/1")
        assertEquals(CuratedListPopup::class.java.name, open.component!!.className)
        // Waits for one known book, then checks the title and the other books of curated list 1.
        val seen = screen(CuratedListPopup::class.java, open, "The Salt Orchard")
        assertTrue(seen.containsAll(listOf("Fantasy to start with", "The Salt Orchard", "Lanterns over Veln", "The Murmur Archive")))
    }

    @Test
    fun genreBooksByLink() {
        // The number 2 is the genre id and the last segment its shown name.
        val open = follow("qualanor://books/genres/2/Mystery")
        assertEquals(BooksByGenrePopup::class.java.name, open.component!!.className)
        val seen = screen(BooksByGenrePopup::class.java, open, "A Quiet Ledger")
        assertTrue(seen.containsAll(listOf("Mystery", "A Quiet Ledger", "The Murmur Archive", "Harbor of Clocks")))
        // A book from outside the genre must not appear.
        assertTrue(!seen.contains("The Salt Orchard"))
    }

    @Test
    fun genreAndAuthorLinksWithoutANumberOpenNothing() {
        // Each link has a word where the numeric id belongs.
        for (link in listOf("qualanor://books/genres/mystery/Mystery", "qualanor://books/authors/tobias/Tobias Wren")) {
            Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
            // DeepLink starts nothing for such a link.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }

    @Test
    fun authorBooksByIdAndByName() {
        // With a numeric id, the link opens the id-based popup rather than the name search.
        val byId = follow("qualanor://books/authors/2/Tobias Wren")
        assertEquals(BooksByAuthorIdPopup::class.java.name, byId.component!!.className)
        val popup = Robolectric.buildActivity(BooksByAuthorIdPopup::class.java, byId).setup().get()
        // The settle result is ignored; the assertion below does the check.
        settle(10) { texts(popup.window.decorView).contains("A Quiet Ledger") }
        assertTrue(texts(popup.window.decorView).containsAll(listOf("Tobias Wren", "A Quiet Ledger", "The Murmur Archive")))
        // A book's author text searches by name.
        popup.findViewById<View>(R.id.author).performClick()
        // The search by name receives the author's name in EXTRA_QUERY.
        assertEquals("Tobias Wren", shadowOf(app).nextStartedActivity.getStringExtra(BooksByAuthorPopup.EXTRA_QUERY))

        // Author text as the book lists show it: one search per name, each book once.
        val byName = Intent(app, BooksByAuthorPopup::class.java).putExtra(BooksByAuthorPopup.EXTRA_QUERY, "Kofi Mensah, Lena Hart, Mensah")
        val byNames = Robolectric.buildActivity(BooksByAuthorPopup::class.java, byName).setup().get()
        // Waits until queries have been counted, every one has answered (queryCount equals
        // queries) and a fragment is shown.
        settle(10) { byNames.queries > 0 && byNames.queryCount == byNames.queries && byNames.supportFragmentManager.fragments.isNotEmpty() }
        // Three comma-separated parts give three queries, the lone surname "Mensah" included.
        assertEquals(3, byNames.queries)
        val seen = texts(byNames.window.decorView)
        val found = listOf("Orbit of Small Things", "Harbor of Clocks", "Glass Tide")
        // Set equality checks which books appear, and the count of 3 below shows none repeats even
        // though "Kofi Mensah" and "Mensah" can match the same books.
        assertEquals(found.toSet(), seen.filter { it in found }.toSet())
        assertEquals(3, seen.count { it in found })
    }
}

/*
 * Drives the Search screen of a signed-in reader with Robolectric. open and type set a query, then
 * wait until done reports that the book, user and author result maps all hold that exact query and
 * the loading view is gone. page moves the pager to a tab and reads the texts of that tab's
 * fragment. The tests cover tab titles, empty-query suggestions, the search button's visibility on
 * each tab, a genre card's link, debouncing and caching of queries, and the messages for empty
 * results or a stopped server. Results arrive asynchronously, so every change of query is followed
 * by a settle before anything is asserted.
 */
package com.qualanor.android.discover

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.qualanor.android.R
import com.qualanor.android.listing.Search
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

class SearchTest : ReaderTest() {

    /**
     * Set by open or by a test that builds the activity itself; done, type and page all read it,
     * so it must be set before any of them runs.
     */
    lateinit var search: Search

    /**
     * Builds and resumes Search with no query, then waits for the empty query "" to be done, so
     * the suggestions are fetched before any assertion.
     */
    fun open(): Search {
        search = Robolectric.buildActivity(Search::class.java).setup().get()
        settle(10) { done("") }
        return search
    }

    /**
     * The maps are keyed by query text, so entries left by an earlier query never satisfy the
     * check for a new one; the loading check keeps the wait going while the spinner still shows.
     */
    fun done(q: String) = search.booksResults.containsKey(q) && search.usersResults.containsKey(q) &&
        search.authorResults.containsKey(q) && search.loading.visibility == View.GONE

    /**
     * Passing false to setQuery changes the text as typing does, without submitting; the settle
     * then waits for results of exactly this text.
     */
    fun type(q: String) {
        search.search.setQuery(q, false)
        settle(10) { done(q) }
    }

    /** The texts on the tab at position, once the reader has moved to it. */
    fun page(position: Int): List<String> {
        // Setting currentItem selects the tab; the settle lets the pager create and lay out the
        // page before it is read.
        search.pager.currentItem = position
        settle(1)
        // requireView throws if the fragment has no view yet, which the settle above is there to
        // prevent.
        val f = search.adapter.instantiateItem(search.pager, position) as Fragment
        return texts(f.requireView())
    }

    @Test
    fun tabsShowSuggestionsForAnEmptyQueryThenResultsForAQuery() {
        open()
        // Tab titles in pager order: books at 0, authors at 1, readers at 2.
        assertEquals(listOf("Books", "Authors", "Readers"), (0 until 3).map { search.tabs.getTabAt(it)!!.text.toString() })
        // Empty query: Ada's genres, then all genres; authors she read this year; readers she doesn't follow.
        val genres = page(0)
        // genres.toString() is the failure message, so a failed check prints everything the tab
        // showed.
        assertTrue(genres.toString(), genres.containsAll(listOf(app.getString(R.string.search_tab_top_genre), "Fantasy", "Science Fiction",
            app.getString(R.string.search_tab_browse_all), "Mystery")))
        assertTrue(page(1).containsAll(listOf("Mara Ellison", "Tobias Wren", "Kofi Mensah")))
        assertTrue(page(2).containsAll(listOf("Chloe Martin", "Dev Patel")))
        // With an empty query the floating search button is hidden.
        assertEquals(View.GONE, search.fab_search.visibility)

        type("wren")
        assertTrue(page(0).containsAll(listOf("A Quiet Ledger", "The Murmur Archive")))
        assertTrue(page(1).containsAll(listOf("A Quiet Ledger", "The Murmur Archive")))
        type("ben")
        assertTrue(page(2).contains("Ben Okafor"))
        assertEquals(View.GONE, search.fab_search.visibility) // never on the readers tab
        // Moving back to the books tab while a query is set shows the button again.
        search.pager.currentItem = 0
        assertEquals(View.VISIBLE, search.fab_search.visibility)
    }

    @Test
    fun aSearchOpenedWithAQueryFinishesLoading() {
        // The query arrives through EXTRA_QUERY and nothing is typed, so done("wren") can only
        // pass if the screen ran that search itself when it started.
        search = Robolectric.buildActivity(Search::class.java, Intent(app, Search::class.java).putExtra(Search.EXTRA_QUERY, "wren")).setup().get()
        assertTrue(settle(10) { done("wren") })
        assertEquals(View.VISIBLE, search.fab_search.visibility)
    }

    @Test
    fun aGenreCardOpensTheGenresBooks() {
        open()
        page(0)
        // Takes the first view with id image in the window and goes two parents up to the
        // clickable card; this depends on how deeply the card layout nests its image.
        val card = search.window.decorView.findViewById<View>(R.id.image).parent.parent as View
        card.performClick()
        // nextStartedActivity removes and returns the latest intent the activity started.
        val link = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // The link carries the genre's id and name.
        assertEquals("qualanor://books/genres/1/Fantasy", link.dataString)
    }

    @Test
    fun queriesAreDebouncedAndTheirResultsCached() {
        open()
        // Typing on before the 300 ms pass fetches only the last text.
        search.search.setQuery("sal", false)
        type("salt")
        // No entry for the intermediate text shows that it was never fetched.
        assertFalse(search.booksResults.containsKey("sal"))
        assertTrue(page(0).contains("The Salt Orchard"))

        val first = search.booksResults["salt"]
        type("glass")
        type("salt")
        // assertSame checks identity, not equality: the second "salt" was answered from the cache
        // rather than fetched again.
        assertSame(first, search.booksResults["salt"])
        assertTrue(page(0).contains("The Salt Orchard"))
    }

    @Test
    fun emptyResultsNameTheQueryOrTheMissingConnection() {
        open()
        type("zzz")
        // The empty-result message is formatted with the query, so each tab's message names "zzz".
        val nothing = app.getString(R.string.search_tab_books_filled_message, "zzz")
        assertTrue(page(0).containsAll(listOf(nothing, app.getString(R.string.search_tab_books_suggest))))
        assertTrue(page(1).contains(nothing))
        assertTrue(page(2).contains(nothing))

        StubServer.stop() // the next test's set-up starts it again
        type("qqq")
        // Once the server is stopped, the readers tab shows the no-internet message in place of
        // the empty-result one.
        assertTrue(page(2).contains(app.getString(R.string.error_no_internet)))
    }
}

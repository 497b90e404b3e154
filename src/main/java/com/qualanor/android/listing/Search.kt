/*
 * Runs a three-tab search screen for books, authors and users, fetching results for the current
 * query text and caching them per query. Each keystroke enters onQueryTextChange; uncached text is
 * fetched after a 300 ms pause, and every fetch callback re-enters the same method. That method
 * renders through Adapter only once no request flag is still raised. The awaiting flags, the
 * result maps and lastSearchedQuery are shared between the listener and the callbacks, so all
 * their updates go through that one method. An empty query loads suggestions instead: genres, top
 * authors for the current year and suggested users.
 */
package com.qualanor.android.listing

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.common.ListTextFragment
import com.qualanor.android.common.SearchToolbar
import com.qualanor.android.common.StatelessFragmentPagerAdapter
import com.qualanor.android.hideKbd
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.GenreTopUser
import com.qualanor.android.models.User
import com.qualanor.android.models.UserTopAuthors
import com.qualanor.android.postAnalytics
import com.qualanor.android.saveToPrefs
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Activity that is also the query listener of its own SearchView, so typing and submitting both
 * end in onQueryTextChange.
 */
class Search : Main(), SearchView.OnQueryTextListener {

    /**
     * Intent keys and tab indexes; the indexes must match the tab order added in setupTabs and the
     * page positions in Adapter.getItem.
     */
    companion object {
        const val EXTRA_TAB = "search_tab"
        const val TAB_BOOKS = 0
        const val TAB_USERS = 2
        const val EXTRA_QUERY = "search_query"
        const val EXTRA_ANALYTICS = "analytics_body"

        const val TAG = "SearchLog"
    }

    /**
     * Index of the page last seen selected. It is compared in onPageSelected to post tab analytics
     * only on a real change, and read in onQueryTextSubmit to label the search.
     */
    var tab = TAB_BOOKS
    lateinit var toolbar: SearchToolbar
    lateinit var tabs: TabLayout
    lateinit var pager: ViewPager
    lateinit var loading: View
    lateinit var search: SearchView
    lateinit var fab_search: ExtendedFloatingActionButton

    lateinit var adapter: Adapter
    /**
     * Filled for the empty query by fetchTopUserAuthors and handed as-is to the adapter.
     */
    val topAuthors = ArrayList<UserTopAuthors>()
    var genres = GenreTopUser(ArrayList(), ArrayList())
    /**
     * Result caches keyed by the exact query text, with the empty query stored under the empty
     * key. Entries are only added in this class, so once a text has all three entries its results
     * render without another request.
     */
    val booksResults = HashMap<String, ArrayList<Book>>()
    val usersResults = HashMap<String, ArrayList<User>>()
    val authorResults = HashMap<String, ArrayList<Book>>()
    var analyticsBody: AnalyticsPost? = null

    /**
     * One flag per request in flight; each is raised in the debounce runnable and cleared by its
     * own callback. While any of the first, second or fourth is set, onQueryTextChange does
     * nothing.
     */
    var awaitingBookResults = false
    var awaitingUserResults = false
    var awaitingTopAuthors = false
    var awaitingAuthorResults = false

    /**
     * Text of the last query fetched or rendered. The else branch compares it with the live text
     * to spot typing that happened while requests were pending.
     */
    var lastSearchedQuery = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search)

        toolbar = findViewById(R.id.toolbar)
        tabs = findViewById(R.id.tabs)
        pager = findViewById(R.id.pager)
        loading = findViewById(R.id.progress)
        search = findViewById(R.id.search)
        fab_search = findViewById(R.id.fab_search)

        // Opens the import dialog and logs the typed keyword together with the click.
        fab_search.setOnClickListener(View.OnClickListener {
            showDialogImport(it.context, null)
            val importData = AnalyticsPost(
                "Book Import",
                "keyword_searched " + search.query.toString(),
                "click",
                "search_results",
                null,
                null,
                app.BSUserId
            )
            postAnalytics(importData, this@Search)
        })
        setupTabs()

        toolbar.close(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The listener must be in place before setQuery below, since setting the query triggers
        // onQueryTextChange.
        search.setOnQueryTextListener(this)
        search.setIconifiedByDefault(false)

        // The adapter starts with empty lists and marks book results as pending, so the first
        // pages built before any data arrives mute their error state.
        adapter = Adapter(
            this.supportFragmentManager,
            ArrayList(),
            ArrayList(),
            ArrayList(),
            this.applicationContext
        )
        adapter.awaitingBookResults = true
        pager.adapter = adapter

        // With a query extra, setQuery fires onQueryTextChange through the listener. Without one,
        // the empty query is run directly to load the suggestion lists.
        val query = intent?.getStringExtra(EXTRA_QUERY)
        if (null != query) {
            search.setQuery(query, false)
        } else {
            onQueryTextChange("")
        }

        // tab is assigned before the jump, so a page-selected callback caused by setCurrentItem
        // finds tab equal to position and posts no tab analytics.
        tab = intent?.getIntExtra(EXTRA_TAB, TAB_BOOKS) ?: TAB_BOOKS
        pager.setCurrentItem(tab, false)
        analyticsBody = intent?.getParcelableExtra(EXTRA_ANALYTICS)
    }

    /**
     * Links the tab strip and the pager both ways: choosing a tab moves the pager, and paging
     * selects the matching tab, so the two stay in step.
     */
    fun setupTabs() {
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.currentItem = tab.position
            }
        })
        // Order here fixes tab indexes: books 0, authors 1, users 2, matching TAB_BOOKS, TAB_USERS
        // and the adapter's positions.
        val titles = arrayOf(
            R.string.search_tab_books,
            R.string.search_tab_authors,
            R.string.search_tab_users
        )

        for (title in titles) {
            tabs.addTab(tabs.newTab().setText(getString(title)))
        }

        val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs.getTabAt(position)?.select()
                // Work is done only when the page actually changes; tab is then updated on every
                // call.
                if (tab != position) {
                    // The import button is shown on the books and authors pages when there is
                    // query text, and hidden on the users page or when the box is empty.
                    if(position != TAB_USERS && search.query.toString().isNotEmpty()) {
                        fab_search.visibility = View.VISIBLE
                    } else {
                        fab_search.visibility = View.GONE
                    }
                    // Maps the page to its analytics name, e.g. position 1 is neither TAB_BOOKS
                    // nor TAB_USERS, so it gives "authors_tab".
                    val name =
                        if (position == TAB_BOOKS) "books_tab" else if (position == TAB_USERS) "users_tab" else "authors_tab"


                    postAnalytics(AnalyticsPost("Search Activity", null, "click", name, null, null, app.BSUserId), this@Search)
                }
                tab = position
            }
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            pager.setOnPageChangeListener(pageListener)
        } else {
            pager.addOnPageChangeListener(pageListener)
        }
    }

    /**
     * Logs the search with the current tab's type, drops focus from the box, then handles the text
     * like any change.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        // For tab 1 this gives type "author" and name "authors_tab"; the name is derived from the
        // type, not from tab directly.
        val type = if (tab == TAB_BOOKS) "book" else if(tab == TAB_USERS) "user" else "author"
        val name = if (type == "book") "books_tab" else if (type == "user") "users_tab" else "authors_tab"
        val data = AnalyticsPost("Search", query, type, name, null, null, app.BSUserId)
        postAnalytics(data, this)
        search.clearFocus()
        return onQueryTextChange(query);
    }

    /**
     * Central state step, called by the listener, by onCreate and by every fetch callback. It
     * either schedules fetches for uncached text or renders cached results, and it always returns
     * true, so the event counts as handled.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if(newText.isEmpty()) {
            fab_search.visibility = View.GONE
        }
        // While any search is in flight, new text is not acted on here. Each fetch callback calls
        // back into this method, and the else branch below then picks up whatever text is current.
        if (awaitingBookResults || awaitingUserResults || awaitingAuthorResults) {
            return true
        }

        // Each list is fetched only if its cache lacks this exact text, so "harry" cached in all
        // three maps renders at once with no request.
        val fetchBooks = !booksResults.containsKey(newText)
        val fetchUsers = !usersResults.containsKey(newText)
        val fetchAuthors = !authorResults.containsKey(newText)

        if (fetchBooks || fetchUsers || fetchAuthors) {
            // Debounce: only fetch if the query is still the same after the delay
            search.postDelayed(object : Runnable {
                override fun run() {
                    val curQuery = search.query.toString()
                    if (newText == curQuery) {
                        lastSearchedQuery = curQuery
                        loading.visibility = View.VISIBLE
                        // All pending flags are raised before any request starts. A callback that
                        // completes early then still sees the others pending and returns early
                        // instead of rendering partial results.
                        if (fetchBooks) {
                            awaitingBookResults = true
                        }
                        if (fetchUsers) {
                            awaitingUserResults = true
                        }
                        if (fetchAuthors) {
                            awaitingAuthorResults = true
                            // Top authors are awaited only for the empty query, where the authors
                            // list comes from fetchTopUserAuthors instead of an author search.
                            if (newText.length == 0) awaitingTopAuthors = true
                        }
                        // Empty text loads suggestions rather than searching, so each list has its
                        // own empty-query source.
                        if (fetchBooks) {
                            if (newText.length == 0) {
                                fetchGenres()
                            } else {
                                performBookSearch(curQuery)
                            }
                        }
                        if (fetchUsers) {
                            if (newText.length == 0) {
                                fetchSuggestedUsers()
                            } else {
                                performUserSearch(curQuery)
                            }
                        }
                        if (fetchAuthors) {
                            if (newText.length == 0) {
                                fetchTopUserAuthors()
                            } else {
                                performAuthorSearch(curQuery)
                            }
                        }
                    }
                }
            }, 300)
        } else {
            // Reached when all three caches hold newText. If the box changed while requests were
            // pending, the live text is processed instead of rendering stale results.
            val q = search.query.toString()
            if (lastSearchedQuery != q) {
                lastSearchedQuery = q
                onQueryTextChange(q)
                return true
            }
            // Missing cache entries fall back to empty lists, so the adapter never receives null.
            adapter.books = booksResults.get(newText) ?: ArrayList()
            adapter.booksAuthors = authorResults.get(newText) ?: ArrayList()
            adapter.users = usersResults.get(newText) ?: ArrayList()
            if (genres != null) {
                adapter.genres = genres
            }
            adapter.topAuthors = topAuthors
            adapter.q = q
            // Books message: a fixed prompt when the query is empty, otherwise the filled template
            // with the query inserted.
            adapter.booksEmptyMessage = when {
                adapter.q.length < 1 -> getString(R.string.search_tab_books_empty_message)
                else -> String.format(getString(R.string.search_tab_books_filled_message), adapter.q)
            }
            // Flags are copied so getItem can mute errors or show a blank page for lists still
            // loading.
            adapter.awaitingBookResults = awaitingBookResults
            adapter.awaitingAuthorResults = awaitingAuthorResults
            adapter.awaitingUserResults = awaitingUserResults
            adapter.awaitingTopAuthors = awaitingTopAuthors
            // The adapter returns POSITION_NONE, so this rebuilds every page from the fields just
            // set.
            adapter.notifyDataSetChanged()
            // Loading is hidden and the keyboard dismissed only when nothing is pending. This
            // includes awaitingTopAuthors, which is raised when the empty query fetches top
            // authors and cleared by fetchTopUserAuthors.
            if (
                !awaitingBookResults &&
                !awaitingUserResults &&
                !awaitingAuthorResults &&
                !awaitingTopAuthors
            ) {
                if (search.query.length > 0) {
                    fab_search.visibility = View.VISIBLE
                }
                loading.visibility = View.GONE
                hideKbd(findViewById<View>(R.id.search))
            }
        }

        return true
    }

    /**
     * Loads the genres shown on the books page for the empty query. The empty books cache entry is
     * set even when no value arrives, which releases the pending flag and lets rendering go on.
     */
    fun fetchGenres() {
        val cb = simpleCallback(object : SingleValueCallback<GenreTopUser> {
            override fun onValue(genreTopUser: GenreTopUser?) {
                if (genreTopUser != null) {
                    genres = genreTopUser
                }
                // An empty list is stored under the empty key only to mark the empty query as
                // cached; the genres themselves live in the genres field.
                booksResults.put("", ArrayList())
                awaitingBookResults = false
                onQueryTextChange("")
            }
        })
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.genresTopUser(app.BSUserId).enqueue(cb)
            }
        })
    }

    /**
     * Loads top authors for the empty query. It clears both awaitingTopAuthors and
     * awaitingAuthorResults, since the empty query raised both.
     */
    fun fetchTopUserAuthors() {
        val cb = simpleCallback(object : SingleValueCallback<ArrayList<UserTopAuthors>> {
            override fun onValue(authors: ArrayList<UserTopAuthors>?) {
                // A null value keeps the previous list instead of clearing it.
                if (authors != null) {
                    topAuthors.clear()
                    topAuthors.addAll(authors)
                }
                awaitingTopAuthors = false
                authorResults.put("", ArrayList())
                awaitingAuthorResults = false
                onQueryTextChange("")
            }
        })
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                // The current calendar year is passed along with 10 and the user id.
                val calendar = Calendar.getInstance()
                val year = calendar.get(Calendar.YEAR)
                api.getUserTopAuthors(year, app.BSUserId, 10).enqueue(cb)
            }
        })
    }

    /**
     * Loads suggested users for the empty query; a null value is cached as an empty list, so the
     * flag always clears on that path.
     */
    fun fetchSuggestedUsers() {
        val cb = simpleCallback(object : SingleValueCallback<ArrayList<User>> {
            override fun onValue(users: ArrayList<User>?) {
                usersResults.put("", users ?: ArrayList())
                awaitingUserResults = false;
                onQueryTextChange("")
            }
        })
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.suggestedUsers(app.BSUserId).enqueue(cb)
            }
        })
    }

    /**
     * Searches books for a query already captured by the debounce. Both success and failure go
     * through deliver, so the flag is cleared either way and the UI never stays in a loading state
     * from this request.
     */
    fun performBookSearch(query: String) {

        val cb = object : Callback<ArrayList<Book>> {
            override fun onResponse(call: Call<ArrayList<Book>>, resp: Response<ArrayList<Book>>) {
                // A response with no body, such as an error status, is treated like an empty
                // result.
                deliver(resp.body() ?: ArrayList())
            }

            override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
                deliver(ArrayList())
            }

            // pub_date is cleared on every book before caching. The result is stored under the
            // query the request was made for, which may differ from the current text, and the else
            // branch of onQueryTextChange handles that difference.
            private fun deliver(resp: ArrayList<Book>) {
                for (book in resp) {
                    book.pub_date = null
                }
                booksResults.put(query, resp)
                awaitingBookResults = false
                onQueryTextChange(query)
            }
        }
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.searchBooks(query, null).enqueue(cb)
            }
        })
    }

    /**
     * Same flow as performBookSearch, but it passes "author" as the second argument of searchBooks
     * and stores results in authorResults.
     */
    fun performAuthorSearch(query: String) {
        val cb = object : Callback<ArrayList<Book>> {
            override fun onResponse(call: Call<ArrayList<Book>>, resp: Response<ArrayList<Book>>) {
                deliver(resp.body() ?: ArrayList())
            }

            override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
                deliver(ArrayList())
            }

            private fun deliver(resp: ArrayList<Book>) {
                for (book in resp) {
                    book.pub_date = null
                }
                authorResults.put(query, resp)
                awaitingAuthorResults = false
                onQueryTextChange(query)
            }
        }
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.searchBooks(query, "author").enqueue(cb)
            }
        })
    }

    /**
     * User search with the same deliver pattern; the list is cached without changes.
     */
    fun performUserSearch(query: String) {

        val cb = object : Callback<ArrayList<User>> {
            override fun onResponse(call: Call<ArrayList<User>>, resp: Response<ArrayList<User>>) {
                deliver(resp.body() ?: ArrayList())
            }

            override fun onFailure(call: Call<ArrayList<User>>, t: Throwable) {
                deliver(ArrayList())
            }

            private fun deliver(resp: ArrayList<User>) {
                usersResults.put(query, resp)
                awaitingUserResults = false
                onQueryTextChange(query)
            }
        }
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.searchUsers(query).enqueue(cb)
            }
        })
    }

    /**
     * Pager adapter that builds each page fresh from its public fields, which Search sets before
     * calling notifyDataSetChanged. context is cast to App when pages are built, so it must be the
     * application context passed in onCreate.
     */
    class Adapter(fm: FragmentManager,
                  var books: ArrayList<Book>,
                  var users: ArrayList<User>,
                  var booksAuthors: ArrayList<Book>,
                  val context: Context) :
        StatelessFragmentPagerAdapter(fm) {
        var q = ""
        var genres = GenreTopUser(ArrayList(), ArrayList())
        var topAuthors = ArrayList<UserTopAuthors>()
        var booksEmptyMessage = ""
        var awaitingBookResults = false
        /**
         * Initial pending states before the first render; onQueryTextChange overwrites all four on
         * every render.
         */
        var awaitingTopAuthors = true
        var awaitingUserResults = true
        var awaitingAuthorResults = false


        /**
         * Picks a fragment by position and by whether the query is empty: a suggestion list for
         * empty text, a result list otherwise.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == TAB_BOOKS) {
                if (q.length == 0) {
                    val f = ListTextFragment()
                    val args = Bundle()
                    // Genres are passed only when the list is non-empty, so the fragment receives
                    // no genre argument before they load.
                    if (genres.genres.size > 0) {
                        args.putParcelable(ListTextFragment.ARG_GENRE_TOP_USER, genres)
                    }
                    args.putBoolean(ListTextFragment.ARG_SHOW_SUGGEST, false)
                    // Errors are muted while books are still pending, so a page built before data
                    // arrives does not report failure.
                    if (awaitingBookResults) {
                        args.putBoolean(ListTextFragment.ARG_MUTE_ERROR, true)
                    }
                    f.arguments = args
                    f
                } else {
                    val f = VerticalChildFragment()
                    val userId = (context as App).BSUserId
                    val analyticsBody = AnalyticsPost(
                        "Search Activity",
                        null,
                        "click",
                        "book_search_results",
                        null,
                        null,
                        userId
                    )
                    val args = Bundle()
                    args.putInt(VerticalChildFragment.ARG_TYPE, VerticalChildFragment.TYPE_PASIVE)
                    args.putParcelable(VerticalChildFragment.ARG_ANALYTICS, analyticsBody)
                    // Search results carry the book list and the shared empty message, with
                    // suggestions enabled.
                    args.putParcelableArrayList(VerticalChildFragment.ARG_BOOKS, books)
                    args.putString(VerticalChildFragment.ARG_EMPTY_MESSAGE, booksEmptyMessage)
                    args.putBoolean(VerticalChildFragment.ARG_SHOW_SUGGEST, true)
                    f.arguments = args
                    f
                }

            } else if (position == 1) {
                if (q.length == 0) {
                    val f = ListTextFragment()
                    val titles = ArrayList<String>()
                    val images = ArrayList<String>()
                    val links = ArrayList<String>()
                    // Builds three parallel lists, one entry per author in the same order. For
                    // example, author_id 42 named "Ann Lee" gives title "Ann Lee" and link ending
                    // "/42/Ann Lee".
                    for (author in topAuthors) {
                        val name = author.first_name + " " + author.last_name
                        titles.add(name)
                        images.add(author.cover_photo)
                        links.add("qualanor://books/authors/" + author.author_id + "/" + name)
                    }
                    val args = Bundle()
                    args.putStringArrayList(ListTextFragment.ARG_TEXTS, titles)
                    args.putStringArrayList(ListTextFragment.ARG_IMAGES, images)
                    args.putStringArrayList(ListTextFragment.ARG_LINKS, links)
                    // The suggestion prompt appears only when no authors loaded and none are still
                    // awaited.
                    if (titles.size < 1 && !awaitingTopAuthors) {
                        args.putBoolean(ListTextFragment.ARG_SHOW_SUGGEST, true)
                    }
                    if (awaitingAuthorResults || awaitingTopAuthors) {
                        args.putBoolean(ListTextFragment.ARG_MUTE_ERROR, true)
                    }
                    f.arguments = args
                    f
                } else {
                    val f = VerticalChildFragment()
                    val userId = (context as App).BSUserId
                    val analyticsBody = AnalyticsPost(
                        "Search Activity",
                        null,
                        "click",
                        "author_search_results",
                        null,
                        null,
                        userId
                    )
                    val args = Bundle()
                    args.putInt(VerticalChildFragment.ARG_TYPE, VerticalChildFragment.TYPE_PASIVE)
                    args.putParcelable(VerticalChildFragment.ARG_ANALYTICS, analyticsBody)
                    // The author tab shows booksAuthors, the books found by the author search,
                    // with the same empty message as the books tab.
                    args.putParcelableArrayList(VerticalChildFragment.ARG_BOOKS, booksAuthors)
                    args.putString(VerticalChildFragment.ARG_EMPTY_MESSAGE, booksEmptyMessage)
                    args.putBoolean(VerticalChildFragment.ARG_SHOW_SUGGEST, true)
                    f.arguments = args
                    f
                }
            } else {
                // The users list is not put into the arguments; it is written to prefs under
                // "users" each time this page is built.
                saveToPrefs(context, "users", users)
                // Empty query gives the users prompt. Without internet it gives the connection
                // error; otherwise it reuses the books empty message, which embeds the query.
                val emptyMessage = if (q.length < 1) {
                    context.getString(R.string.search_tab_users_empty_message)
                } else if (!QualaNor.hasInternet) {
                    context.getString(R.string.error_no_internet)
                } else {
                    booksEmptyMessage
                }
                // While users are pending the page is a bare Fragment, so nothing renders until
                // results or suggestions arrive.
                if (!awaitingUserResults) {
                    val f = UserSearchFragment()
                    val userId = (context as App).BSUserId
                    val analyticsBody = AnalyticsPost(
                        "Search Activity",
                        null,
                        "click",
                        "user_results",
                        null,
                        null,
                        userId
                    )
                    val args = Bundle()
                    args.putString(UserSearchFragment.ARG_EMPTY_MESSAGE, emptyMessage)
                    args.putParcelable(UserSearchFragment.ARG_ANALYTICS, analyticsBody)
                    args.putInt(UserSearchFragment.ARG_LIST_TITLE, R.string.search_tab_users_title)
                    f.arguments = args
                    f
                } else {
                    Fragment()
                }
            }
        }

        /**
         * Fixed at three pages, matching the three tabs added in setupTabs.
         */
        override fun getCount(): Int {
            return 3
        }

        // Always recreate pages so refreshed results are shown
        override fun getItemPosition(obj: Any): Int {
            return androidx.viewpager.widget.PagerAdapter.POSITION_NONE
        }
    }
}

/*
 * Shows one book's detail screen as a page inside a BookDetail activity. Setting bookId fetches
 * the book and its readers, and setting book redraws the header through ui(). ui() fills the
 * cover, title, authors, date, pages, description, buy button, rating and discussion button,
 * stores share text and a cached cover file on the host, then calls updateBottom(). updateBottom()
 * shows the book's list status and the toolbar heart, then starts two request chains: one for
 * badges, shown three per page in badgesPager, and one for reviews, shown in comments. onPause and
 * onResume use bottomNeedRefresh and sharing to reload that bottom section on return.
 */
package com.qualanor.android.book

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.authorIdClick
import com.qualanor.android.getFont
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.saveToPrefs
import com.qualanor.android.setImageAndRemoveBackground
import com.qualanor.android.shortDynamicLink
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.BookListDialog
import com.qualanor.android.common.BookReviewPopup
import com.qualanor.android.common.CreateDiscussionButton
import com.qualanor.android.common.ErrorView
import com.qualanor.android.common.RatingView
import com.qualanor.android.common.ReadersPopup
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.common.StatelessFragmentPagerAdapter
import com.qualanor.android.common.WebViewPopup
import com.qualanor.android.models.Badge
import com.qualanor.android.models.Book
import com.qualanor.android.models.BookBadge
import com.qualanor.android.models.Reviews
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File
import java.io.FileOutputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookDetailFragment: Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "BookDetailLog"
        const val PREF_BOOK_LIST_UPDATED = "pref_book_list_updated"
        /**
         * Argument key read in onActivityCreated. A missing or non-positive value shows the error
         * view instead of starting a request.
         */
        const val ARG_BOOK_ID = "book_id"
    }

    /**
     * Set in onPause when the fragment is left without sharing, and consumed once in onResume to
     * reload list status, badges and reviews.
     */
    var bottomNeedRefresh = false
    /**
     * Guards primaryItem so the book_details content view is sent at most once per fragment
     * instance.
     */
    var analyticsSent = false
    /**
     * While true, onPause forwards the flag to the host activity instead of scheduling a bottom
     * refresh; onResume clears it.
     */
    var sharing = false
    /**
     * Any assignment, including null, redraws every field at once through ui(). It must therefore
     * come after onCreateView has bound the views.
     */
    var book: Book? = null
        set(value) {
            field = value
            ui()
        }
    /**
     * Any assignment starts a new fetch through refresh(), which reads this value. Only
     * onActivityCreated filters out non-positive ids.
     */
    var bookId = 0
        set(value) {
            field = value
            refresh()
        }

    /**
     * Filled from the app's user id once the API is ready in refresh(), and passed along with the
     * buy-click event.
     */
    var userId: Int = 0
    /**
     * A non-empty list rewrites the readers label and hides readersSeparator. An empty list hides
     * the label and shows the separator instead. Nothing changes while detached.
     */
    var readers: List<User> = emptyList()
        set(value) {
            field = value
            activity?.also {
                if (value.isNotEmpty()) {
                    // The singular label is used only for exactly one reader.
                    val word = when (value.size) {
                        1 -> it.getString(R.string.book_detail_readers_singular)
                        else -> it.getString(R.string.book_detail_readers)
                    }

                    // Highlight the reader count in front of the label
                    val string = SpannableString("${value.size} $word")
                    // The span covers only the digits. For 12 readers the text starts with "12 ",
                    // and the purple color covers characters 0 and 1.
                    val count = value.size.toString()
                    string.setSpan(
                            ForegroundColorSpan(readersView.context.resources.getColor(R.color.purple)),
                            0, count.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    readersView.text = string
                    readersView.visibility = View.VISIBLE
                    readersSeparator.visibility = View.GONE
                } else {
                    readersView.visibility = View.GONE
                    readersSeparator.visibility = View.VISIBLE
                }
            }
        }

    lateinit var cover: SimpleDraweeView
    lateinit var title: TextView
    lateinit var author: TextView
    lateinit var date: TextView
    lateinit var pages: TextView
    lateinit var separator: TextView
    lateinit var date_page: LinearLayout
    lateinit var body: TextView
    lateinit var loading: BSLoading
    lateinit var error: ErrorView
    lateinit var list: TextView
    lateinit var review: TextView
    lateinit var buy: TextView
    lateinit var reviewsHeader: TextView
    lateinit var badgesPager: ViewPager
    lateinit var rate: RatingView
    lateinit var scroll: View
    lateinit var comments: RecyclerView
    lateinit var more: TextView
    lateinit var readersView: TextView
    lateinit var readersSeparator: View
    lateinit var button_createbc: CreateDiscussionButton

    /**
     * Binds every lateinit view from the book_detail_fragment layout. The book, bookId and readers
     * setters touch these views directly, so this must run first.
     */
    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = li.inflate(R.layout.book_detail_fragment, container, false)

        cover = root.findViewById(R.id.cover)
        title = root.findViewById(R.id.title)
        author = root.findViewById(R.id.author)
        date = root.findViewById(R.id.date)
        pages = root.findViewById(R.id.pages)
        separator = root.findViewById(R.id.separator)
        date_page = root.findViewById(R.id.date_page)
        body = root.findViewById(R.id.body)
        loading = root.findViewById(R.id.loading)
        error = root.findViewById(R.id.error)
        list = root.findViewById(R.id.list)
        review = root.findViewById(R.id.review)
        buy = root.findViewById(R.id.buy)
        reviewsHeader = root.findViewById(R.id.reviews_header)
        badgesPager = root.findViewById(R.id.badges_grid)
        rate = root.findViewById(R.id.rate)
        scroll = root.findViewById(R.id.scroll)
        comments = root.findViewById(R.id.comments)
        more = root.findViewById(R.id.more)
        readersView = root.findViewById(R.id.readers)
        readersSeparator = root.findViewById(R.id.readers_separator)
        button_createbc = root.findViewById(R.id.button_createbc)

        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val act = activity as Main

        getFont(act, title, "OpenSans-Bold.ttf")
        arrayOf(author, date, body, more, list, review, buy, reviewsHeader, readersView, pages).forEach {
            getFont(act, it, "OpenSans-Light.ttf")
        }

        // Sets up the comments list vertically before any reviews can arrive from getComments.
        comments.setHasFixedSize(true)
        comments.layoutManager = LinearLayoutManager(activity)

        // A missing arguments bundle and a missing key both become 0, which is treated as no book.
        val id = arguments?.getInt(ARG_BOOK_ID, 0) ?: 0

        if (id > 0) {
            Log.d(TAG, "Received book id: ${id}")
            // Starts the first fetch through the bookId setter, after the views and fonts are
            // ready.
            bookId = id
        } else {
            scroll.visibility = View.GONE
            // Without an id, the message follows connectivity: no results when online, no internet
            // when offline.
            if (QualaNor.hasInternet) {
                error
                    .icon(R.drawable.no_results)
                    .text(R.string.error_no_results)
                    .show()
            } else {
                error
                    .icon(R.drawable.no_internet)
                    .text(R.string.error_no_internet)
                    .show()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads only the bottom section, not the whole book, after returning from another screen
        // such as the popups opened in onClick.
        if (bottomNeedRefresh) {
            bottomNeedRefresh = false
            updateBottom()
        }

        if (sharing) {
            sharing = false
        }
    }

    override fun onPause() {
        super.onPause()

        if (!sharing) {
            bottomNeedRefresh = true
        } else {
            (activity as BookDetail?)?.sharing = true
        }
    }

    /**
     * Shows the spinner and enqueues the book and readers requests together. A good book response
     * assigns book, which redraws through ui(), and reveals the scroll view. Any failure hides the
     * scroll view and shows the no-internet error. Nothing happens when detached or finishing.
     */
    fun refresh() {
        if (activity == null || activity!!.isFinishing) return

        loading.show()
        val act = activity as Main
        val callback = object: Callback<Book> {
            override fun onResponse(call: Call<Book>, resp: Response<Book>) {
                // A response can arrive after the activity starts finishing, so each callback
                // checks first before touching views.
                if (act.isFinishing) return

                // A non-successful response goes through onFailure, so both paths share one error
                // display.
                if (!resp.isSuccessful) onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                else {
                    book = resp.body()
                    scroll.visibility = View.VISIBLE
                    loading.hide()
                }
            }

            override fun onFailure(call: Call<Book>, t: Throwable) {
                Log.e(TAG, t.toString())
                if (act.isFinishing) return

                loading.hide()
                scroll.visibility = View.GONE
                error
                    .icon(R.drawable.no_internet)
                    .text(R.string.error_no_internet)
                    .show()
            }
        }

        val readersCallback = object: Callback<List<User>> {
            override fun onResponse(call: Call<List<User>>, resp: Response<List<User>>) {
                if (act.isFinishing) return

                // A missing body leaves the previous readers in place. Reader failures are
                // ignored, so the label keeps its last state.
                resp.body()?.also { readers = it }
            }

            override fun onFailure(call: Call<List<User>>, t: Throwable) {
            }
        }

        QualaNor().api(
            act,
            object: OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    userId = act.app.getBSUserId()
                    api.book(bookId, act.app.getBSUserId()).enqueue(callback)
                    api.bookReaders(bookId).enqueue(readersCallback)
                }
            }
        )
    }

    /**
     * Maps book_status to the list button's label and selection, syncs the toolbar heart, then
     * reloads badges and reviews. Both are hidden first, so old content is not shown while the new
     * requests run.
     */
    fun updateBottom() {
        if (activity == null || activity!!.isFinishing) return

        val act = activity as Main

        badgesPager.visibility = View.GONE
        comments.visibility = View.GONE

        var selected = false
        var label = R.string.book_detail_list
        // The heart starts from the recommended flag. Only the "recommended" status forces it on;
        // other statuses leave it as the flag set it.
        var favorite = book?.recommended ?: false

        // An unknown or null status keeps the default label with the button unselected. For
        // example, "TBR" gives book_list_tbr and a selected button.
        when (book?.book_status) {
            "not for me" -> {
                label = R.string.book_list_not_for_me
                selected = true
            }

            "TBR" -> {
                label = R.string.book_list_tbr
                selected = true
            }

            "recommended" -> {
                label = R.string.book_list_recommended
                selected = true
                favorite = true
            }

            "read" -> {
                label = R.string.book_list_read
                selected = true
            }

            "reading" -> {
                label = R.string.book_list_reading
                selected = true
            }
        }

        list.setText(label)
        list.isSelected = selected
        // Only the page on screen sets the toolbar's heart; primaryItem sets it on a swipe.
        (activity as BookDetail).run { if (bookList[pager.currentItem] == bookId) toolbar.favorite.isSelected = favorite }

        getBadges(act)
        getComments(act)
    }

    /**
     * Fetches reviews for the current book id, using 0 when no book is loaded, and shows them in
     * comments. An error hides the list.
     */
    fun getComments(act: Main) {
        object: Callback<ArrayList<Reviews>> {
            override fun onResponse(call: Call<ArrayList<Reviews>>, resp: Response<ArrayList<Reviews>>) {
                // An empty or missing body counts as a failure, so a book with no reviews hides
                // the comments list.
                if (!resp.isSuccessful || (resp.body()?.size ?: 0) < 1) {
                    onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    return
                }

                book?.run {
                    // Reviews without a comment are dropped and the order is reversed before the
                    // per-user filter. For reviews by users [5, 7, 5] after reversal, the first 5
                    // and the 7 are kept.
                    val reviews = if (resp.body() != null) resp.body()!!.filter { it.hasComment() }.reversed() else emptyList()

                    // Keep only the first review of each user
                    val userIds = ArrayList<Int>()
                    val userReviews = ArrayList<Reviews>()
                    reviews.forEach { review ->
                        if (!userIds.contains(review.User?.id)) {
                            userIds.add(review.User?.id ?: 0)
                            userReviews.add(review)
                        }
                    }

                    comments.run {
                        // The adapter gets the loaded book together with the filtered reviews.
                        adapter = ReviewAdapter(userReviews, book!!)
                        visibility = View.VISIBLE
                    }

                }
            }

            override fun onFailure(call: Call<ArrayList<Reviews>>, t: Throwable) {
                Log.e(TAG, t.toString())
                comments.visibility = View.GONE
            }
        }.also { callback ->
            QualaNor().api(
                act,
                object: OnReady<QualaNor.Methods> {
                    override fun ready(api: QualaNor.Methods) {
                        api.comments(book?.id ?: 0).enqueue(callback)
                    }
                }
            )
        }
    }

    /**
     * Builds the badge pager from two requests run one after the other inside a single API-ready
     * callback. Views change only after the second request answers.
     */
    fun getBadges(act: Main) {
        QualaNor().api(
            act,
            object: OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    // There are two chained requests: first the full badge catalogue, then the
                    // counts for this book. bookBadgesCallback is only enqueued once badgesCallback
                    // has an answer.
                    val badgesCallback = object: Callback<ArrayList<Badge>> {
                        val bookBadgesCallback = object: Callback<ArrayList<BookBadge>> {
                            override fun onResponse(call: Call<ArrayList<BookBadge>>, resp: Response<ArrayList<BookBadge>>) {
                                if (activity == null || activity!!.isFinishing) return

                                if (!resp.isSuccessful) onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                                else {
                                    // The book's own badges are sorted by count, highest first.
                                    // Counts [2, 5, 1] become [5, 2, 1], and ties keep their
                                    // response order because the object array sort is stable.
                                    val finalBadges = (resp.body()?.toTypedArray() ?: arrayOf()).apply {
                                        sortWith(
                                            object : Comparator<BookBadge> {
                                                override fun compare(a: BookBadge, b: BookBadge): Int {
                                                    return when {
                                                        a.count > b.count -> -1
                                                        a.count < b.count -> 1
                                                        else -> 0
                                                    }
                                                }
                                            }
                                        )
                                    }.toMutableList()

                                    // Append the badges the book doesn't have yet with a zero count
                                    availableBadges.forEach { all ->
                                        if (!finalBadges.any { match -> match.BookBadge.id == all.id }) {
                                            // Matching is by badge id, so a catalogue badge the
                                            // book already has is not added twice. With an empty
                                            // catalogue only the counted badges remain.
                                            finalBadges.add(BookBadge(0, all))
                                        }
                                    }

                                    pager(ArrayList(finalBadges))
                                }
                            }

                            override fun onFailure(call: Call<ArrayList<BookBadge>>, t: Throwable) {
                                Log.e(TAG, t.toString())
                            }
                        }

                        // Holds the catalogue from the first request. It stays empty if that
                        // request fails, and then only the book's own badges are shown.
                        var availableBadges = ArrayList<Badge>()

                        override fun onResponse(call: Call<ArrayList<Badge>>, resp: Response<ArrayList<Badge>>) {
                            if (!resp.isSuccessful) onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            else {
                                availableBadges = resp.body() ?: ArrayList()
                                api.bookBadges(book?.id ?: 0).enqueue(bookBadgesCallback)
                            }
                        }

                        override fun onFailure(call: Call<ArrayList<Badge>>, t: Throwable) {
                            Log.e(TAG, t.toString())
                            // A failed catalogue request still runs the count request. The pager
                            // can then show the counted badges without the zero-count ones.
                            api.bookBadges(book?.id ?: 0).enqueue(bookBadgesCallback)
                        }
                    }

                    api.badges().enqueue(badgesCallback)
                }
            }
        )
    }

    /**
     * Splits badges into pages of three. Each page is a BookBadgesFragment that gets its slice
     * under the "badges" argument. An empty list hides the pager.
     */
    fun pager(badges: ArrayList<BookBadge>) {
        if (badges.size > 0) {
            val badgesPerPage = 3

            badgesPager.adapter = object: StatelessFragmentPagerAdapter(childFragmentManager) {
                override fun getCount(): Int {
                    // Pages are rounded up: seven badges give ceil(7/3) = 3 pages.
                    return Math.ceil(badges.size.toDouble() / badgesPerPage.toDouble()).toInt()
                }

                override fun getItem(pos: Int): BookBadgesFragment {
                    val fragment = BookBadgesFragment()
                    // For seven badges, page 2 gets subList(6, 7), the last single badge. The min
                    // keeps the end of the last page inside the list.
                    val values = badges.subList(pos * badgesPerPage, Math.min(pos * badgesPerPage + badgesPerPage, badges.size))
                    // The slice is copied into a new ArrayList because subList is only a view
                    // backed by badges.
                    fragment.arguments = Bundle().apply { putParcelableArrayList("badges", ArrayList(values)) }

                    return fragment
                }
            }

            badgesPager.visibility = View.VISIBLE
        }
        else badgesPager.visibility = View.GONE
    }

    /**
     * Redraws the header from book, hiding each view whose data is missing. It ends with
     * updateBottom(), so every book assignment also reloads list status, badges and reviews.
     */
    fun ui() {
        book?.cover_photo?.also { photo ->
            cover.apply {
                setImageAndRemoveBackground(
                    this, photo,
                    {bitmap ->
                        if (bitmap != null) {
                            // Once the cover bitmap loads, it is saved as a JPEG at quality 90 in
                            // a cache temp file. The path is stored on the host under the book id
                            // for sharing.
                            val file = File.createTempFile("qualanor-", ".jpg", context.cacheDir)
                            FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) }

                            (activity as BookDetail?)?.apply {
                                book?.also { shownBook ->
                                    bookImageShares.put(shownBook.id, file.absolutePath)
                                }
                            }
                        }
                    }
                )
            }
        } ?: setImageAndRemoveBackground(cover, null)

        title.text = Html.fromHtml(book?.title ?: "")

        (activity as BookDetail?)?.apply {
            book?.also { shownBook ->
                fun setShareText(t: String) =
                    bookShares.put(
                        shownBook.id,
                        "Check out this book on QualaNor: $t"
                    )

                // The share text is set first with the long dynamic link, then replaced when the
                // short link arrives. A share made before shortening finishes still has a link.
                shownBook
                    .dynamicLink(this)
                    .also { setShareText(it.toString()) }
                    .also {
                        shortDynamicLink(it, ::setShareText)
                    }
            }
        }

        (book?.authors?.map { "${it.first_name} ${it.last_name}" }?.joinToString(", ") ?: "").also {
            // Authors are joined as "First Last, First Last". With no authors the view is hidden;
            // otherwise a tap opens only the first author.
            if (it != "") {
                author.text = it
                book?.authors?.also {
                    author.setOnClickListener(authorIdClick(it[0].id))
                }
            } else author.visibility = View.GONE
        }

        book?.pub_date?.also {
            // This all-zero date is treated like a missing date and hides both the date and the
            // separator.
            if (it == "0000-00-00") {
                date.visibility = View.GONE
                separator.visibility = View.GONE
            } else {
                date.text = book?.readableDate() ?: ""
            }
        } ?: run {
            date.visibility = View.GONE
            separator.visibility = View.GONE
        }

        date.text = book?.readableDate() ?: ""

        book?.pages?.also {
            // One page reads "1 Page", any higher count reads "N Pages", and zero or a negative
            // count hides pages and the separator.
            when (it) {
                1 -> pages.text = "${it} Page"
                in 2..Int.MAX_VALUE -> pages.text = "${it} Pages"
                else -> {
                    pages.visibility = View.GONE
                    separator.visibility = View.GONE
                }
            }
        } ?: run {
            separator.visibility = View.GONE
            pages.visibility = View.GONE
        }

        // The row holding date and pages is hidden only when both are gone.
        if (pages.visibility == View.GONE && date.visibility == View.GONE) {
            date_page.visibility = View.GONE
        }

        body.text = Html.fromHtml(book?.description ?: "")
        // Descriptions over three lines are cut to three and the more toggle is shown. onClick
        // then switches between three and unlimited lines.
        if (body.lineCount > 3) {
            body.maxLines = 3
            more.visibility = View.VISIBLE
        }

        if (book?.affiliate_link != null) buy.visibility = View.VISIBLE
        else buy.visibility = View.GONE

        // All these views share onClick, which chooses its action by view id.
        arrayOf(buy, list, review, more, readersView).forEach {
            it.setOnClickListener(this)
        }

        rate.run {
            try {
                // A null rating is thrown on purpose, so the same catch hides the rating view as a
                // bad conversion would.
                rate = (book?.average_rating ?: throw Exception("null average_rating")).toFloat()
                visibility = View.VISIBLE
            } catch (e: Exception) {
                e.printStackTrace()
                visibility = View.GONE
            }
        }

        book?.also {
            // Every loaded book is handed to the discussion button, whether or not it already has
            // discussions.
            button_createbc.book = book
        }

        // When the book has discussions, the button gets the first one and its created flag is
        // set.
        book?.discussion?.also { discussions ->
            if (discussions.isNotEmpty()) {
                button_createbc.run {
                    discussion = discussions[0]
                    created = true
                }
            }
        }

        updateBottom()
    }

    /**
     * Returns null when detached. The new status is stored on the book and shown on the button
     * before a popup is opened with it.
     */
    fun onListUpdated(newType: String): Unit? =
        activity?.let {
            book?.book_status = newType
            updateBottom()

            // Only "reading" and "read" open a follow-up popup with the updated book. Other
            // statuses only update the button.
            when (newType) {
                "reading" -> it.startActivity(Intent(it, ReadingStatusPopup::class.java).apply { putExtra("book", book) })
                "read" -> it.startActivity(Intent(it, BookReviewPopup::class.java).apply { putExtra("book", book) })
            }
            Unit
        }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.more -> {
                // more.isSelected holds the expanded state: selected means expanded, so the next
                // tap collapses back to three lines.
                if (more.isSelected) {
                    body.maxLines = 3
                    more.setText(R.string.book_read_more)
                } else {
                    body.maxLines = Int.MAX_VALUE
                    more.setText(R.string.book_read_less)
                }
                more.isSelected = !more.isSelected
            }

            R.id.list -> {
                activity?.also { act ->
                    book?.also { book ->
                        BookListDialog(act, book).apply {
                            // The button's selection is saved and restored on dismiss, so it stays
                            // highlighted only while the dialog is open.
                            val selected = v.isSelected
                            onDismiss = { v.isSelected = selected }

                            actionStartCallback = {
                                loading.show()
                            }

                            // A finished list action stores the new status and reloads the bottom
                            // section, then hides the spinner shown when the action started.
                            actionCallback = {
                                onListUpdated(it)
                                loading.hide()
                            }

                            v.isSelected = true
                        }.show()
                    }
                }
            }

            R.id.buy -> {
                // The purchase is logged to two analytics calls before the affiliate link opens in
                // the in-app web view.
                recordToMixPanel(
                    "Buy Book",
                    "book_id: ${book?.id}",
                    "link", "open", "book_detail", "web_view", v.context, userId
                )
                Analytics(v.context).contentView("${book?.id}: ${book?.title}", "affiliate_link", book?.id.toString())
                v.context.startActivity(
                    Intent(v.context, WebViewPopup::class.java).apply {
                        putExtra("url", book?.affiliate_link)
                        putExtra("title", book?.title)
                    }
                )
            }

            R.id.review -> {
                v.context.startActivity(
                    Intent(v.context, BookReviewPopup::class.java).apply {
                        putExtra("book", book)
                    }
                )
                // The review button stays selected for one second as tap feedback.
                v.isSelected = true
                v.postDelayed({ v.isSelected = false }, 1000)
            }

            R.id.readers -> {
                activity?.also {act ->
                    saveToPrefs(act, "users", readers)
                    act.startActivity(Intent(act, ReadersPopup::class.java))
                }
            }
        }
    }

    /**
     * Sets the toolbar heart for this page from the recommended flag or a "recommended" status. It
     * then sends the book_details content view once, after the book has loaded.
     */
    fun primaryItem() {
        book?.also { (activity as BookDetail?)?.toolbar?.favorite?.isSelected = it.recommended || it.book_status == "recommended" }
        // The flag is set before the title and activity checks, so the event is tried only once
        // even if those are missing then.
        if (book != null && !analyticsSent) {
            analyticsSent = true

            book?.title?.let { _ ->
                activity?.also { act ->
                    Analytics(act).contentView("${book!!.id}: ${book!!.title}", "book_details", book!!.id.toString())
                }
            }
        }
    }
}

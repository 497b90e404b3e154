/*
 * Lets the user rate, review and endorse the Book passed in the fragment arguments, then sends all
 * of it in one request. Loading runs as a chain of callbacks: first the available badges, then the
 * user's earlier endorsements, then the earlier review. Only at the end of that chain is the badge
 * pager filled, the loading overlay hidden and the submit listener attached. The rating view, the
 * badge pager and the review text all share one Runnable that recomputes whether submit looks
 * enabled. The activity's user_badges map is shared state: earlier endorsements are written into
 * it during loading, and its keys are sent as the endorsements on submit.
 */
package com.qualanor.android.book

import android.content.Context
import android.os.Bundle
import android.text.Editable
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
import com.qualanor.android.Typefaces
import com.qualanor.android.addToList
import com.qualanor.android.common.RatingEditView
import com.qualanor.android.models.Badge
import com.qualanor.android.models.Book
import com.qualanor.android.models.ReviewCreate
import com.qualanor.android.models.UserEndorsement
import com.qualanor.android.models.UserReview
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import org.apache.commons.text.StringEscapeUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Expects its arguments to hold a Book under ARG_BOOK; without one, ui() is never called, no
 * request is made and the submit listener is never attached.
 */
class BookReviewFragment : Fragment() {
    // create all the properties
    lateinit var reviewsHeader: TextView
    lateinit var reviewsMessage: TextView
    lateinit var rate: RatingEditView
    lateinit var reviewLabel: TextView
    lateinit var review: EditText
    lateinit var submit: TextView
    lateinit var pager: BookReviewBadgesPager
    lateinit var loading: View
    lateinit var bookInfo: BookInfoVH
    lateinit var countText: TextView
    lateinit var book: Book

    /**
     * Holds the badge ids of the user's earlier endorsements, cleared and refilled on each
     * successful endorsements response.
     */
    val previousEndorsements = ArrayList<Int>()

    override fun onCreateView(
        li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // inflate the view
        val view = li.inflate(R.layout.book_review, container, false)
        // Only looks up views here; fonts, listeners and data are attached in onActivityCreated,
        // which runs after this view exists.
        reviewsHeader = view.findViewById(R.id.reviews_header)
        reviewsMessage = view.findViewById(R.id.reviews_message)
        rate = view.findViewById(R.id.review_rate)
        reviewLabel = view.findViewById(R.id.review_label)
        review = view.findViewById(R.id.user_review)
        submit = view.findViewById(R.id.submit)
        pager = view.findViewById(R.id.pager)
        loading = view.findViewById(R.id.loading)
        bookInfo = BookInfoVH(view.findViewById<View>(R.id.book_info))
        countText = view.findViewById(R.id.count)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act = activity as Main
        arrayOf(
            reviewsHeader,
            reviewsMessage,
            reviewLabel,
            review,
            submit
        ).forEach { it.typeface = Typefaces.get(act, "OpenSans-Light.ttf") }
        // Sets a right padding of one eighth of the screen width, with clipToPadding off so the
        // padded area is still drawn; on a 1080 px wide screen this is 1080 / 4 / 2 = 135 px.
        val width: Int = (act.resources.displayMetrics.widthPixels / 4) / 2
        pager.clipToPadding = false
        pager.setPadding(0, 0, width, 0)

        // make it possible for the pager to notify us via the handler it should enable the submit button
        val runner = Runnable { maybeEnableSubmit() }
        // Badge clicks, rating changes and each finished text edit all recompute the submit state
        // through this same Runnable.
        pager.clickListener = runner
        rate.onRateChange = runner
        review.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    runner.run()
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Shows the current length against 2000, e.g. 37 characters gives "37/2000".
                    countText.text =
                        "${review.length()}/2000"
                }
            }
        )
        // If there are no arguments or no Book in them, book stays uninitialised, so nothing that
        // reads it may run.
        val args = arguments
        if (args != null) {
            val book = args.getParcelable<Book>(ARG_BOOK)
            if (book != null) {
                this.book = book
                ui()
            }
        }
    }

    /**
     * Must run only after book is set, since bind and the later request chain both read it.
     */
    fun ui() {
        // book info
        bookInfo.bind(book, R.string.analytics_book_detail_review, activity as Main)

        // show a loading screen
        loading.setOnClickListener { }
        // Together with the empty click listener above, which makes the overlay consume taps, this
        // blocks the form while the requests run.
        loading.visibility = View.VISIBLE

        // initiate the chain
        badges(activity as Main)
    }

    // start by getting the available badges
    fun badges(act: Context) {
        val callback = object : Callback<ArrayList<Badge>> {
            override fun onResponse(
                call: Call<ArrayList<Badge>>,
                resp: Response<ArrayList<Badge>>
            ) {
                // on response on main thread

                if (activity == null || activity!!.isFinishing) return
                // A non-2xx response is handled as a failure, with status code and body in the
                // message; Retrofit gives a null body here, so a 500 yields "500: null".
                if (!resp.isSuccessful) {
                    onFailure(
                        call,
                        Exception("${resp.code()}: ${resp.body()}")
                    )
                    return
                }

                // get the array of badges
                val badges = resp.body() ?: ArrayList()

                // it could be the user has written a review/endorsed before and
                // if so we want to populate that
                checkForPreviousRating(badges)
            }

            // Attaches the submit listener directly and skips the earlier-review lookup, so on
            // this path an earlier rating or text is not loaded.
            override fun onFailure(
                call: Call<ArrayList<Badge>>,
                t: Throwable
            ) {
                // on failure on main thread
                Log.e(TAG, t.toString())

                // if we failed to load the available badges => we do not wish to show the user the
                // badges view, but only the review text field
                pager.visibility = View.GONE
                loading.visibility = View.GONE
                submit.setOnClickListener(submitClick())
            }
        }

        // Enqueues the badge request only once the API object is handed to ready.
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.badges().enqueue(callback)
            }
        })
    }

    // at this point show the badges that are available, next check for previous review/endorsement
    fun checkForPreviousRating(badges: ArrayList<Badge>) {
        val act = activity as Main
        val userId = act.app.getBSUserId()
        val bookId = book.id

        // previous comment
        val previousReviewCallback = object : Callback<UserReview> {
            // Single end point of the lookup chain; every branch reaches it except an early return
            // when the activity is gone or finishing, in which case the overlay stays up and
            // submit gets no listener.
            fun finished() {
                // populate the pager and allow user to click
                pager.adapter = BookReviewBadgesAdapter(
                    this@BookReviewFragment.childFragmentManager,
                    badges
                )
                pager.visibility = View.VISIBLE
                loading.visibility = View.GONE
                submit.setOnClickListener(submitClick())
            }

            override fun onResponse(call: Call<UserReview>, resp: Response<UserReview>) {
                if (activity == null || activity!!.isFinishing) return
                if (!resp.isSuccessful) {
                    finished()
                    return
                }
                // Unescapes JSON escapes in the text before display, so a stored \n shows as a
                // line break.
                if (resp.body()?.hasComment() == true)
                    review.setText(StringEscapeUtils.unescapeJson(resp.body()?.review?.getReview()))
                if (resp.body()?.hasRate() == true)
                    // A missing review object or rating inside the body falls back to 0.0 stars.
                    rate.starRating = resp.body()?.review?.getStar_rating() ?: 0.0
                finished()
            }

            override fun onFailure(call: Call<UserReview>, t: Throwable) {
                finished()
            }
        }

        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                // previous comment
                val goOn = {
                    api.userComments(userId, bookId).enqueue(previousReviewCallback)
                }
                // Endorsements are requested first, and goOn then requests the earlier review, so
                // the two lookups run one after the other; a failure or error in the first still
                // moves on to the second.
                val endorsementsCallback = object : Callback<ArrayList<UserEndorsement>> {
                    override fun onResponse(
                        call: Call<ArrayList<UserEndorsement>>,
                        resp: Response<ArrayList<UserEndorsement>>
                    ) {
                        if (activity == null || activity!!.isFinishing) return
                        if (!resp.isSuccessful) {
                            goOn()
                            return
                        }

                        // for each one what is the category and subcategory (they are the badges)
                        previousEndorsements.clear()
                        // Also puts each endorsed badge into act.user_badges keyed by id, so its
                        // id is sent in ReviewCreate on submit and on its own makes
                        // atLeastOneAction true.
                        resp.body()?.forEach {
                            previousEndorsements.add(it.BookBadge.id)
                            act.user_badges.put(it.BookBadge.id, it.BookBadge.name)
                        }
                        goOn()
                    }

                    override fun onFailure(
                        call: Call<ArrayList<UserEndorsement>>,
                        t: Throwable
                    ) {
                        goOn()
                    }
                }

                // previous endorsements
                api.myEndorsement(userId, bookId).enqueue(endorsementsCallback)
            }
        })
    }

    // did the user choose at least one or the other (endorsement/review)?
    fun atLeastOneAction(): Boolean {
        val act = activity as Main
        // True if the rating is above zero, act.user_badges holds any badge (badges restored from
        // earlier endorsements count) or the review text is non-empty.
        return rate.starRating > 0 || act.user_badges.size > 0 || review.text.toString().length > 0
    }

    // what happens when a user clicks the submit button
    fun submitClick(): View.OnClickListener {
        // This listener is attached only when loading ends, so taps before then do nothing.
        return object : View.OnClickListener {
            override fun onClick(v: View) {
                // do nothing if the action is not enabled
                if (!atLeastOneAction()) return
                val act = activity as Main

                // set selected for UI
                v.isSelected = true

                // show a loading screen
                loading.visibility = View.VISIBLE

                // start the process
                submitForm(act)
            }
        }
    }

    // this alters the UI according to what it should be
    fun maybeEnableSubmit() { // ui thread not async
        // Skips the update when the activity is gone or finishing, since atLeastOneAction casts
        // activity to Main.
        if (activity == null || activity!!.isFinishing) return
        // The selected state gives only the enabled look; the click listener rechecks
        // atLeastOneAction on each tap.
        submit.isSelected = atLeastOneAction()
    }

    // submit the review
    fun submitForm(act: Main) {
        val userId = act.app.getBSUserId()
        val reviewText = review.text.toString()
        // A rating below 0.5 counts as unrated, e.g. 0.0 or 0.25.
        val unrated = rate.starRating < .5
        val unendorsed = act.user_badges.size < 1
        // commented starts true exactly when reviewText is empty; the success handler may later
        // set it true as well.
        var commented =
            reviewText.length < 1
        var error = false
        // Routes non-2xx responses to onFailure before the activity check, so the overlay is
        // hidden again.
        val callback = object : Callback<Any> {
            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                if (!resp.isSuccessful) {
                    onFailure(
                        call,
                        Exception("${resp.code()}: ${resp.body()}")
                    )
                    return
                }
                if (activity == null || activity!!.isFinishing) return

                // when a comment is submitted, also add book to read list
                val url = call.request().url().toString()
                if (url.contains("users")) {
                    // a request to users means the review was written
                    commented = true
                }
                // When commented is true, the book is moved to the read list unless its status is
                // already "read", and the activity then finishes; when it is false, nothing
                // further happens. For example, with text "Great", commented starts false and
                // becomes true only if the request URL contains "users".
                if (commented) {
                    if ("read" != book.book_status) {
                        // Finishes the activity whether adding the book to the read list succeeds
                        // or fails.
                        addToList(
                            activity,
                            "read",
                            book.book_status,
                            book.id,
                            object : Callback<Any> {
                                override fun onResponse(
                                    call: Call<Any>,
                                    resp: Response<Any>
                                ) {
                                    // back to previous screen
                                    activity?.finish()
                                }

                                override fun onFailure(
                                    call: Call<Any>,
                                    t: Throwable
                                ) {
                                    activity?.finish()
                                }
                            }
                        )
                    } else {
                        activity?.finish()

                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // on failure on main thread
                Log.e(TAG, t.toString())
                error = true
                // the form stays open and can be sent again
                loading.visibility = View.GONE
            }
        }

        // Sends the keys of act.user_badges, including ids restored from earlier endorsements, as
        // the endorsement list.
        val newEndorsements = act.user_badges.keys.toList()
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {
            // Sends the request if the rating is at least 0.5, the text is non-empty or any badge
            // is present. With 0.25 stars, empty text and no badges, all three flags are true, so
            // no request is sent and the loading overlay shown by the click stays visible.
            override fun ready(api: QualaNor.Methods) {
                // if nothing to add, do not post
                if (!unrated || !commented || !unendorsed) api.comment(
                    userId,
                    book.id,
                    ReviewCreate(review.text.toString(), newEndorsements, rate.starRating)
                ).enqueue(callback)
            }
        })
    }

    companion object {
        /**
         * Key under which the Book is read from the fragment arguments.
         */
        const val ARG_BOOK = "book"
        /**
         * Log tag used for request failures.
         */
        const val TAG = "BookReviewFragmentLog"
    }
}

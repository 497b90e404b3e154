/*
 * An activity where the user chooses up to three books for a club poll and sends them as a vote,
 * searching by title or browsing trending books. onCreate builds the views and then asks the
 * server for the user's existing votes; if there are any, the form is locked, otherwise the
 * trending list loads under the empty query. Search text goes through onQueryTextChange, which
 * either shows results cached in queries or schedules a delayed search whose results are cached
 * and replayed. Picks are held in userPicks under slot keys "1" to "3", mirrored onto three cover
 * views and passed to the adapter after each change. submit asks for confirmation once, then
 * doSubmit fetches the current poll and votes on its id.
 */
package com.qualanor.android.club

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.BSToolbar
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.Book
import com.qualanor.android.models.ClubPoll
import com.qualanor.android.models.ClubPollVote
import com.qualanor.android.models.ClubTrendingBook
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import java.io.EOFException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Suggest : Main(), View.OnClickListener, SearchView.OnQueryTextListener {
  companion object {
    const val TAG = "Suggest"
    /**
     * Marks an empty slot in userPicks; a real book id is never compared against anything else to
     * mean "empty".
     */
    const val NO_BOOK = -1
    /**
     * Written as true after a successful vote, and also when the server reports an earlier vote.
     */
    const val PREF_SUGGEST = "pref_suggest"
  }

  lateinit var search: SearchView
  lateinit var recycler: RecyclerView
  lateinit var pick1: SimpleDraweeView
  lateinit var pick1Remove: View
  lateinit var pick2: SimpleDraweeView
  lateinit var pick2Remove: View
  lateinit var pick3: SimpleDraweeView
  lateinit var pick3Remove: View
  lateinit var form: View
  lateinit var formContainer: View
  lateinit var progress: View
  lateinit var arrow: View
  lateinit var error: ErrorView
  lateinit var submit: TextView
  lateinit var thanks: TextView
  /**
   * True while a search request is in flight; new text then schedules no search, and onResults
   * replays whatever text is in the box once the request ends.
   */
  var awaitingResults = false
  var formCollapsed = true
  /**
   * Zero means the form has not been measured yet, which makes toggleForm call setupForm first.
   */
  var formHeightCollapsed = 0
  var formHeightExpanded = 0

  val adapter = SuggestAdapter(this)
  /**
   * Results cached by exact query text; the empty string holds the trending books.
   */
  val queries = hashMapOf<String, List<Book>>()
  /**
   * Slot key to book id. All three values, including NO_BOOK for empty slots, go to the adapter
   * and into the vote.
   */
  val userPicks = hashMapOf("1" to NO_BOOK, "2" to NO_BOOK, "3" to NO_BOOK)
  /**
   * Set once the user accepts the warning dialog, so later submits go straight to doSubmit.
   */
  var submitConfirmed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.club_suggest)
    views()
    // Must run after views(), because the callbacks use progress, recycler and error.
    checkPreviousSubmission()
    Analytics(this).contentView("View: Suggest BookClubs", "view", "view")
  }

  fun views() {
    val toolbar = findViewById<BSToolbar>(R.id.toolbar)
    toolbar.close {
      finish()
    }
    toolbar.setTitle(getString(R.string.club_suggest_title))
    search = findViewById(R.id.search_view)
    search.setOnQueryTextListener(this)
    search.setIconifiedByDefault(false)
    recycler = findViewById(R.id.recycler)
    recycler.setHasFixedSize(true)
    recycler.layoutManager = LinearLayoutManager(this)
    recycler.adapter = adapter
    form = findViewById(R.id.form)
    formContainer = findViewById(R.id.picks_container)
    pick1 = findViewById(R.id.pick_1)
    // These tags match the userPicks keys; toggleForm reads them to decide which remove buttons to
    // show.
    pick1.tag = "1"
    pick1Remove = findViewById(R.id.pick_1_remove)
    pick1Remove.setOnClickListener(this)
    pick2 = findViewById(R.id.pick_2)
    pick2.tag = "2"
    pick2Remove = findViewById(R.id.pick_2_remove)
    pick2Remove.setOnClickListener(this)
    pick3 = findViewById(R.id.pick_3)
    pick3.tag = "3"
    pick3Remove = findViewById(R.id.pick_3_remove)
    pick3Remove.setOnClickListener(this)
    progress = findViewById(R.id.progress)
    arrow = findViewById(R.id.toggle)
    arrow.setOnClickListener(this)
    findViewById<TextView>(R.id.form_title).apply {
      typeface = Typefaces.get(this@Suggest, "OpenSans-Light.ttf")
      setOnClickListener(this@Suggest)
    }
    submit = findViewById<TextView>(R.id.submit).apply {
      typeface = Typefaces.get(this@Suggest, "OpenSans-Regular.ttf")
      setOnClickListener(this@Suggest)
    }
    thanks = findViewById<TextView>(R.id.thanks).apply {
      typeface = Typefaces.get(this@Suggest, "OpenSans-Regular.ttf")
    }
    error = findViewById(R.id.error)
  }

  /**
   * Collapses an open form once a single scroll event moves more than 10 pixels vertically; small
   * jitters leave it open.
   */
  fun scrollListener() = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      if (Math.abs(dy) > 10 && !formCollapsed)
        toggleForm()
    }
  }

  fun removeButtons() {
    linkedMapOf(pick1 to pick1Remove, pick2 to pick2Remove, pick3 to pick3Remove).forEach { (pick, remove) ->
      pick.post {
        // Posted so widths are known. The button sits at the cover's right edge, overlapping it by
        // a sixth of its width: parent left 100, cover width 80 and button width 24 give 100 + 80
        // - 4 = 176.
        val left = (pick.parent as View).left + pick.width - remove.width / 6
        // Centres the button on the collapsed height, so a collapsed height of 120 and a button
        // height of 24 give a top margin of 108.
        val top = formHeightCollapsed - remove.height / 2
        val params = remove.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = top
        params.leftMargin = left
      }
    }
  }

  fun setupForm() {
    // The container's current on-screen height becomes the collapsed size and is pinned, so later
    // height changes animate from it.
    formHeightCollapsed = formContainer.height
    formContainer.layoutParams.height = formHeightCollapsed
    form.visibility = View.VISIBLE
    // Measures at full screen width with unlimited height to get the natural expanded height used
    // as the animation target.
    formContainer.measure(MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    formHeightExpanded = formContainer.measuredHeight
    removeButtons()
  }

  fun toggleForm() {
    if (formHeightCollapsed < 1) {
      setupForm()
    }
    val collapsedArrow = 0f
    val expandedArrow = 180f
    // Direction comes from the current height: exactly the collapsed height means expand, any
    // other height means collapse.
    val expanding = formContainer.layoutParams.height == formHeightCollapsed
    var height = if (expanding) formHeightExpanded else formHeightCollapsed
    val arrowRotation = if (expanding) expandedArrow else collapsedArrow
    if (expanding) {
      linkedMapOf(pick1 to pick1Remove, pick2 to pick2Remove, pick3 to pick3Remove).forEach { (pick, remove) ->
        val id = userPicks[pick.tag as String]
        // Only filled slots get a visible remove button; a collapse hides all three.
        if (id == null || id != NO_BOOK) {
          remove.visibility = View.VISIBLE
        }
      }
    } else {
      arrayOf(pick1Remove, pick2Remove, pick3Remove).forEach {
        it.visibility = View.GONE
      }
    }

    // Steps of 10 dp per frame. At density 2 that is 20 px, so going from 120 to 410 takes 15
    // steps; the last step reaches 420 and is clamped to 410.
    val animationDistance = (10 * resources.displayMetrics.density).toInt()
    object : Runnable {
      override fun run() {
        var currentHeight = formContainer.layoutParams.height
        currentHeight = if (expanding) currentHeight + animationDistance else currentHeight - animationDistance
        formContainer.layoutParams.height = currentHeight
        // Overshoot is allowed and corrected on the final frame, so the step never has to divide
        // the distance evenly.
        val done = if (expanding) currentHeight >= height else currentHeight <= height
        if (!done) {
          formContainer.post(this)
        } else {
          formContainer.layoutParams.height = height
        }
        formContainer.requestLayout()
      }
    }.let { runnable ->
      formContainer.post(runnable)
    }

    arrow.animate().rotation(arrowRotation).setDuration(150).start()
    // Updated at once, before the animation ends, so a second toggle mid-animation reverses
    // direction from the current height.
    formCollapsed = !expanding
  }

  /**
   * Clears the slot, restores the placeholder background on the cover, hides the remove button and
   * sends the new id list to the adapter.
   */
  fun removePick(button: View, key: String, cover: SimpleDraweeView) {
    userPicks[key] = NO_BOOK
    cover.setImageURI(null as String?)
    val drawable = cover.context.resources.getDrawable(R.drawable.club_my_pick_bg)
    cover.hierarchy.setBackgroundImage(drawable)
    button.visibility = View.GONE
    adapter.onPicksChanged(userPicks.values.toIntArray())
  }

  fun addPick(button: View, id: Int, coverUrl: String) {
    // Fills the lowest-numbered empty slot. If "1" and "2" are full, "3" is used whether or not it
    // is empty, so callers check for a free slot first.
    val firstNoBook = if (userPicks["1"] == NO_BOOK) {
      "1"
    } else {
      if (userPicks["2"] == NO_BOOK) "2"
      else "3"
    }

    userPicks[firstNoBook] = id
    fun add(pick: SimpleDraweeView, remove: View) {
      pick.setImageURI(coverUrl)
      // Drops the placeholder so only the loaded cover shows.
      pick.hierarchy.setBackgroundImage(null as Drawable?)
      // Remove buttons are only shown while the form is open, matching toggleForm.
      if (!formCollapsed)
        remove.visibility = View.VISIBLE
    }

    when (firstNoBook) {
      "1" -> add(pick1, pick1Remove)
      "2" -> add(pick2, pick2Remove)
      "3" -> add(pick3, pick3Remove)
    }
    button.isSelected = true
    adapter.onPicksChanged(userPicks.values.toIntArray())
    // Opens the form so the user sees where the new pick landed.
    if (formCollapsed)
      toggleForm()
  }

  fun submit() {
    // Nothing to send when every slot holds NO_BOOK, so only a notice is shown.
    val noPicks = userPicks.isEmpty() || userPicks.values.all { it == NO_BOOK }
    if (noPicks) {
      AlertDialog.Builder(this)
          .setTitle(R.string.club_suggest_alert_title)
          .setMessage(R.string.club_suggest_alert_empty)
          .setPositiveButton(R.string.club_suggest_ok) { dialog, _ -> dialog.dismiss() }
          .show()
    } else if (submitConfirmed) {
      doSubmit()
    } else {
      AlertDialog.Builder(this)
          .setTitle(R.string.club_suggest_alert_title)
          .setMessage(R.string.club_suggest_submit_warning)
          .setPositiveButton(R.string.club_suggest_vote) { dialog, _ ->
            dialog.dismiss()
            // The flag is set before calling submit again, so the second pass goes straight to
            // doSubmit rather than showing the warning again.
            submitConfirmed = true
            submit()
          }
          .setNegativeButton(R.string.club_suggest_not_now) { dialog, _ -> dialog.dismiss() }
          .show()
    }
  }

  fun showError() {
    error.icon(R.drawable.no_internet)
        .text(R.string.club_suggest_vote_error)
        .action(getString(R.string.club_suggest_ok)) { _ -> error.hide() }
        .show()
  }

  fun markSubmissionLocally() {
    PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean(PREF_SUGGEST, true)
        .apply()
  }

  /**
   * Voting takes two steps: fetch the current poll, then vote on its id. voteCallback is shared by
   * the normal path and the fallback path.
   */
  fun doSubmit() {
    progress.visibility = View.VISIBLE
    val voteCallback = object : Callback<Any> {
      override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // The screen may close while the request runs; in that case the result is ignored.
        if (isFinishing) return
        // Only an exact 200 counts as success. Any other code goes through onFailure, which shows
        // the error view.
        if (response.code() == 200) {
          markSubmissionLocally()
          finish()
        } else {
          onFailure(call, Exception("${response.code()}: ${response.body()}"))
        }
      }

      override fun onFailure(call: Call<Any>, error: Throwable) {
        Log.e(TAG, error.toString())
        if (isFinishing) return
        progress.visibility = View.GONE
        showError()
      }
    }

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(qualaNor: QualaNor.Methods) {
        val vote = ClubPollVote(userPicks.values.toIntArray())
        qualaNor.clubCurrentPoll().enqueue(object : Callback<ClubPoll> {
          override fun onResponse(call: Call<ClubPoll>, response: Response<ClubPoll>) {
            // A failed status or an empty parsed body is handed to onFailure as a plain Exception,
            // so it shows the error and does not use the fallback.
            if (response.isSuccessful) {
              val poll = response.body()
              if (poll != null) {
                qualaNor.clubVote(poll.id, vote).enqueue(voteCallback)
              } else {
                onFailure(call, Exception("${response.code()}: ${response.body()}"))
              }
            } else {
              onFailure(call, Exception("${response.code()}: ${response.body()}"))
            }
          }

          override fun onFailure(call: Call<ClubPoll>, error: Throwable) {
            if (isFinishing) return
            Log.e(TAG, error.toString())
            // An EOFException means the poll response had no body to parse; the vote is then sent
            // to poll id 1.
            if (error is EOFException) {
              Log.d(TAG, "Falling back to pollId = 1 due to no valid body received")
              qualaNor.clubVote(1, vote).enqueue(voteCallback)
            } else {
              progress.visibility = View.GONE
              showError()
            }
          }

        })
      }
    })
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.form_title,
      R.id.toggle -> {
        toggleForm()
      }
      R.id.pick_1_remove -> removePick(v, "1", pick1)
      R.id.pick_2_remove -> removePick(v, "2", pick2)
      R.id.pick_3_remove -> removePick(v, "3", pick3)
      R.id.club_suggest_item,
      R.id.pick -> {
        // The book id and cover URL are read from tags on the tapped list view.
        val id = v.getTag(R.string.tag_club_suggest_book_id) as Int
        // Tapping a book that is already picked removes it from its slot; otherwise it is added if
        // a slot is free, or a snackbar reports the limit.
        userPicks.entries.firstOrNull { it.value == id }?.let {
          when (it.key) {
            "1" -> removePick(pick1Remove, it.key, pick1)
            "2" -> removePick(pick2Remove, it.key, pick2)
            "3" -> removePick(pick3Remove, it.key, pick3)
          }
          v.isSelected = false
        } ?: run {
          if (userPicks.values.none { it == NO_BOOK }) {
            showSnack(v, R.string.club_suggest_pick_max)
          } else {
            val cover = v.getTag(R.string.tag_club_suggest_book_cover) as String
            addPick(v, id, cover)
          }
        }
      }
      R.id.submit -> {
        submit()
      }
    }
  }

  override fun onQueryTextChange(newText: String): Boolean {
    // Cached text is shown at once; the "top books" label appears only for the empty query, which
    // holds the trending list.
    if (queries.containsKey(newText)) {
      adapter.replace(queries[newText] ?: emptyList())
      adapter.setLabel(if (newText.isEmpty()) getString(R.string.club_suggest_top_books) else null)
      progress.visibility = View.GONE
    } else if (newText.isNotEmpty() && !awaitingResults) {
      search.postDelayed({
        if (newText == search.query.toString()) {
          progress.visibility = View.VISIBLE
          awaitingResults = true
          searchBooks(newText)
        }
      }, 300)
    }
    return true
  }

  override fun onQueryTextSubmit(query: String): Boolean {
    search.clearFocus()
    // Goes through the same cache and delay path as typing.
    return onQueryTextChange(query)
  }

  /**
   * A non-empty vote list means the user already voted and the form is locked. Otherwise
   * scroll-to-collapse is attached and trending books load. A failure shows a no-internet error
   * with no retry action.
   */
  fun checkPreviousSubmission() {
    progress.visibility = View.VISIBLE

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(qualaNor: QualaNor.Methods) {
        qualaNor.clubVotes().enqueue(object : Callback<List<Any>> {
          override fun onResponse(call: Call<List<Any>>, response: Response<List<Any>>) {
            if (isFinishing) return
            if (!response.isSuccessful) {
              onFailure(call, Exception("${response.code()}: ${response.body()}"))
            } else {
              progress.visibility = View.GONE
              // A missing body counts as zero votes.
              if (response.body()?.size ?: 0 > 0) {
                alreadySubmitted()
              } else {
                recycler.addOnScrollListener(scrollListener())
                trending()
              }
            }
          }

          override fun onFailure(call: Call<List<Any>>, t: Throwable) {
            Log.e(TAG, t.toString())
            if (isFinishing) return
            progress.visibility = View.GONE
            error.icon(R.drawable.no_internet)
                .text(R.string.error_no_internet)
                .show()
          }
        })
      }
    })
  }

  fun trending() {
    progress.visibility = View.VISIBLE

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(qualaNor: QualaNor.Methods) {
        qualaNor.clubTrending().enqueue(object : Callback<List<ClubTrendingBook>> {
          override fun onResponse(call: Call<List<ClubTrendingBook>>, response: Response<List<ClubTrendingBook>>) {
            if (isFinishing) return
            progress.visibility = View.GONE
            if (response.isSuccessful) {
              val trending = response.body()?.map { it.Book } ?: emptyList()
              // Stored under the empty key and replayed through onQueryTextChange, so the list
              // shows with the top-books label and returns whenever the search box is cleared.
              queries.put("", trending)
              onQueryTextChange("")
            }
          }

          // A failure only hides the spinner, leaving the list empty.
          override fun onFailure(call: Call<List<ClubTrendingBook>>, error: Throwable) {
            Log.e(TAG, error.toString())
            if (isFinishing) return
            progress.visibility = View.GONE
          }
        })
      }
    })
  }

  /**
   * Blocks typing, replaces the submit button with the thank-you text and opens the form.
   */
  fun alreadySubmitted() {
    search.inputType = InputType.TYPE_NULL
    submit.visibility = View.GONE
    thanks.visibility = View.VISIBLE
    if (formCollapsed)
      toggleForm()
    // Runs after toggleForm, because expanding shows remove buttons for filled slots, and they
    // must stay hidden here.
    arrayOf(pick1Remove, pick2Remove, pick3Remove).forEach { it.visibility = View.GONE }
    markSubmissionLocally()
  }

  /**
   * Each call sends one request with null as the second argument. The callback caches its result,
   * so any text that has been searched is never requested again.
   */
  fun searchBooks(query: String) {
    val callback = object : Callback<ArrayList<Book>> {
      private fun onResults(results: ArrayList<Book>) {
        // A failed search is cached as an empty list, so the same text shows no results without
        // fetching again. The list follows the text now in the box, which is searched in turn if
        // it changed meanwhile.
        queries.put(query, results)
        awaitingResults = false
        onQueryTextChange(search.query.toString())
      }

      override fun onResponse(call: Call<ArrayList<Book>>, response: Response<ArrayList<Book>>) {
        // A missing body is cached as an empty list, the same as a failure.
        onResults(response.body() ?: ArrayList())
      }

      override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
        onResults(ArrayList())
      }
    }

    QualaNor().api(this, object : OnReady<QualaNor.Methods> {
      override fun ready(qualaNor: QualaNor.Methods) {
        qualaNor.searchBooks(query, null).enqueue(callback)
      }
    })
  }
}

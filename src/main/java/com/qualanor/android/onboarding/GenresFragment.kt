/*
 * Runs the genre step of onboarding: it fetches the genre list from the service, splits it into
 * pages that fit the pager, and gives each page to a child fragment. When the activity is created
 * it shows the spinner. If no badges are held yet it loads the user's values first; either way it
 * then refreshes the continue button and calls loadGenres. A successful response fills genres and
 * calls pages, which measures chips after layout, rebuilds genresPages and notifies the adapter.
 * The adapter reads genresPages directly, so its count matches the list only after that notify.
 */
package com.qualanor.android.onboarding

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.Genre
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GenresFragment : OnboardingFragment() {

    var rowsPerPage = 0
    /**
     * Holds the genres from the last successful response.
     */
    val genres = ArrayList<Genre>()
    /**
     * Holds one list of genres for each pager page, in pager order.
     */
    val genresPages = ArrayList<ArrayList<Genre>>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loading(true)

        val main = activity as Main
        // Runs either at once or after main.loadUserValues finishes; the as? cast skips the button
        // refresh when the host activity is not an Onboarding.
        val afterUserValues = object : Runnable {
            override fun run() {
                (activity as? Onboarding)?.let { onboarding ->
                    onboarding.genreClicked()
                }
                loadGenres()
            }
        }

        // An empty badge map is read as a sign that the user's values have not been loaded yet.
        if (main.user_badges.size < 1)
            main.loadUserValues(afterUserValues)
        else
            afterUserValues.run()

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}


            override fun onPageSelected(position: Int) {
                indicator.setCurrent(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        Analytics(main).contentView("View: Editing Genres", "view", "view")
    }

    fun loadGenres() {
        val callback = object : Callback<ArrayList<Genre>> {
            override fun onResponse(call: Call<ArrayList<Genre>>, resp: Response<ArrayList<Genre>>) {
                // A failed reply goes through onFailure, so both failure paths log and hide the
                // spinner the same way.
                if (!resp.isSuccessful) {
                    onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                    return
                }

                // Clearing first makes a second load replace the list rather than append to it; a
                // null body leaves it empty, and pages then yields one empty page.
                genres.clear()
                resp.body()?.let {
                    genres.addAll(it)
                }
                pages()
            }

            override fun onFailure(call: Call<ArrayList<Genre>>, t: Throwable) {
                Log.e(TAG, t.toString())
                loading(false)
            }
        }

        // Without a context no request is made, and the spinner stays visible.
        context?.let {
            QualaNor().api(it, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    api.genres().enqueue(callback)
                }
            })
        }
    }

    fun pages(): Boolean {
        // Posting defers the layout work until the pager has been measured, so its width and
        // height are set; the result says whether the runnable was queued.
        return pager.post(object : Runnable {
            override fun run() {

                var rowWidth = 0
                var pageHeight = 0

                val main = activity as Main
                // A single chip view is inflated and rebound for every genre, and is used only to
                // measure chip sizes.
                val view = LayoutInflater.from(main)
                        .inflate(R.layout.onboarding_genre, null)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val vh = GenresChildFragment.ItemVH(view)
                // Usable size is the pager size minus the chip margin on both sides.
                val width = pager.width - resources.getDimensionPixelSize(R.dimen.chip_margin_side) * 2
                val height = pager.height - resources.getDimensionPixelSize(R.dimen.chip_margin_vertical) * 2

                var pageIndex = 0
                genresPages.clear()
                // There is always at least one page, so an empty genre list still gives one empty
                // page and an indicator total of 1.
                genresPages.add(ArrayList())

                // Lay the genre chips out row by row; start a new page when a page is full or out of height
                for (genre in genres) {
                    vh.bind(main, genre)
                    vh.measure()
                    // Example: with width 600 and chips 250 wide, the first two chips give
                    // rowWidth 250 and then 500; the third makes 750 ≥ 600, so it wraps and starts
                    // a new row at 250.
                    val wraps = rowWidth + vh.width >= width
                    // A page closes at 15 chips, or when a wrapping chip would push pageHeight to
                    // the usable height; pageHeight counts only rows begun after the page's first
                    // row.
                    if (genresPages[pageIndex].size == 15 || wraps && pageHeight + vh.height >= height) {
                        // The chip that did not fit becomes the first chip of the next page.
                        pageIndex++
                        genresPages.add(arrayListOf(genre))
                        rowWidth = vh.width
                        pageHeight = 0
                        continue
                    }
                    if (wraps) {
                        rowWidth = vh.width
                        pageHeight += vh.height
                    } else {
                        rowWidth += vh.width
                    }
                    genresPages[pageIndex].add(genre)
                }

                // getCount reads genresPages, so the adapter must be notified after every rebuild.
                pager.adapter?.notifyDataSetChanged()
                indicator.setTotal(genresPages.size)
                loading(false)
            }
        })
    }

    override fun adapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {

        override fun getItem(pos: Int): GenresChildFragment {
            val fragment = GenresChildFragment()
            val bundle = Bundle()
            // Each page fragment gets its own slice of genres under the "genres" argument key.
            bundle.putParcelableArrayList("genres", genresPages[pos])
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int = genresPages.size
    }

    override fun title(): String = getString(R.string.onboarding_genres)

    override fun subtitle(): String = getString(R.string.onboarding_genres_copy)
}

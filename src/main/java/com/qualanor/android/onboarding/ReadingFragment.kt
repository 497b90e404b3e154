/*
 * Fetches badges from the QualaNor API and shows them in a ViewPager, six per page, as an
 * onboarding step. When the activity is created it shows a loading state and makes sure the user's
 * values are loaded on Main. It then requests the badges. A successful response fills badges, and
 * pages() splits them into badgesPages on the pager's message queue before it refreshes the
 * adapter and the page indicator. The adapter builds one BadgesChildFragment per page from
 * badgesPages, so it only shows pages once that list is filled.
 */
package com.qualanor.android.onboarding

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.Badge
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReadingFragment : OnboardingFragment() {

    val badges = ArrayList<Badge>()
    /**
     * Each inner list is one page of up to six badges; the adapter reads it for both its count and
     * each page's contents.
     */
    val badgesPages = ArrayList<ArrayList<Badge>>()
    /**
     * Passed to every child fragment under the "rows" key.
     */
    var rowsPerPage = 2

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loading(true)

        val act = activity as Main
        val afterUserValues = object : Runnable {
            override fun run() {
                if (activity is Onboarding) (activity as Onboarding).badgeClicked()
                getBadges()
            }
        }
        // User values are loaded first only when no genres are present; otherwise the badge fetch
        // starts at once.
        if (act.user_genres.size < 1) act.loadUserValues(afterUserValues)
        else afterUserValues.run()

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) { }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageSelected(position: Int) {
                indicator.setCurrent(position)
            }
        })

        Analytics(act).contentView("View: Editing Reading Elements", "view", "view")
    }

    fun getBadges() {
        val callback = object : Callback<ArrayList<Badge>> {
            override fun onResponse(call: Call<ArrayList<Badge>>, resp: Response<ArrayList<Badge>>) {
                // A response that is not successful goes to the failure path, so the loading state
                // is still cleared.
                if (!resp.isSuccessful) { onFailure(call, Exception(resp.toString())); return }
                badges.clear()
                // A null body leaves badges empty, which later gives zero pages.
                resp.body()?.let { badges.addAll(it) }
                pages()
            }
            override fun onFailure(call: Call<ArrayList<Badge>>, t: Throwable) {
                Log.e("OnboardingFragmentLog", t.toString() )
                loading(false)
            }
        }
        context?.let { QualaNor().api(it, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) { api.badges().enqueue(callback) }
        }) }
    }

    fun pages(): Boolean {
        // Returns whether the runnable was queued. For example, 13 badges give pages of 6, 6 and
        // 1.
        return pager.post(object : Runnable {
            override fun run() {
                // Group the badges into pages of six
                badges.indices.forEach {
                    // A new page starts at indices 0, 6, 12 and so on.
                    if (it % 6 == 0) badgesPages.add(ArrayList())
                    badgesPages.last().add(badges[it])
                }
                pager.adapter?.notifyDataSetChanged()
                indicator.setTotal(badgesPages.size)
                loading(false)
            }
        })
    }

    override fun title() = getString(R.string.onboarding_reading)
    override fun subtitle() = getString(R.string.onboarding_reading_copy)

    override fun adapter(): FragmentPagerAdapter = object : FragmentPagerAdapter(childFragmentManager) {
        override fun getItem(pos: Int): BadgesChildFragment {
            val fragment = BadgesChildFragment()
            val bundle = Bundle()
            // getCount bounds pos to the number of pages in badgesPages.
            bundle.putParcelableArrayList("badges", badgesPages[pos])
            bundle.putInt("rows", rowsPerPage)
            fragment.arguments = bundle
            return fragment
        }
        override fun getCount() = badgesPages.size
    }
}

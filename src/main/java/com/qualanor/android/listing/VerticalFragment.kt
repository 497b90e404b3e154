/*
 * Shows one or two book-list pages of VerticalChildFragment in a ViewPager, picked by two int
 * arguments, and when both are set it links a TabLayout to the pager in both directions; otherwise
 * the tabs are hidden. refreshData swaps in a new adapter so the child pages are rebuilt. It runs
 * when the activity is created, on resume after a long pause or a pause taken offline, and on
 * unhide when offline at hide time. pausedTs and internetWhenPaused carry state from
 * onPause/onHiddenChanged(true) to onResume/onHiddenChanged(false). onCreateView must bind pager
 * and tabs before onActivityCreated uses them.
 */
package com.qualanor.android.listing

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.qualanor.android.R
import com.qualanor.android.common.StatelessFragmentPagerAdapter
import com.qualanor.android.services.QualaNor
import com.google.android.material.tabs.TabLayout

class VerticalFragment : Fragment() {

    companion object {
        const val ARG_TAB_1_TYPE = "tab_1_type"
        const val ARG_TAB_2_TYPE = "tab_2_type"
        /**
         * Marks a missing tab argument; if either type has this value the fragment shows a single
         * page and hides the tabs.
         */
        const val TAB_TYPE_NONE = -1
        const val TAG = "VerticalFragmentLog"
    }

    lateinit var pager: ViewPager
    lateinit var adapter: Adapter
    lateinit var tabs: TabLayout
    var type_1 = TAB_TYPE_NONE
    var type_2 = TAB_TYPE_NONE
    /**
     * Zero means no pause is pending; onResume acts only when it is above zero and then resets it,
     * so the first resume after creation never refreshes.
     */
    var pausedTs: Long = 0
    var internetWhenPaused = true

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = li.inflate(R.layout.vertical_fragment, container, false)
        pager = v.findViewById(R.id.pager)
        tabs = v.findViewById(R.id.tabs)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // With no arguments both types stay TAB_TYPE_NONE, giving one page whose type is
        // TAB_TYPE_NONE.
        type_1 = arguments?.getInt(ARG_TAB_1_TYPE, TAB_TYPE_NONE) ?: TAB_TYPE_NONE
        type_2 = arguments?.getInt(ARG_TAB_2_TYPE, TAB_TYPE_NONE) ?: TAB_TYPE_NONE
        refreshData()
        if (type_1 != TAB_TYPE_NONE && type_2 != TAB_TYPE_NONE) {
            setupTabs()
        } else {
            tabs.visibility = View.GONE
        }
    }

    /**
     * A fresh adapter recreates the child fragments; the current position is saved first and
     * restored after, so the user stays on the same tab.
     */
    fun refreshData() {
        val currentItem = pager.currentItem
        adapter = Adapter(childFragmentManager)
        pager.adapter = adapter
        pager.currentItem = currentItem
    }

    fun setupTabs() {
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                pager.setCurrentItem(tab.position)
            }
        })

        (0 until adapter.count).forEach { tabs.addTab(tabs.newTab().setText(adapter.getPageTitle(it))) }

        // Selecting the matching tab when the page changes closes the loop with the tab listener
        // above, so swipes and tab taps stay in step.
        val listener = object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                tabs.getTabAt(position)?.select()
            }
        }

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            pager.setOnPageChangeListener(listener)
        } else {
            pager.addOnPageChangeListener(listener)
        }
    }

    override fun onPause() {
        super.onPause()
        pausedTs = System.currentTimeMillis()
        internetWhenPaused = QualaNor.hasInternet
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity != null && pausedTs > 0) {
            if (!internetWhenPaused) {
                refreshData()
            } else {
                // The threshold is compared with milliseconds: if the resource were 60000, a
                // 90-second pause refreshes and a 30-second one does not.
                val refreshThreshold = activity.resources.getInteger(R.integer.refresh_threshold)
                if (System.currentTimeMillis() - pausedTs > refreshThreshold) {
                    refreshData()
                }
            }
            pausedTs = 0
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Hiding records connectivity like onPause, but showing again refreshes only if the
            // device was offline then; elapsed time is not checked here.
            internetWhenPaused = QualaNor.hasInternet
        } else {
            if (!internetWhenPaused) {
                refreshData()
            }
        }
    }

    inner class Adapter(fm: FragmentManager) : StatelessFragmentPagerAdapter(fm) {

        /**
         * Two pages only when both tab types are set, matching the check in onActivityCreated.
         */
        override fun getCount(): Int {
            return if (type_1 != TAB_TYPE_NONE && type_2 != TAB_TYPE_NONE) {
                2
            } else {
                1
            }
        }

        override fun getItem(position: Int): VerticalChildFragment {
            val fragment = VerticalChildFragment()
            val data = Bundle()
            // Position 0 gets type_1 and any other position gets type_2.
            val type = if (position == 0) {
                type_1
            } else {
                type_2
            }
            data.putInt(VerticalChildFragment.ARG_TYPE, type)
            fragment.arguments = data
            return fragment
        }

        /**
         * Unknown types, including TAB_TYPE_NONE, yield an empty title.
         */
        fun titleForType(type: Int): String {
            return when (type) {
                VerticalChildFragment.TYPE_MY_BOOKS -> getString(R.string.listing_toolbar_my)
                VerticalChildFragment.TYPE_NOT_MY_BOOKS -> getString(R.string.listing_toolbar_not_for_me)
                VerticalChildFragment.TYPE_COMING_SOON_RECOMMENDED -> getString(R.string.listing_tab_comming_soon_recommended)
                VerticalChildFragment.TYPE_COMING_SOON_TBR -> getString(R.string.listing_tab_comming_soon_tbr)
                else -> ""
            }
        }

        override fun getPageTitle(position: Int): String {
            val type = if (position == 0) {
                type_1
            } else {
                type_2
            }
            return titleForType(type)
        }
    }
}

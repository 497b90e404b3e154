/*
 * Hosts the app's bottom-navigation tabs in one activity, each shown as a fragment inside
 * R.id.container. Every tab change, whether from a tap, a launch or new intent, or the back
 * button, goes through navSelected, which calls a per-tab method. That method builds a fragment
 * from the current intent's extras, hands it to replaceFragment, and then configures the toolbar.
 * replaceFragment uses the title as both fragment tag and back-stack name, and onBackPressed maps
 * that name back to a tab. nav and toolbar must be assigned in onCreate before any of this runs,
 * and the tab methods read extras from whatever intent onNewIntent last stored.
 */
package com.qualanor.android.listing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.qualanor.android.Analytics
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSToolbar
import com.qualanor.android.common.BadgesPopup
import com.qualanor.android.common.BookImportListDialog
import com.qualanor.android.common.GenresPopup
import com.qualanor.android.common.ImportBooksPopup
import com.qualanor.android.common.NotForMePopup
import com.qualanor.android.common.RatePopup
import com.qualanor.android.common.UserNotificationPopup
import com.qualanor.android.community.CommunityFragment
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.FeedlyFeed
import com.qualanor.android.models.User
import com.qualanor.android.useractivity.UserActivity
import com.qualanor.android.useractivity.UserActivityFragment
import com.qualanor.android.postAnalytics
import com.qualanor.android.saveToPrefs
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

class Listing : Main() {

    /**
     * Holds the settings fragment most recently created by profileSettings or
     * profileSettingsFetchUser; each call replaces it with a new instance.
     */
    var profileSettingsFragment: ProfileSettingsFragment? = null

    /**
     * Set once the rate popup has been shown, so maybeShowRateDialog shows it at most once per
     * activity instance; it is not written to the saved state.
     */
    var autoRatePopupShown = false

    /**
     * Both lateinit views are assigned in onCreate before bottomNav and navSelected use them;
     * touching either earlier throws UninitializedPropertyAccessException.
     */
    lateinit var nav : BottomNavigationView
    lateinit var toolbar: BSToolbar
    /**
     * Kept as a field so navSelected can detach and reattach this same instance; returning true
     * lets the tapped item show as selected.
     */
    val bottomNavListener = BottomNavigationView.OnNavigationItemSelectedListener {
        navSelected(it.itemId)
        true
    }
    /**
     * Takes an analytics label and installs a toolbar search handler that opens Search and posts a
     * "Search View" click tagged with that label; it assumes the clicked view's context is a Main.
     */
    val searchClick = { analyticsTitle: String ->
        // init search
        toolbar.search(View.OnClickListener { v ->
            this@Listing.startActivity(Intent(this@Listing, Search::class.java))
            postAnalytics(AnalyticsPost(
                "Search View",
                null,
                "click",
                analyticsTitle,
                null,
                null,
                app.getBSUserId()
            ), v.context as Main)
        })
    }

    /**
     * Shared by the home and community tabs to open the notification popup.
     */
    val notificationClick = View.OnClickListener { v ->
        startActivity(Intent(v.context, UserNotificationPopup::class.java))
    }

    // UI

    companion object {
        const val ELEMENT_BADGES = 0
        const val ELEMENT_GENRE = 1
        /**
         * Carries a nav menu item id; it is also the key under which onSaveInstanceState stores
         * the selected tab.
         */
        const val EXTRA_INITIAL_SELECT = "extra_initial_select"
        const val EXTRA_USERACTIVITY_ACHIEVEMENT = "extra_useractivity_achievement"
        const val EXTRA_PUSH_TYPE = "extra_push_type"
        const val EXTRA_PUSH_ITEMID = "extra_push_itemid"
    }

    /**
     * On recreation the saved tab id is copied into the intent, so the shared path through
     * onNewIntent and initialSelection reopens that tab instead of the launch default.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.listing)
        nav = findViewById(R.id.nav)
        toolbar = findViewById(R.id.toolbar)
        bottomNav()
        if (state != null) {
            intent.putExtra(EXTRA_INITIAL_SELECT, state.getInt(EXTRA_INITIAL_SELECT))
        }
        // Called directly so that the first launch and later intents follow the same selection
        // path.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Needed because every tab method reads extras from intent; without this line they would
        // keep reading the previous intent's push and achievement extras.
        this.intent = intent
        initialSelection()
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)
        state.putInt(EXTRA_INITIAL_SELECT, nav.selectedItemId)
    }

    fun initialSelection() {
        // Falls back to the home tab when the intent carries no selection.
        navSelected(intent.getIntExtra(EXTRA_INITIAL_SELECT, R.id.home))
    }

    // bottom nav
    fun bottomNav() {
        nav.setOnNavigationItemSelectedListener(bottomNavListener)

        val menuView = nav.getChildAt(0) as BottomNavigationMenuView
        val widthPixels = resources.displayMetrics.widthPixels
        val density = resources.displayMetrics.density
        val widthDp = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density
        val widthCompare = widthDp.compareTo(360f)

        // refresh each item's checked state from its menu item
        try {
            // Re-applies each item view's checked flag from its menu item; if a cast in the loop
            // fails, the exception is printed and the remaining items are left unchanged.
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setChecked(item.itemData.isChecked)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun navSelected(id: Int) {
        // modifying this, need to remove and set listener,
        // calling nav.selectedItemId = id to update the nav causes the clickListener to fire so infinite recursive loop
        nav.setOnNavigationItemSelectedListener(null)
        nav.selectedItemId = id
        // An id outside these branches still moves the nav highlight but opens nothing; the
        // settings branch opens its fragment only after the user load calls back.
        when(id) {
            R.id.home -> {
                home()
            }
            R.id.explore -> {
                explore()
                // Home and settings post no tab content view, while the other tabs post one after
                // their fragment is requested.
                Analytics(this).contentView("Tab: Discover", "tab", "tab")
            }
            R.id.settings -> {
                profileSettingsFetchUser()
            }
            R.id.profile -> {
                profile()
                Analytics(this).contentView("Tab: Profile", "tab", "tab")
            }
            R.id.useractivity -> {
                userActivity()
                Analytics(this).contentView("Tab: UserActivity", "tab", "tab")
            }
            R.id.community -> {
                community()
                Analytics(this).contentView("Tab: Community", "tab", "tab")
            }
            R.id.notifications -> {
                notifications()
                Analytics(this).contentView("Tab: Notifications", "tab", "tab")
            }
        }
        nav.setOnNavigationItemSelectedListener(bottomNavListener)
    }


    // global fragment replacer, adds to back stack
    fun replaceFragment(f: Fragment, title:String) {
        toolbar.setTitle(title)

        // check if fragment exists
        var hiddenFragment: Fragment? = null // re-attach found fragment, otherwise create new
        val existingFragment = supportFragmentManager.findFragmentByTag(title)
        // Reuse requires the same class under the tag; the profile and settings fragments share a
        // title, so switching between them adds a fresh fragment rather than reusing one.
        if (existingFragment != null && existingFragment::class == f::class) {
            if (existingFragment.isVisible) {
                // A visible match whose arguments print the same as f's ends the call with only
                // the title updated; different arguments, such as a new push id, fall through and
                // add f.
                val existingArgs = existingFragment.arguments?.toString() ?: ""
                val newArgs = f.arguments?.toString() ?: ""
                if (existingArgs == newArgs) {
                    return
                }
            }
            else {
                // A hidden fragment of the same class is shown again later and f is discarded, so
                // its arguments never reach the screen.
                hiddenFragment = existingFragment
            }
        }

        // add fragment
        val trans = supportFragmentManager.beginTransaction()
        // When no fragment exists yet, the add has no animation and no back-stack entry, so the
        // first tab opened is the floor the back button returns to.
        if (supportFragmentManager.fragments.size > 0) {

            // find current visible frags to hide
            val activeFragments = supportFragmentManager.fragments
            trans.setCustomAnimations(
                R.anim.slide_in_left,
                R.anim.slide_out_left, R.anim.slide_in_right,
                R.anim.slide_out_right)
            trans.addToBackStack(title)

            for (fragment in activeFragments) {
                if (fragment.isVisible) {
                    trans.hide(fragment)
                }
            }
        }
        // show returns the transaction itself, so f is added only when no hidden fragment was
        // found.
        if (hiddenFragment == null || trans.show(hiddenFragment!!) == null) {
            trans.add(R.id.container, f, title)
        }
        trans.commit()
    }


    /* Home */

    fun home() {
        val f = HomeFragment()
        // Defaults to 0 when no push item id came with the intent; because it becomes part of the
        // arguments, a new id defeats the early return in replaceFragment.
        val pushId = intent.getIntExtra(EXTRA_PUSH_ITEMID, 0)
        val args = Bundle()
        args.putInt(HomeFragment.ARG_PUSHID, pushId)
        f.arguments = args
        replaceFragment(f, getString(R.string.listing_nav_home))
        // Each tab resets the toolbar before installing its own actions, so actions from the
        // previous tab do not carry over.
        toolbar.reset()

        // notifications
        toolbar.notifications(notificationClick)

        // search
        searchClick(getString(R.string.analytics_home_tab))
    }

    /* Explore */

    fun explore() {
        val f = ExploreFragment()
        replaceFragment(f, getString(R.string.listing_toolbar_explore))
        toolbar.reset()
        searchClick(getString(R.string.analytics_discover_tab))
        // The explore tab is the only caller of the rate check in this class.
        maybeShowRateDialog()
    }

    /* User Activity */

    fun userActivity() {
        val f = UserActivityFragment()
        // A linked achievement goes on once as UserActivity's selection (0 for none), also to a
        // hidden Activity tab that replaceFragment shows again instead of f.
        val args = Bundle().apply { putInt(UserActivity.ARG_ACHIEVEMENT, intent.getIntExtra(EXTRA_USERACTIVITY_ACHIEVEMENT, 0)) }
        // Removing the extra stops a later selection of the Activity tab from repeating the same
        // achievement.
        intent.removeExtra(EXTRA_USERACTIVITY_ACHIEVEMENT)
        f.arguments = args
        // takeIf limits the merge to a hidden fragment, the one replaceFragment will show instead
        // of f.
        supportFragmentManager.findFragmentByTag(getString(R.string.listing_toolbar_useractivity))?.takeIf { it.isHidden }?.arguments?.putAll(args)
        replaceFragment(f, getString(R.string.listing_toolbar_useractivity))
        toolbar.reset()
        searchClick(getString(R.string.analytics_activity_tab))
    }

    /* Popup */

    fun notForMe() { this.startActivity(Intent(this, NotForMePopup::class.java)) }

    /* Profile */

    /* Profile Popup */
    fun profileGenres() { this.startActivity(Intent(this, GenresPopup::class.java)) }

    fun profileBadges() { this.startActivity(Intent(this, BadgesPopup::class.java)) }

    fun profileImportBooks() { this.startActivity(Intent(this, ImportBooksPopup::class.java)) }

    /* Profile Settings */
    var profileUser: User? = null
    /**
     * Shares the profile title with ProfileFragment, which is why onBackPressed checks the class
     * before selecting the profile tab.
     */
    fun profileSettings() {
        // Does nothing until profileUser has been set.
        if (profileUser != null) {
            saveToPrefs(
                this,
                "user",
                profileUser!!
            )
            profileSettingsFragment = ProfileSettingsFragment()
            replaceFragment(
                profileSettingsFragment!!,
                this.getString(R.string.listing_toolbar_profile)
            )
            toolbar.reset()
            toolbar.back(View.OnClickListener { onBackPressed() })
        }
    }

    /**
     * Opens the import dialog with a null second argument and records a "Book Import" click from
     * the profile.
     */
    fun profileScrapeBook(context: Context) {
        showDialogImport(context, null)
        postAnalytics(AnalyticsPost("Book Import", null, "click", "profile", null, null, app.getBSUserId() ), this)
    }

    /**
     * Unlike profileSettings, this opens the settings fragment even when app.BSUser is still null
     * after loading; it only skips saving the user to prefs.
     */
    fun profileSettingsFetchUser() {
        // need to get user object when from settings menu
        loadUserValues(Runnable {
            val user = app.BSUser
            if (user != null) {
                saveToPrefs(this, "user", user)
            }
            profileSettingsFragment = ProfileSettingsFragment()
            replaceFragment(profileSettingsFragment!!, this.getString(R.string.listing_toolbar_profile))
            toolbar.reset()
            toolbar.back(View.OnClickListener { onBackPressed() })
        })
    }

    fun profile() {
        replaceFragment(ProfileFragment(), getString(R.string.listing_toolbar_profile))
        toolbar.reset()

        // search
        searchClick(getString(R.string.analytics_profile_tab))

        // set / import
        toolbar.settings(View.OnClickListener { profileSettings() })
        // The click's context is cast to Activity for the import dialog.
        toolbar.importbook(View.OnClickListener { importBookSelection(it.context as Activity) })
    }

    fun importBookSelection(activity: Activity) {
        val dialog = BookImportListDialog(activity)
        dialog.show()
    }

    /* Community */

    fun community() {
        // pushtype and communityType read the same extra; arguments are attached only when it is
        // present, so a plain tab tap gets an unfiltered fragment.
        val pushtype = intent.getStringExtra(EXTRA_PUSH_TYPE)
        val pushId = intent.getIntExtra(EXTRA_PUSH_ITEMID, 0)
        val fragment = CommunityFragment()
        val communityType = intent.getStringExtra(EXTRA_PUSH_TYPE)
        // Nothing here removes the push extras, so later selections of this tab under the same
        // intent reuse the filter and push id.
        if (communityType != null) {
            val args = Bundle()
            args.putString(CommunityFragment.ARG_FILTER, communityType)
            args.putInt(CommunityFragment.ARG_PUSHID, pushId)
            args.putString(CommunityFragment.ARG_PUSHTYPE, pushtype)
            fragment.arguments = args
        }

        replaceFragment(fragment, this.getString(R.string.listing_toolbar_community))
        toolbar.reset()
        toolbar.notifications(notificationClick)
        searchClick(getString(R.string.analytics_community_tab))
    }

    /* Notifications */

    fun notifications() {
        // The notifications string serves as the title, the tag and the analytics label.
        replaceFragment(UserNotificationsFragment(), getString(R.string.profile_notifications_toolbar))
        toolbar.reset()
        searchClick(getString(R.string.profile_notifications_toolbar))
    }

    /* DETAIL */

    fun feedlyStreamDetail(streamId: String, collectionTitle: String, feeds: List<FeedlyFeed>) {

        // show detail category on item
        val lastToolbarTitle = this.toolbar.title

        // get icon, content type if items ok
        var icon: String? = null
        var toolbarTitle = ""
        if (feeds.size > 0) {
            // The thumbnail comes from the first feed whose collectionTitle matches, not
            // necessarily feeds[0].
            icon = feeds.firstOrNull { it.collectionTitle == collectionTitle }?.visualUrl
            when (feeds[0].contentType) {
                "audio" -> {
                    Analytics(this).contentView("Tab: Community Podcasts", "tab", "tab")
                    toolbarTitle = collectionTitle
                }
                "video" -> {
                    Analytics(this).contentView("Tab: Community Videos", "tab", "tab")
                    toolbarTitle = collectionTitle
                }
                "article" -> {
                    Analytics(this).contentView("Tab: Community News", "tab", "tab")
                    toolbarTitle = this.getString(R.string.community_detail_toolbar_news)
                }
            }
        }

        // create fragment
        val dest = FeedlyStreamFragment()
        val args = Bundle()
        // The feed list travels to the fragment as a Gson JSON string.
        args.putString(FeedlyStreamFragment.ARG_ELEMENTS, Gson().toJson(feeds))
        args.putString(FeedlyStreamFragment.ARG_STREAM, streamId)
        args.putString(FeedlyStreamFragment.ARG_COLLECTION_TITLE, collectionTitle)
        args.putString(FeedlyStreamFragment.ARG_COLLECTION_THUMB, icon)
        dest.arguments = args
        replaceFragment(dest, toolbarTitle)
        toolbar.reset()
        // The title captured before navigating is restored first, then the stack is popped.
        toolbar.back(View.OnClickListener {
            this.toolbar.setTitle(lastToolbarTitle)
            onBackPressed()
        })

    }

    /* External Webpage */
    fun external(url: String, title: String) {
        // No toolbar reset here, so the previous tab's actions stay; on back, the pop happens
        // before the old title is restored.
        val lastTitle = toolbar.title
        val f = ExternalContentFragment()
        val args = Bundle()
        args.putString(ExternalContentFragment.ARG_URL, url)
        f.arguments = args
        replaceFragment(f, title)
        toolbar.back(View.OnClickListener {
            onBackPressed()
            toolbar.setTitle(lastTitle)
        })
    }



    // Replace onBackPressed to select the tab of the fragment now on top of the back stack
    override fun onBackPressed() {

        // update selected tab if needed

        val activeFragments = supportFragmentManager.fragments
        val lastKnownFragment = activeFragments.last()
        super.onBackPressed()

        // After the pop, the top entry's name picks the tab. navSelected then calls
        // replaceFragment, which usually finds the restored fragment visible with equal arguments
        // and returns early. It also posts the tab analytics again.
        val stack = supportFragmentManager.backStackEntryCount
        if (stack > 0) {
            val lastFragmentName = supportFragmentManager.getBackStackEntryAt(stack - 1).name
            when (lastFragmentName) {
                getString(R.string.listing_nav_home) -> { navSelected(R.id.home) }
                getString(R.string.listing_toolbar_explore) -> { navSelected(R.id.explore) }
                getString(R.string.listing_toolbar_useractivity) -> { navSelected(R.id.useractivity) }
                getString(R.string.listing_toolbar_profile) -> {
                    // The settings fragment shares this name, so the profile tab is selected only
                    // when a ProfileFragment is last.
                    if (supportFragmentManager.fragments.last() is ProfileFragment) {
                        navSelected(R.id.profile) } }
                getString(R.string.listing_toolbar_community) -> { navSelected(R.id.community) }
                getString(R.string.profile_notifications_toolbar) -> { navSelected(R.id.notifications) }
            }
        }
        else {
            // With an empty stack, the tab chosen by the intent, or home, is selected again.
            initialSelection()
        }
    }


    /* internal methods */


    // based on the configured review frequency, maybe show the rate popup
    fun maybeShowRateDialog() {

        // launch rate app dialog if the create count matches the frequency
        if (app.getCreateCount() > 0) {
            // A frequency of zero or less disables the popup. For example, with a frequency of 5,
            // create counts of 5 or 10 show it and 7 does not.
            val modulo = app.conf.getLong("appstore_review_frequency")
            if (modulo > 0.toLong()) {
                val shouldReview = app.getCreateCount().toInt() % modulo == 0.toLong()
                if (modulo > 0.toLong() && shouldReview && !autoRatePopupShown) {
                    val popup = RatePopup(this)
                    autoRatePopupShown = true
                    popup.show()
                }
            }
        }
    }

}

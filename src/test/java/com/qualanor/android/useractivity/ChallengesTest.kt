package com.qualanor.android.useractivity

import android.content.Intent
import android.view.View
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.gson.JsonArray
import com.qualanor.android.AppTest
import com.qualanor.android.R
import com.qualanor.android.listing.Listing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/**
 * UserActivityAdapter shows one page, so nothing shows the Challenges page; these tests build it
 * the way the adapter would and show it on the Activity tab's screen.
 */
class ChallengesTest : AppTest() {

    lateinit var listing: ActivityController<Listing>
    lateinit var page: Challenges

    @Before
    fun fresh() = freshState()

    /** Ben (id 2) with UserActivity shown on the Activity tab's screen. */
    fun openUserActivity(): UserActivity {
        signIn("ben@readerapp.example", "secret2")
        listing = Robolectric.buildActivity(Listing::class.java,
            Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.useractivity)).setup()
        val pages = UserActivity()
        listing.get().replaceFragment(pages, "UserActivity")
        return pages
    }

    /** Ben on the Challenges page built by UserActivity's adapter from his achievements. */
    fun openChallenges() {
        val pages = openUserActivity()
        assertTrue(settle { pages.view != null && pages.pager.adapter != null })
        page = (pages.pager.adapter as UserActivityAdapter).getItem(1) as Challenges
        listing.get().replaceFragment(page, "Challenges")
        assertTrue(settle { page.view != null && page.recycler.childCount > 2 })
    }

    fun box(title: String) = textView(page.recycler, title) as MaterialCheckBox

    /** Ben's completed value of the challenge with this id, as the server has it. */
    fun completed(id: Int) = (api("achievements/2") as JsonArray).map { it.asJsonObject }.first { it["id"].asInt == id }["completed"].asInt

    @Test
    fun aTickedChallengeIsStoredOnPause() {
        openChallenges()
        box("Read outdoors").performClick()
        listing.pause()
        assertTrue(settle { completed(4) == 1 })
    }

    @Test
    fun pauseSendsEachChangedChallengeOnceWithItsLastState() {
        api("achievements/2", "PUT", """{"achievementId": 5, "completed": 1}""")
        openChallenges()
        assertTrue(box("Join a club").isChecked)
        assertFalse(box("Read outdoors").isChecked)

        box("Join a club").performClick()
        repeat(3) { box("Read outdoors").performClick() }
        listing.pause()
        assertTrue(settle { completed(5) == 0 && completed(4) == 1 })

        // The changes were sent; a later pause sends nothing again.
        api("achievements/2", "PUT", """{"achievementId": 4, "completed": 0}""")
        listing.resume()
        listing.pause()
        settle(2)
        assertEquals(0, completed(4))
    }

    @Test
    fun aToggleStaysWhenItsRowIsBoundAgain() {
        openChallenges()
        box("Read outdoors").performClick()
        // Rows are bound again, as after scrolling away and back.
        page.recycler.adapter!!.notifyDataSetChanged()
        settle(1)
        assertTrue(box("Read outdoors").isChecked)
        listing.pause()
        assertTrue(settle { completed(4) == 1 })
    }

    @Test
    fun aToggleThatFailedToSendIsSentOnTheNextPause() {
        openChallenges()
        box("Read outdoors").performClick()
        StubServer.stop()
        listing.pause()
        settle(2)
        StubServer.start(PORT)
        listing.resume()
        listing.pause()
        assertTrue(settle { completed(4) == 1 })
    }

    @Test
    fun aFailedLoadShowsTheErrorWithoutTheSpinner() {
        val pages = openUserActivity()
        StubServer.stop()
        assertTrue(settle { pages.view != null && pages.error.visibility == View.VISIBLE && pages.loading.visibility == View.GONE })
    }
}

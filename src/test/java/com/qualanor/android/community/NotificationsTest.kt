/*
 * Tests the signed-in user's notification popup under Robolectric, with one seeded notification
 * and one made by a live follow call. Each test signs in, may create the follow, then opens the
 * popup and reads its RecyclerView rows as NotificationVH holders, checking text, relative date
 * and the unread indicator. A tapped row is followed through its wrapped intent into DeepLink and
 * on to the Listing tab. Unread state carries over between popup openings, so the order of follow
 * and open() calls inside a test decides which rows count as new.
 */
package com.qualanor.android.community

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.R
import com.qualanor.android.common.UserNotificationPopup
import com.qualanor.android.listing.Listing
import com.qualanor.android.listing.NotificationVH
import com.qualanor.android.listing.UserNotificationsAdapter
import com.qualanor.android.models.Notification
import com.qualanor.android.models.UserFollow
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 2000dp-high screen leaves room for every row to be laid out, which entries relies on when it
 * compares childCount with the expected number of notifications.
 */
@Config(qualifiers = "w400dp-h2000dp")
class NotificationsTest : AppTest() {

    /**
     * A getter rather than a stored value, so each access reads the application of the test now
     * running.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Dev follows Ada, which leaves her a notification beside the seeded welcome. */
    fun devFollowsAda() = QualaNor().client(app, null).follow(UserFollow(4, 1)).execute()

    /**
     * Fails unless the recycler settles at exactly count children, so an extra row fails the test
     * as surely as a missing one; holders come back top to bottom.
     */
    fun entries(popup: UserNotificationPopup, count: Int): List<NotificationVH> {
        val recycler = popup.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(settle { recycler.childCount == count })
        // getChildAt indexes laid-out children, which match adapter positions here only because
        // every row fits on screen; the cast throws if a child holds another holder type.
        return (0 until count).map { recycler.getChildViewHolder(recycler.getChildAt(it)) as NotificationVH }
    }

    /**
     * Every call builds and sets up a new popup activity, which counts as a new visit for the
     * unread dots.
     */
    fun open() = Robolectric.buildActivity(UserNotificationPopup::class.java).setup().get()

    // J48: newest first, dated, unread; a tap opens its section through DeepLink.
    @Test
    fun notificationsListDatedUnreadAndOpensSection() {
        signIn()
        devFollowsAda()
        // The destructuring assumes newest-first order: the follow just made comes before the
        // seeded welcome.
        val (follow, welcome) = entries(open(), 2)
        assertEquals("Dev Patel started following you", follow.text.text.toString())
        // The follow was created moments earlier in the same test, so its age rounds to zero
        // minutes.
        assertEquals("0 minutes ago", follow.date.text.toString())
        assertEquals("Welcome to QualaNor", welcome.text.text.toString())
        assertTrue(welcome.date.text.endsWith("days ago"))
        // getTotal of 1 is the unread dot; on this first visit both rows are new.
        assertEquals(listOf(1, 1), listOf(follow, welcome).map { it.indicator.getTotal() })

        follow.itemView.performClick()
        // The started intent carries the view intent inside EXTRA_INTENT, so it is unwrapped
        // before its data is read.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // id=4 is the first argument of the UserFollow sent in devFollowsAda.
        assertEquals("qualanor://section/profile?type=follow&id=4", view.data.toString())
        // The link is fed back into DeepLink as an outside view intent would be; DeepLink in turn
        // starts Listing with the profile tab preselected.
        val link = Robolectric.buildActivity(DeepLink::class.java, view).setup().get()
        val tab = shadowOf(link).nextStartedActivity
        assertEquals(Listing::class.java.name, tab.component!!.className)
        assertEquals(R.id.profile, tab.getIntExtra(Listing.EXTRA_INITIAL_SELECT, 0))
    }

    // Dots mark only what was not shown before, across visits.
    @Test
    fun unreadDotsAreRememberedAcrossVisits() {
        signIn()
        // First visit: only the seeded welcome, still unread.
        assertEquals(1, entries(open(), 1)[0].indicator.getTotal())
        devFollowsAda()
        // Second visit after the follow: the follow is new, while the welcome was already shown on
        // the first visit.
        val (follow, welcome) = entries(open(), 2)
        assertEquals(1, follow.indicator.getTotal())
        assertEquals(0, welcome.indicator.getTotal())
        // Third visit with nothing new: both dots are gone.
        assertEquals(listOf(0, 0), entries(open(), 2).map { it.indicator.getTotal() })
    }

    // A row that showed a notification without a picture, reused for one with a picture.
    @Test
    fun aReusedRowShowsTheNextNotificationsPicture() {
        signIn()
        val popup = open()
        val recycler = popup.findViewById<RecyclerView>(R.id.recycler)
        entries(popup, 1)
        // The list is changed directly with no adapter notification; the rows below are created
        // and bound by hand, so no layout pass is needed.
        val adapter = recycler.adapter as UserNotificationsAdapter
        // Inserted at position 0, which pushes the seeded welcome to position 1; this new entry is
        // the one without a picture.
        adapter.notifications.add(0, Notification(9, "Your club starts today", null, null, "home", null, null, "2024-05-02T09:00:00.000Z", 1))

        val row = adapter.createViewHolder(recycler, 0)
        // Binding 0 and then 1 on the same holder checks that pic is made visible again rather
        // than left GONE from the earlier binding.
        adapter.bindViewHolder(row, 0)
        assertEquals(View.GONE, row.pic.visibility)
        adapter.bindViewHolder(row, 1)
        assertEquals(View.VISIBLE, row.pic.visibility)
    }

    // J49: the bell on the Community toolbar opens the same list.
    @Test
    fun toolbarBellOpensNotifications() {
        signIn()
        val listing = Robolectric.buildActivity(Listing::class.java,
            Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.community)).setup().get()
        listing.toolbar.notifications.performClick()
        val started = shadowOf(app).nextStartedActivity
        // Only the component is checked here; the popup is then built from that same started
        // intent.
        assertEquals(UserNotificationPopup::class.java.name, started.component!!.className)
        val popup = Robolectric.buildActivity(UserNotificationPopup::class.java, started).setup().get()
        assertEquals("Welcome to QualaNor", entries(popup, 1)[0].text.text.toString())
    }
}

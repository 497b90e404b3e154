/*
 * Holds helpers shared across test packages and tests of the achievements list on the Activity
 * tab. A test signs in, turns a link into an Intent through DeepLink, builds Listing from it and
 * waits for UserActivityFragment's rows. Clicking a row opens a dialog, read through ShadowDialog.
 * Sharing is checked through the chooser Intent the app starts. The api helper reaches the stub
 * server directly with its API key.
 */
package com.qualanor.android.useractivity

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

// Helpers shared by this area's tests (and the club and Feedly ones).

val app: App get() = RuntimeEnvironment.getApplication() as App


/** Common start: the process's startup refresh already done. */
fun freshState() {
    // ReaderTest sets this flag to false instead, so the onboarding tests see a first start while
    // these do not.
    Main.created = true
}

/** The Activity that DeepLink starts for a link. */
fun deepLink(link: String): Intent {
    // DeepLink only routes the link, so the screen it picks is read from the Activity it starts.
    Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
    // Robolectric's nextStartedActivity removes the Intent it returns from the queue and gives
    // null when nothing was started.
    return shadowOf(app).nextStartedActivity
}

/** The texts of the shown TextViews under v, in layout order. */
fun texts(v: View): List<String> = when {
    // isShown also needs every ancestor visible and attached, unlike the people package's texts,
    // which checks only each view's own visibility.
    !v.isShown -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The shown TextView under v with this text. */
fun textView(v: View, text: String): TextView = find(v, text) ?: throw AssertionError("No \"$text\" in ${texts(v)}")

/**
 * The search is depth first and the first match wins, so of two shown views with the same text the
 * earlier one in layout order is returned.
 */
private fun find(v: View, text: String): TextView? = when {
    v is TextView && v.isShown && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}

/** A call to the stand-in server's API, as JSON. */
fun api(path: String, method: String = "GET", body: String? = null): JsonElement =
    (URL(StubServer.base() + "v1/" + path).openConnection() as HttpURLConnection).run {
        requestMethod = method
        setRequestProperty("x-api-key", StubServer.API_KEY)
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            // use closes the output stream once the body is written, before the response is read.
            outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading inputStream sends the request, and for a status of 400 or above
        // HttpURLConnection throws IOException instead of returning the error body.
        JsonParser.parseReader(inputStream.reader())
    }

class AchievementsTest : AppTest() {

    @Before
    fun fresh() = freshState()

    @Test
    fun activityTabShowsReadingAndBookRowsAndSharesAnUnlockedAchievement() {
        signIn("ada@readerapp.example", "secret1")
        val listing = Robolectric.buildActivity(Listing::class.java, deepLink("qualanor://useractivity")).setup().get()
        val tab = listing.supportFragmentManager.fragments.filterIsInstance<UserActivityFragment>().single()
        // The list fills asynchronously, so the test waits until the recycler is visible and has
        // rows before reading texts.
        assertTrue(settle { tab.recycler.visibility == View.VISIBLE && tab.recycler.childCount > 0 })

        // Ada has read two books: reading badges first, then book badges; challenges stay off this tab.
        assertEquals(listOf(app.getString(R.string.useractivity_achievements_reading), "First chapter", "Bookworm",
            app.getString(R.string.useractivity_achievements_book), "Ellison reader"), texts(tab.recycler))

        // A locked badge's dialog only closes.
        (textView(tab.recycler, "Bookworm").parent as View).performClick()
        // var, because the same name is reassigned to the unlocked badge's dialog below.
        var dialog: Dialog = ShadowDialog.getLatestDialog()
        val ok = dialog.findViewById<TextView>(R.id.action)
        assertEquals(app.getString(R.string.useractivity_achievements_ok), ok.text.toString())
        ok.performClick()
        // Settles briefly so the dismissal takes effect before isShowing is checked.
        settle(1)
        assertFalse(dialog.isShowing)
        // No Activity start confirms that OK on a locked badge shares nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        // An unlocked one is shared as a short dynamic link.
        (textView(tab.recycler, "First chapter").parent as View).performClick()
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("Finish your first book", dialog.findViewById<TextView>(R.id.message).text.toString())
        val share = dialog.findViewById<TextView>(R.id.action)
        assertEquals(app.getString(R.string.useractivity_achievements_share), share.text.toString())
        share.performClick()
        var chooser: Intent? = null
        // Polls until an Activity start is recorded and captures it, since each call consumes what
        // it returns.
        assertTrue(settle { shadowOf(app).nextStartedActivity?.also { chooser = it } != null })
        // The chooser wraps the actual share Intent as its EXTRA_INTENT.
        val sent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        // Only the prefix is checked, because the short link's path is generated.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(app.getString(R.string.dynamic_link_prefix_book)))
    }

    @Test
    fun anAchievementLinkOpensItsDialogOverTheTabAlsoWhenListingIsOpen() {
        signIn()
        // setup runs create, start and resume, so this link reaches Listing as its starting
        // Intent.
        val screen = Robolectric.buildActivity(Listing::class.java, deepLink("qualanor://useractivity/achievement/2")).setup()
        assertTrue(settle { ShadowDialog.getLatestDialog()?.isShowing == true })
        val locked = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Bookworm", "Finish five books", app.getString(R.string.useractivity_achievements_ok)),
            texts(locked.window!!.decorView))
        locked.findViewById<TextView>(R.id.action).performClick()
        // Several UserActivityFragment instances may be present, so the visible one is taken.
        val tab = screen.get().supportFragmentManager.fragments.filterIsInstance<UserActivityFragment>().single { it.isVisible }
        assertTrue(texts(tab.recycler).contains("Bookworm"))

        // The shared web link, while Listing is open on another tab.
        screen.get().navSelected(R.id.home)
        settle(1)
        // newIntent hands the web link to the Listing that is already running, which is the
        // already-open path this test covers.
        screen.newIntent(deepLink("https://www.readerapp.example//useractivity/achievement/1"))
        // The dialog must differ from the locked one, so a leftover dialog cannot satisfy the
        // wait.
        assertTrue(settle { ShadowDialog.getLatestDialog().let { it != locked && it.isShowing } })
        assertEquals(listOf("First chapter", "Finish your first book", app.getString(R.string.useractivity_achievements_share)),
            texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }
}

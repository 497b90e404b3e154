/*
 * Drives the signed-in profile tab and its settings screen. profile signs in through the login
 * path and taps the profile tab; shelves waits until ProfileFragment's adapter holds the loaded
 * shelves; settings opens ProfileSettingsFragment from the toolbar. ada fetches the stored user
 * from the server, so each edit is checked where it was saved. An edit is made by focusing a
 * field, setting its text and then moving focus elsewhere, and that focus change is the step the
 * tests wait on. gatewayDown puts a local HttpServer that answers every request with a 502 page on
 * the server's port, and the @After stops it again.
 */
package com.qualanor.android.listing

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.qualanor.android.R
import com.qualanor.android.bookListSort
import com.qualanor.android.common.BadgesPopup
import com.qualanor.android.common.GenresPopup
import com.qualanor.android.common.NotForMePopup
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.UserProfileUpdate
import com.qualanor.android.onboarding.ReaderTest
import com.qualanor.android.recommendationSort
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

class ProfileTest : ReaderTest() {

    /** Signs the reader in, opens Listing as Login does and picks the profile tab. */
    fun profile(email: String, password: String): Listing {
        // signInThroughLogin returns the intent that Listing is built with, so Listing starts with
        // whatever extras the login path hands on.
        val intent = signInThroughLogin(email, password)
        val listing = Robolectric.buildActivity(Listing::class.java, intent).setup().get()
        // Taps the bottom-navigation profile entry.
        listing.findViewById<View>(R.id.profile).performClick()
        return listing
    }

    fun shelves(listing: Listing): ProfileFragmentAdapter {
        var f: ProfileFragment? = null
        settle(15) {
            // Takes the newest ProfileFragment on every pass, since the tab may create more than
            // one.
            f = listing.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().lastOrNull()
            // The adapter is set once the reader has loaded; the shelves follow.
            runCatching { f!!.adapter.let { it.items.size > 1 && it.items.last().viewType != it.VIEW_LOADING } }.getOrDefault(false)
        }
        // If the wait ran out without a fragment, f!! throws here.
        return f!!.adapter
    }

    @Test
    fun myProfileShowsHeaderAndShelvesInTheSavedOrder() {
        val app = RuntimeEnvironment.getApplication()
        // Ada's "read" shelf (list 2) comes newest first unless an order was saved.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_user_list_order_preffix) + 2, "2,3").commit()
        val listing = profile("ada@readerapp.example", "secret1")
        val adapter = shelves(listing)

        // Here texts yields views, so both the text and isShown can be checked.
        assertTrue(texts(listing.window.decorView).any { it.text.toString() == "Ada Reyes" && it.isShown })
        // The shelves come in this type order.
        assertEquals(listOf("reading", "TBR", "read", "recommended"), adapter.recommendations.map { it.type })
        // Shelf index 2 follows the saved order 2, 3.
        assertEquals(listOf(2, 3), adapter.recommendations[2].books.map { it.id })
    }

    @Test
    fun profileWithNoShelvedBooksShowsTheEmptyState() {
        // Removes book 5 from list 8 on the server before the profile opens.
        server("userbooklists/8/books/5", "DELETE") // Dev's only shelved book
        val listing = profile("dev@readerapp.example", "secret4")
        val adapter = shelves(listing)

        // The last adapter row is the empty-books view.
        assertEquals(adapter.VIEW_EMPTY_BOOKS, adapter.items.last().viewType)
        assertTrue(texts(listing.window.decorView).any { it.text == listing.getString(R.string.listing_toolbar_my_empty) })
    }

    @Test
    fun aBookAddedToAShelfWithNoneRemovedIsSaved() {
        val adapter = shelves(profile("ada@readerapp.example", "secret1"))
        // Book 5 is added to the TBR shelf only in memory; the test makes no save call itself, so
        // the app has to send it.
        adapter.recommendations.first { it.type == "TBR" }.books.add(Gson().fromJson("{\"id\": 5}", Book::class.java))
        adapter.notifyDataSetChanged()
        // tbr fetches the server's TBR list again on every call, so the wait sees each new state.
        val tbr = { server("users/1/userbooklists").asJsonArray.map { it.asJsonObject }.first { it["type"].asString == "TBR" } }
        assertTrue(settle(10) { tbr()["books"].asJsonArray.any { it.asJsonObject["id"].asInt == 5 } })
    }

    /** Opens profile settings from the profile toolbar, as the reader does. */
    fun settings(listing: Listing): ProfileSettingsFragment {
        shelves(listing)
        listing.findViewById<View>(R.id.settings).performClick()
        // The fragment counts as open once Listing holds it and it has been resumed.
        settle(5) { listing.profileSettingsFragment?.isResumed == true }
        return listing.profileSettingsFragment!!
    }

    fun edit(field: EditText, value: String) {
        // Focus comes first, so the later move of focus ends editing of this field.
        field.requestFocus()
        field.setText(value)
    }

    /**
     * Reads the stored user by email and returns its user object.
     */
    fun ada() = server("users/ada@readerapp.example").asJsonObject["user"].asJsonObject

    @Test
    fun settingsSaveEachFieldAndTheProfileShowsThem() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)
        // The handle loaded from the server fills the field before any edit.
        assertEquals("@ada_reads", s.instagram_edit.text.toString())

        edit(s.name, "Ada Lovelace")
        edit(s.username, "ada_lovelace")
        edit(s.bio_edit, "Sci-fi now")
        edit(s.website_edit, "https://ada.example")
        edit(s.youtube_edit, "https://video.example/ada")
        edit(s.instagram_edit, "@ada_new")
        edit(s.twitter_edit, "ada_tw")
        // Moving focus back to name ends editing of twitter, the last field edited; the wait is on
        // that field, and the others are read after it.
        s.name.requestFocus()
        settle(10) { ada()["social_media"].asJsonObject["twitter"].asString.isNotEmpty() }

        val ada = ada()
        // The single name field is stored as first and last name.
        assertEquals(listOf("Ada", "Lovelace", "ada_lovelace", "Sci-fi now"), listOf("first_name", "last_name", "username", "bio").map { ada[it].asString })
        val social = ada["social_media"].asJsonObject
        // Bare handles are stored as full profile links.
        assertEquals(listOf("https://ada.example", "https://video.example/ada", "https://instagram.com/ada_new", "https://twitter.com/ada_tw"),
            listOf("website", "youtube", "instagram", "twitter").map { social[it].asString })

        // Going back shows the profile with the new name and bio.
        listing.findViewById<View>(R.id.back).performClick()
        assertTrue(settle(10) { texts(listing.window.decorView).any { it.text.toString() == "Ada Lovelace" && it.isShown } })
        assertTrue(texts(listing.window.decorView).any { it.text.toString() == "Sci-fi now" && it.isShown })
    }

    @Test
    fun aBioClearedAsTheFirstEditIsSaved() {
        val s = settings(profile("ada@readerapp.example", "secret1"))
        // Clearing the bio is the first and only edit.
        edit(s.bio_edit, "")
        s.name.requestFocus()
        // A missing, JSON-null or empty bio all count as cleared.
        assertTrue(settle(10) { ada()["bio"]?.takeUnless { it.isJsonNull }?.asString.isNullOrEmpty() })
    }

    @Test
    fun blankNamesAreIgnoredAndATakenUsernameShowsTheServersMessage() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)

        // A whitespace-only name and an empty username, each left by a focus change, must not be
        // saved.
        edit(s.name, "  ")
        edit(s.username, "")
        s.bio_edit.requestFocus()
        // A username that is already taken is refused, and its error label shows the server's
        // message.
        edit(s.username, "benreads")
        s.bio_edit.requestFocus()
        settle(10) { s.username_error_label.visibility == View.VISIBLE }

        assertEquals("Username benreads is already taken", s.username_error_label.text.toString())
        val ada = ada()
        // First name, last name and username are all unchanged on the server.
        assertEquals(listOf("Ada", "Reyes", "ada_reads"), listOf("first_name", "last_name", "username").map { ada[it].asString })
    }

    /**
     * Stays null unless gatewayDown ran, in which case gatewayUp does nothing.
     */
    var gateway: HttpServer? = null

    /** From now on a gateway stands on the server's port, answering every call with its 502 page. */
    fun gatewayDown() {
        StubServer.stop() // the next test's set-up starts it again
        // Binds localhost on the port the server used; a backlog of 0 lets the system choose its
        // default.
        gateway = HttpServer.create(InetSocketAddress("localhost", PORT), 0).apply {
            // The root context matches every path, so every API call gets the 502 page.
            createContext("/") { ex ->
                val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
                ex.responseHeaders.set("Content-Type", "text/html")
                // The length sent is the page's byte count, so the body is fixed-length.
                ex.sendResponseHeaders(502, page.size.toLong())
                ex.responseBody.use { it.write(page) }
            }
            start()
        }
    }

    @After
    fun gatewayUp() {
        // stop(0) closes at once without waiting for exchanges in progress.
        gateway?.stop(0)
    }

    @Test
    fun aGatewaysPageForAUsernameChangeShowsTheGenericError() {
        val s = settings(profile("ada@readerapp.example", "secret1"))
        // The gateway goes up after settings have loaded, so only the username save meets the 502.
        gatewayDown()
        edit(s.username, "ada_new")
        s.bio_edit.requestFocus()
        assertTrue(settle(10) { s.username_error_label.visibility == View.VISIBLE })
        // An HTML error page gives the generic error, and the progress view is hidden again.
        assertEquals(s.getString(R.string.error_generic), s.username_error_label.text.toString())
        assertEquals(View.GONE, s.progress.visibility)
    }

    @Test
    fun aGatewaysPageForAGoodreadsImportClosesItsProgress() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)
        gatewayDown()
        // The import shows a progress dialog that must close after the 502.
        s.importBooks(listing)
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        assertTrue(settle(10) { !progress.isShowing })
    }

    @Test
    fun aLongUsernameShownShortenedIsKeptWhenLeftAlone() {
        // A long username is set on the server before the profile opens.
        server("users/1", "PUT", """{"username": "ada_reads_all_night"}""")
        val s = settings(profile("ada@readerapp.example", "secret1"))
        // The field shows a shortened form of the long name.
        assertEquals("Slothie-ada_re", s.username.text.toString())

        // Focus moves into the field and out again without any typing.
        s.username.requestFocus()
        s.bio_edit.requestFocus()
        settle(3)
        // The server keeps the full username, so the shortened text shown was not saved.
        assertEquals("ada_reads_all_night", ada()["username"].asString)
    }

    @Test
    fun socialHandlesBecomeLinksAndTextIsEscaped() {
        for (field in listOf("instagram", "twitter")) {
            // A handle with or without a leading @ gives the same link.
            assertEquals("https://$field.com/reader", UserProfileUpdate(field, "@reader").fieldValue)
            assertEquals("https://$field.com/reader", UserProfileUpdate(field, "reader").fieldValue)
        }
        // The bio's quotes are escaped with a backslash in fieldValue.
        assertEquals("say \\\"hi\\\"", UserProfileUpdate("bio", "say \"hi\"").fieldValue)
        // toMap carries updatedBy plus the unescaped value under the field's name.
        assertEquals(mapOf("updatedBy" to "android", "website" to "say \"hi\""), UserProfileUpdate("website", "say \"hi\"").toMap())
    }

    @Test
    fun genresAndBadgesEditedFromSettingsAreSavedWhenThePopupCloses() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)

        s.genres.performClick()
        // The popup is built from the intent the tap started.
        val genres = Robolectric.buildActivity(GenresPopup::class.java, started(listing)).setup().get()
        // Tapping Romance adds it to the genres.
        tap(genres, "Romance")
        genres.findViewById<View>(R.id.close).performClick()
        assertTrue(settle(10) { genres.isFinishing })

        s.badges.performClick()
        val badges = Robolectric.buildActivity(BadgesPopup::class.java, started(listing)).setup().get()
        tap(badges, "Page-turner") // one of Ada's: now left out
        badges.findViewById<View>(R.id.close).performClick()
        assertTrue(settle(10) { badges.isFinishing })

        val ada = ada()
        // After both popups close, the server holds genres 1, 3 and 4 and only badge 3.
        assertEquals(setOf(1, 3, 4), ada.getAsJsonArray("genres").map { it.asJsonObject["id"].asInt }.toSet())
        assertEquals(setOf(3), ada.getAsJsonArray("bookbadges").map { it.asJsonObject["id"].asInt }.toSet())
    }

    @Test
    fun notForMeShowsTheBooksSetAside() {
        // The server's not-for-me list is preset with book 5 before the profile opens.
        server("users/1/userbooklists", "PUT", """{"type": "not for me", "books": [5]}""")
        val listing = profile("ada@readerapp.example", "secret1")
        settings(listing).notForMe.performClick()
        val popup = Robolectric.buildActivity(NotForMePopup::class.java, started(listing)).setup().get()

        assertTrue(settle(10) { texts(popup.window.decorView).any { it.text.toString() == "Nine Winters" && it.isShown } })
    }

    @Test
    fun notificationsShareAboutAndContact() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)
        // Drains the intents started so far, so each started(listing) below returns what the last
        // tap opened.
        while (shadowOf(listing).nextStartedActivity != null) continue

        s.notifications.performClick()
        val system = started(listing)
        // The notification entry opens the system notification settings for this package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.action)
        assertEquals(listing.packageName, system.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        s.share.performClick()
        // Share starts a chooser, and the wrapped intent's text is a link.
        val share = started(listing).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(link.toString().startsWith(listing.getString(R.string.dynamic_link_prefix_book)))
        // The link's link parameter is the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=${listing.packageName}", link.getQueryParameter("link"))

        s.about.performClick()
        val about = started(listing)
        // About may be a chooser or a plain view intent, so the data is read from whichever one
        // holds it.
        assertEquals("https://qualanor.com/", (about.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: about).dataString)

        s.contact.performClick()
        settle(1)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Contact opens a dialog that shows the contact address.
        assertTrue(texts(dialog.window!!.decorView).any { it.text.toString().contains("info@mail.example") })
    }

    /** Taps the profile photo and picks an entry of its dialog; returns what the app starts. */
    fun pickPhoto(listing: Listing, s: ProfileSettingsFragment, which: Int): Intent {
        // The photo area opens a list dialog; the tests pick entry 0 for the camera and entry 1
        // for the gallery.
        s.picArea.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        return started(listing)
    }

    fun png(file: File): File {
        // Writes an 8×8 PNG, so the file decodes as a real image.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun photoFromTheGalleryOrTheCameraIsUploaded() {
        val listing = profile("ada@readerapp.example", "secret1")
        val before = ada()["photo"].asString
        var s = settings(listing)

        val gallery = pickPhoto(listing, s, 1)
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val picked = png(File(listing.cacheDir, "picked.png"))
        // Delivers the gallery result with the picked file's URI.
        shadowOf(listing).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // pic reads the photo URL saved in preferences.
        val pic = { PreferenceManager.getDefaultSharedPreferences(listing).getString(listing.getString(R.string.pref_user_pic), null) }
        // Waits until the saved photo differs from the one before the upload.
        assertTrue(settle(10) { pic() != before })
        val uploaded = ada()["photo"].asString
        assertTrue(uploaded.contains("/img/upload/"))
        // The preference now holds the same URL as the server.
        assertEquals(uploaded, pic())
        // After the upload the profile fragment is on top again.
        assertTrue(settle(5) { listing.supportFragmentManager.fragments.last() is ProfileFragment })

        // Registers an activity for ACTION_IMAGE_CAPTURE, so a query for a camera app finds one.
        shadowOf(listing.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.example"; name = "Camera" } })
        s = settings(listing)
        val camera = pickPhoto(listing, s, 0)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera's output URI comes from the app's file provider.
        assertEquals("com.qualanor.android.provider", output.authority)
        // Writes the image to camFile before the result arrives.
        png(s.camFile!!) // what the camera app writes
        // The result carries no data, as the image is already in the output file.
        shadowOf(listing).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(settle(10) { ada()["photo"].asString != uploaded })
    }

    @Test
    fun aRefusedUploadShowsTheFailureSnack() {
        val listing = profile("ada@readerapp.example", "secret1")
        val s = settings(listing)
        listing.app.BSUserId = 99 // a reader the server doesn't know

        val gallery = pickPhoto(listing, s, 1)
        shadowOf(listing).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(File(listing.cacheDir, "p.png")))))

        val error = listing.getString(R.string.user_settings_error)
        // The upload's failure shows the settings error text.
        assertTrue(settle(10) { texts(listing.window.decorView).any { it.text.toString() == error } })
    }

    @Test
    fun shelvesFollowTheTypeOrderThenTheSavedBookOrder() {
        // Builds a Recommendation whose books are parsed with Gson, holding only ids.
        fun shelf(id: Int, type: String, vararg books: Int) =
            Recommendation(id, type, null, ArrayList(books.map { Gson().fromJson("{\"id\": $it}", Book::class.java) }), type)
        // The types order is reading, then read; "mine" is not in it.
        val sorted = recommendationSort(arrayOf("reading", "read"), true, listOf(shelf(1, "read", 1, 2, 3), shelf(2, "mine", 5), shelf(3, "reading", 4)))
        // Only the listed types come out, in that order.
        assertEquals(listOf("reading", "read"), sorted.map { it.type })
        // The read shelf's books come out as 3, 2, 1.
        assertEquals(listOf(3, 2, 1), sorted[1].books.map { it.id })

        val app = RuntimeEnvironment.getApplication()
        // The order saved for list 1 is "1,x,3": book 2 isn't in it, and "x" matches no book.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.pref_user_list_order_preffix) + 1, "1,x,3").commit()
        // A book missing from the saved order goes first.
        assertEquals(listOf(2, 1, 3), bookListSort(app, sorted[1]).books.map { it.id })
    }
}

/*
 * Tests the ways books enter a reader's lists: a link typed into Search's import dialog, a CSV
 * file picked on ImportBooksPopup, the Goodreads OAuth flow run by ImportService, and FCM pushes
 * reporting an import's result. Helpers drive each flow up to the point under test: importByLink
 * fills in and confirms the dialog, pickCsv goes from the Profile toolbar to a delivered file, and
 * importCsv presses start once the copy enables it. Results are read from the latest ShadowDialog,
 * the started activity and service queues, and the import notification in the NotificationManager
 * shadow. Tests that stop StubServer count on the next test's set-up to start it again.
 */
package com.qualanor.android.discover

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.qualanor.android.DeepLink
import com.qualanor.android.QualaNorFCM
import com.qualanor.android.R
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.ImportBooksPopup
import com.qualanor.android.goodreads.GoodReadsAuthPopup
import com.qualanor.android.goodreads.ImportService
import com.qualanor.android.listing.Listing
import com.qualanor.android.listing.Search
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL

class ImportTest : ReaderTest() {

    /**
     * Reads the most recent dialog's texts; this throws if no dialog was ever shown.
     */
    fun dialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /** Search's floating button: the import dialog, with url typed and "Import" pressed. */
    fun importByLink(url: String): Search {
        val search = Robolectric.buildActivity(Search::class.java).setup().get()
        search.fab_search.performClick()
        // The import dialog is a framework android.app.AlertDialog, not the appcompat one.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.textedit_url).setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the import's first steps run before the caller checks their effects.
        settle(1)
        return search
    }

    @Test
    fun aBookImportedByItsLinkOpensItsPage() {
        importByLink("https://www.goodreads.com/book/show/5502-paper-moths")
        // The book page is started only after the import answers, so the test waits until an
        // activity is queued.
        assertTrue(settle(10) { shadowOf(app).peekNextStartedActivity() != null })
        val page = shadowOf(app).nextStartedActivity
        assertEquals(BookDetail::class.java.name, page.component!!.className)
        assertTrue(page.getIntExtra("id", 0) > 10) // Paper Moths joined the catalogue
    }

    @Test
    fun aBlankLinkSendsNothingAndAFailureOffersToTryAgainWithTheLink() {
        // A link of spaces only.
        val blank = importByLink("   ")
        settle(1)
        // The loading dialog never stays shown, and no page opens: nothing was sent.
        assertFalse(blank.loadingImport.isShowing)
        assertNull(shadowOf(app).nextStartedActivity)

        // A link that is not a book page, which the import reports as failed.
        importByLink("https://example.com/not-a-book")
        assertTrue(settle(10) { dialogTexts().contains(app.getString(R.string.import_scrap_title_failed)) })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The retry button opens a new import dialog, which must come back filled with the failed
        // link.
        settle(1)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("https://example.com/not-a-book", again.findViewById<EditText>(R.id.textedit_url).text.toString())
    }

    @Test
    fun anImportThatFailsAfterTheScreenIsLeftShowsNoDialog() {
        val search = Robolectric.buildActivity(Search::class.java).setup().get()
        search.fab_search.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.textedit_url).setText("https://www.goodreads.com/book/show/5502-paper-moths")
        StubServer.stop() // the next test's set-up starts it again
        // Pressed with the server down, so the import is bound to fail.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Handler(Looper.getMainLooper()).post { search.finish() } // the reader leaves right after the tap
        // Runs the posted finish() before the import's failure can arrive.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(search.isFinishing)
        // The loading dialog is still dismissed on a finishing screen.
        assertTrue(settle(10) { !search.loadingImport.isShowing })
        // The latest dialog is not the failure dialog, so none was shown for the left screen.
        assertFalse(dialogTexts().contains(app.getString(R.string.import_scrap_title_failed)))
    }

    /** The CSV import screen, reached from the Profile's import icon, with a file picked. */
    fun pickCsv(csv: String): ActivityController<ImportBooksPopup> {
        val profile = Robolectric.buildActivity(Listing::class.java,
            Intent(app, Listing::class.java).putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.profile)).setup().get()
        // The import icon opens a list dialog whose item at position 1 leads to the CSV screen.
        profile.toolbar.importbook.performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(ImportBooksPopup::class.java.name, screen.component!!.className)
        // The controller is returned, not only the activity, so callers can recreate the screen.
        val controller = Robolectric.buildActivity(ImportBooksPopup::class.java, screen).setup()
        val popup = controller.get()
        // Start stays disabled until a file has been picked and copied.
        assertFalse(popup.findViewById<View>(R.id.text_start_import).isEnabled)
        popup.findViewById<View>(R.id.text_export_file).performClick()
        val pick = shadowOf(popup).nextStartedActivityForResult
        // The file picker's GET_CONTENT intent is wrapped in EXTRA_INTENT of the started intent.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/goodreads_library_export.csv")
        // The provider hands the file over as a pipe does, reporting no bytes available ahead of reading.
        val pipe = object : FilterInputStream(ByteArrayInputStream(csv.toByteArray())) { override fun available() = 0 }
        // The content resolver shadow serves the pipe-like stream for that URI.
        shadowOf(popup.contentResolver).registerInputStream(file, pipe)
        // Reusing the started intent ties the result to the request the screen made.
        shadowOf(popup).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
        return controller
    }

    /** pickCsv, then "start import" pressed once the file is copied. */
    fun importCsv(csv: String): ImportBooksPopup {
        val popup = pickCsv(csv).get()
        val start = popup.findViewById<View>(R.id.text_start_import)
        // Start becomes enabled once the copy is done; the test fails if it never does.
        assertTrue(settle(5) { start.isEnabled })
        start.performClick()
        return popup
    }

    @Test
    fun aGoodreadsCsvImportShowsTheStartedDialog() {
        // Two rows under Goodreads headers, which the dialog below reports as 2 of 2 added.
        val popup = importCsv("Title,Author,Exclusive Shelf,Number of Pages\nThe Salt Orchard,Mara Ellison,read,320\nPaper Moths,Sana Qureshi,to-read,210\n")
        assertTrue(settle(10) { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(dialogTexts().containsAll(listOf("Import finished", "2 of 2 books added to your lists")))
        // The dialog's action button closes the import screen.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.action).performClick()
        assertTrue(popup.isFinishing)
    }

    @Test
    fun aFailedCsvImportShowsTheErrorDialog() {
        // Columns named Name and Shelf in place of the Goodreads headers end in the generic error
        // dialog.
        importCsv("Name,Shelf\nThe Salt Orchard,read\n")
        assertTrue(settle(10) { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(dialogTexts().containsAll(listOf(app.getString(R.string.error_generic_title), app.getString(R.string.error_generic))))
    }

    @Test
    fun turningTheScreenWhileThePickedFileIsCopiedKeepsTheScreenOpen() {
        // The screen is recreated while the picked file may still be copying.
        val screen = pickCsv("Title,Author,Exclusive Shelf\nThe Salt Orchard,Mara Ellison,read\n").recreate()
        settle(2)
        assertFalse(screen.get().isFinishing)
    }

    /**
     * The notification ImportService posts under its own id, or null if none was posted.
     */
    fun notice(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ImportService.NOTIFICATION_ID)

    /** The next start of ImportService (the Facebook SDK starts a service of its own). */
    fun importServiceStart(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == ImportService::class.java.name }

    @Test
    fun theGoodreadsLinkImportsTheLibraryThroughOauth() {
        Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("qualanor://goodreads/import"))).setup()
        val start = importServiceStart()!!
        // Robolectric only records startService calls, so the service is built by hand from the
        // recorded intent and started as start id 1.
        val service = Robolectric.buildService(ImportService::class.java, start).create().startCommand(0, 1)
        // The service opens the authorization page asynchronously.
        assertTrue(settle(10) { shadowOf(app).peekNextStartedActivity() != null })
        val auth = shadowOf(app).nextStartedActivity
        assertEquals(GoodReadsAuthPopup::class.java.name, auth.component!!.className)
        // Turned on the way, as a rotation re-creates the screen.
        val popup = Robolectric.buildActivity(GoodReadsAuthPopup::class.java, auth).setup().recreate().get()

        // The reader allows access on the Goodreads page, which sends the WebView to the app's callback.
        val allow = URL(auth.getStringExtra(GoodReadsAuthPopup.EXTRA_URL)).openConnection() as HttpURLConnection
        allow.requestMethod = "POST"
        // Redirects are not followed, so the callback URL can be read from Location.
        allow.instanceFollowRedirects = false
        val callback = allow.getHeaderField("Location")
        val web = popup.findViewById<WebView>(R.id.webview)
        // The WebView client claims the callback URL (returns true) and closes the popup.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, callback))
        assertTrue(popup.isFinishing)

        // The popup's later start of ImportService is run as start id 2 on the same service
        // instance.
        service.withIntent(importServiceStart()!!).startCommand(0, 2)
        assertTrue(settle(10) { notice()?.extras?.getString(Notification.EXTRA_TITLE) == "Import finished" })
        assertEquals("3 of 3 books added to your lists", notice()!!.extras.getString(Notification.EXTRA_TEXT))
        // The service's count matches the 3 books named in the notification.
        assertEquals(3, service.get().booksToImport)
    }

    @Test
    fun theGoodreadsImportStopsWithoutATokenOrAReader() {
        // The authorization ends without a token: the service stops, nothing is imported.
        val service = Robolectric.buildService(ImportService::class.java, Intent(app, ImportService::class.java)).create().startCommand(0, 1)
        assertTrue(settle(10) { shadowOf(app).peekNextStartedActivity() != null })
        val popup = Robolectric.buildActivity(GoodReadsAuthPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val web = popup.findViewById<WebView>(R.id.webview)
        // A callback URL with no token in it.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, app.getString(R.string.qualanor_api_url) + "authentication/goodreads/callback?authorize=1")
        service.withIntent(importServiceStart()!!).startCommand(0, 2)
        // The service stops itself when started without a token.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // The notification still shows the text from the start of the OAuth flow.
        assertEquals(app.getString(R.string.goodreads_service_oauth_start), notice()!!.extras.getString(Notification.EXTRA_TEXT))

        // No signed-in reader: only the "no user" notification.
        app.prefs.edit().remove(app.getString(R.string.pref_user_id)).commit()
        // With the user id pref removed, the service is started again as the first step.
        Robolectric.buildService(ImportService::class.java, Intent(app, ImportService::class.java)).create().startCommand(0, 1)
        assertEquals(app.getString(R.string.goodreads_service_error_no_user), notice()!!.extras.getString(Notification.EXTRA_TEXT))
        // No authorization page opens without a reader.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** An import's result pushed through FCM while a screen is open; returns the dialog it shows. */
    fun importPush(status: Int): android.app.Dialog {
        val push = Bundle()
        // RemoteMessage reads the gcm.notification keys as the message's notification title and
        // body.
        push.putString("gcm.notification.title", "Goodreads import")
        push.putString("gcm.notification.body", "Your library is in")
        // The data payload: statusCode decides failure or success, imported and total are the
        // counts the dialog shows.
        for ((key, value) in listOf("type" to "import", "statusCode" to "$status", "imported" to "3", "total" to "5")) push.putString(key, value)
        // onMessageReceived is called directly on a created service, as FCM delivery would call
        // it.
        Robolectric.buildService(QualaNorFCM::class.java).create().get().onMessageReceived(RemoteMessage(push))
        // The dialog appears over the activity that is already open.
        assertTrue(settle(3) { ShadowDialog.getLatestDialog()?.isShowing == true })
        // Dismissed so that a second push in the same test shows a fresh dialog.
        return ShadowDialog.getLatestDialog().also { it.dismiss() }
    }

    @Test
    fun anImportPushShowsItsCountsAndWhetherItFailed() {
        // Search is opened first so a screen is present to show the dialog.
        Robolectric.buildActivity(Search::class.java).setup()
        // A status of 500 counts as a failed import.
        val failed = importPush(500)
        assertEquals("3", failed.findViewById<TextView>(R.id.progress_imported).text.toString())
        assertEquals("5", failed.findViewById<TextView>(R.id.progress_imp_total).text.toString())
        // The failure state's "nothing to see" image is fixed at 250 px high.
        assertEquals(250, failed.findViewById<View>(R.id.image).layoutParams.height)
        // A 200 push shows the success state, whose image has another height.
        assertNotEquals(250, importPush(200).findViewById<View>(R.id.image).layoutParams.height)
    }
}

/*
 * Exercises the app's sign-in flows under Robolectric against a local stub server, building the
 * real activities (Login, the register, login and link popups, DeepLink, Listing, Update) and
 * passing their intents and activity results from one to the next by hand. Helpers make a session
 * ahead of time, tap links through touch events, collect snackbar texts from the view tree and
 * build the result Google's sign-in screen would return. Process-wide state (QualaNor.hasInternet,
 * Main.created and Google's cached account) is reset before each test, and the Google cache is
 * cleared again after it. Asynchronous auth and network work is awaited through settle with
 * bounded waits, and its result is asserted where the wait matters.
 */
package com.qualanor.android.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.InputType
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zzp
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.Main
import com.qualanor.android.QualaNorFCM
import com.qualanor.android.R
import com.qualanor.android.Update
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.ApiUser
import com.qualanor.android.onboarding.Onboarding
import com.qualanor.android.services.OnReady
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/**
 * J1 start and restore the session, J2 Facebook and J3 Google (from their results on), J4 register, J5 log in, J6 reset
 * a password, J7 link an existing account, J43 log out, J50 push notifications, J54 app update; and
 * the token rules of QualaNor.api.
 */
class SignInTest : AppTest() {

    /**
     * Statics outlive a single test in the same process, so an offline flag, Main.created or a
     * cached Google account left by one test would otherwise shape how the next test's first
     * activity starts.
     */
    @Before
    fun resetStatics() {
        QualaNor.hasInternet = true
        Main.created = false
        // Calls the @After method directly, so a Google account cached before this test, even by a
        // test that failed early, never reaches this one's activities.
        googleSignOut()
    }

    /** Google's sign-in library keeps the last account in a process-wide cache. */
    @After
    fun googleSignOut() = zzp.zzd(RuntimeEnvironment.getApplication()).clear()

    /** Signs in through the Firebase Auth stand-in, as a session left by an earlier run. */
    fun firebaseSession(email: String, password: String) {
        // The sign-in call returns a Task at once. The assertion waits up to ten seconds for it
        // and also requires success, so a bad credential fails here and not in a later, less clear
        // step.
        val task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        assertTrue(settle(10) { task.isComplete } && task.isSuccessful)
    }

    /** The class name of the next Activity that activity started, once it has started one. */
    fun awaitStarted(activity: Activity, seconds: Long = 15): String? {
        // The peek leaves the intent queued, so callers can still take it with
        // nextStartedActivity. The wait's own result is ignored: on timeout the second peek
        // returns null and the caller's assertEquals reports it.
        settle(seconds) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).peekNextStartedActivity()?.component?.className
    }

    @Test
    fun startWithFirebaseSessionLandsOnListing() {
        firebaseSession("ada@readerapp.example", "secret1")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        // Login moves on by starting Listing and finishing itself, and by then it has stored the
        // server's id for this account (1) on the app.
        assertEquals(Listing::class.java.name, awaitStarted(login))
        assertTrue(login.isFinishing)
        assertEquals(1, login.app.BSUserId)
    }

    @Test
    fun startWithOnboardingNotDoneLandsOnOnboarding() {
        // Only the account differs from the test above, so the onboarding route comes from what
        // the server reports for this user.
        firebaseSession("dev@readerapp.example", "secret4")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        assertEquals(Onboarding::class.java.name, awaitStarted(login))
    }

    @Test
    fun startWithServerDownShowsNoInternetErrorAndRetries() {
        firebaseSession("ada@readerapp.example", "secret1")
        // The session is made while the server is still up, so only the calls Login makes at
        // start-up meet a dead server.
        StubServer.stop()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()

        // Offline start shows the error view with the no-internet text, and the register button
        // stays hidden because a session exists.
        assertTrue(settle(15) { login.error.visibility == View.VISIBLE })
        assertEquals(login.getString(R.string.error_no_internet), login.error.textView.text.toString())
        assertEquals(View.GONE, login.firebaseBtn.visibility)

        // The server comes back on the same PORT before the error's action is tapped, so the retry
        // reaches it and Login finishes the normal start.
        StubServer.start(PORT)
        login.error.actionView.performClick()
        assertEquals(Listing::class.java.name, awaitStarted(login))
    }

    /** Login without a session, once its buttons show. */
    fun signInScreen(): Login {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // With no session, the register button turning visible marks the point where Login has
        // decided there is nothing to restore.
        assertTrue(settle(5) { login.firebaseBtn.visibility == View.VISIBLE })
        return login
    }

    /** Taps the first link in a text view where the user would, through its movement method. */
    fun tapLink(view: TextView) {
        // The cast fails if the text is not Spanned, and indexing fails if it holds no URLSpan;
        // only the first span is tapped.
        val text = view.text as Spanned
        val span = text.getSpans(0, text.length, URLSpan::class.java)[0]
        // The tap aims at the span's middle character, e.g. a span over 10..20 gives offset 15.
        val offset = (text.getSpanStart(span) + text.getSpanEnd(span)) / 2
        val line = view.layout.getLineForOffset(offset)
        // Layout coordinates are moved into view coordinates by adding the padding and subtracting
        // the scroll, for both x and y.
        val x = view.layout.getPrimaryHorizontal(offset) + view.totalPaddingLeft - view.scrollX
        // y is the vertical middle of the line that holds the offset, so the touch lands inside
        // the link's glyphs and not on a line edge.
        val y = (view.layout.getLineTop(line) + view.layout.getLineBottom(line)) / 2f + view.totalPaddingTop - view.scrollY
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart form a tap, which the view's movement
        // method turns into a click on the span under it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** The texts of the snackbars on the activity's screen now. */
    fun snacks(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // Only TextViews carrying the snackbar_text id count, so other texts on screen are
            // never mistaken for snacks.
            if (v.id == R.id.snackbar_text && v is TextView) texts.add(v.text.toString())
            // Groups are walked depth first, so texts come in view-tree order; a screen with no
            // snackbar attached gives an empty list.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    @Test
    fun startWithAnotherUserStoredSignsOutToTheButtons() {
        firebaseSession("ada@readerapp.example", "secret1")
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // commit writes synchronously, so the stored email differs from the Firebase session's
        // before Login reads it.
        prefs.edit().putString(RuntimeEnvironment.getApplication().getString(R.string.pref_user_email), "ben@readerapp.example").commit()

        // Login finds the stored user differs from the session, signs the session out and shows
        // the buttons; signInScreen's wait covers that.
        signInScreen()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun socialSignInCancelLeavesTheButtonsAndFailureShowsTheErrorDialog() {
        val login = signInScreen()
        login.fbBtn.performClick()
        val facebook = shadowOf(login).nextStartedActivityForResult
        // A cancelled result from the first social button brings no dialog and leaves that button
        // in place.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null)
        settle(1)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(View.VISIBLE, login.fbBtn.visibility)

        // The same request answered with RESULT_OK but no data counts as a failure and shows the
        // error dialog.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK, null)
        assertTrue(settle(2) { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().dismiss()

        // googleBtn is a group, so the click is delivered to its first child.
        login.googleBtn.getChildAt(0).performClick()
        val google = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null)
        // Unlike the first button, a cancelled Google result does show an error dialog, making two
        // dialogs in all.
        assertTrue(settle(2) { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertEquals(View.VISIBLE, login.googleBtn.visibility)
    }

    /** Login's register button as the reader taps it: Login's request, and the register popup it opens. */
    fun openRegister(login: Login): Pair<ShadowActivity.IntentForResult, FirebaseRegisterPopup> {
        // Robolectric records a for-result start in both its result queue and its plain queue.
        login.firebaseBtn.performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        // Draining the plain queue keeps a later awaitStarted from reporting the popup instead of
        // the screen Login moves on to.
        shadowOf(login).nextStartedActivity
        // The popup is built with Login's own request intent, as Android would deliver it.
        return request to Robolectric.buildActivity(FirebaseRegisterPopup::class.java, request.intent).setup().get()
    }

    /**
     * The cast fails if the container holds anything other than the register form.
     */
    fun registerForm(popup: FirebaseRegisterPopup) = popup.supportFragmentManager.findFragmentById(R.id.container) as FirebaseRegisterFragment

    /** Eve's details sent from the register popup, and refused with the failure snack. */
    fun registerRefused(): Pair<FirebaseRegisterPopup, FirebaseRegisterFragment> {
        // Built without Login's intent, so the popup has no caller and its result goes nowhere;
        // only the snack and the form are checked.
        val popup = Robolectric.buildActivity(FirebaseRegisterPopup::class.java).setup().get()
        val form = registerForm(popup)
        fill(form, "eve@readerapp.example", "secret5")
        // A short pause before filling in and submitting lets work begun in the popup's set-up run
        // first.
        settle(2)
        form.submit.performClick()
        assertTrue(settle(10) { snacks(popup).contains(popup.getString(R.string.login_error_firebase)) })
        // The progress indicator is hidden again after the refusal, which is what lets
        // registerSignedWithAnotherSecret... submit the same form a second time.
        assertEquals(View.GONE, form.progress.visibility)
        return popup to form
    }

    fun fill(form: FirebaseRegisterFragment, email: String, password: String, confirm: String = password) {
        // confirm defaults to password, so callers pass it only to test a mismatch.
        form.email.value = email
        form.password.value = password
        form.passwordConfirm.value = confirm
    }

    @Test
    fun registerWithEmailGoesOnToOnboarding() {
        val login = signInScreen()
        val (request, popup) = openRegister(login)
        // Login tells the register result apart from the others by this request code.
        assertEquals(Login.REQ_REGISTER_FIREBASE, request.requestCode)
        val form = registerForm(popup)

        fill(form, "eve@readerapp.example", "secret5")
        form.submit.performClick()
        // A successful registration ends the popup on its own with RESULT_OK.
        assertTrue(settle(15) { popup.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)

        // Robolectric does not deliver results between activities, so the popup's result is handed
        // to Login by hand with the original request.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, null)
        // A newly created account has not done onboarding, so Login routes to Onboarding, and
        // Firebase is now signed in with that email.
        assertEquals(Onboarding::class.java.name, awaitStarted(login))
        assertEquals("eve@readerapp.example", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun registerInputChecksShowTheirMessagesAndSendNothing() {
        val popup = Robolectric.buildActivity(FirebaseRegisterPopup::class.java).setup().get()
        val form = registerForm(popup)
        // Each row breaks one rule, in order: empty email, email with no domain, password too
        // short and a confirm that does not match.
        val checks = listOf(
            listOf("", "secret5", "secret5", R.string.login_error_email_empty),
            listOf("eve@", "secret5", "secret5", R.string.login_error_email_invalid),
            listOf("eve@readerapp.example", "short", "short", R.string.login_error_password_short),
            listOf("eve@readerapp.example", "secret5", "secret6", R.string.login_error_password_match))
        // The rows mix strings and ints, so the list is List<Any> and each destructured item needs
        // a cast.
        for ((email, password, confirm, message) in checks) {
            // Waiting for the previous snack to go keeps one round's message from matching the
            // next round's assertion; its result is not asserted.
            settle(5) { snacks(popup).isEmpty() }
            fill(form, email as String, password as String, confirm as String)
            form.submit.performClick()
            assertTrue(settle(5) { snacks(popup).contains(popup.getString(message as Int)) })
        }
        // The popup never finished and progress never stayed up, so no round went on to register.
        assertFalse(popup.isFinishing)
        assertEquals(View.GONE, form.progress.visibility)
    }

    @Test
    fun registerSignedWithAnotherSecretIsRefusedAndCanBeSentAgain() {
        // Remote config hands the app a signing secret the server does not share, so the server
        // refuses the signed register request.
        StubServer.setRemoteConfig("auth_secret_key", "not-the-server-secret")
        val (popup, form) = registerRefused()
        assertFalse(popup.isFinishing)

        StubServer.setRemoteConfig("auth_secret_key", StubServer.AUTH_SECRET)
        // After the secret is put back, refreshConf makes the app fetch config again; the empty
        // callback and the two-second pause give the new key time to arrive.
        popup.app.refreshConf {}
        settle(2)
        // The same form and fields are submitted again, and this time the popup finishes.
        form.submit.performClick()
        assertTrue(settle(15) { popup.isFinishing })
    }

    @Test
    fun registerAnsweredWithAnErrorPageShowsTheFailureSnack() {
        // A proxy before the server answers the account creation itself with an HTML page.
        StubServer.stop()
        // Port 0 lets the stub take any free port, which frees PORT for the proxy, where the app
        // still sends its requests.
        StubServer.start(0)
        val proxy = HttpServer.create(InetSocketAddress("localhost", PORT), 0)
        proxy.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // Only request bodies containing accessToken get the HTML page with code 400; every
            // other request is passed through.
            val (code, reply) = if (String(body).contains("accessToken")) 400 to "<html><body>Bad Request</body></html>".toByteArray()
            else (URL(StubServer.base() + ex.requestURI.toString().substring(1)).openConnection() as HttpURLConnection).run {
                requestMethod = ex.requestMethod
                // Only the first value of each request header is copied onto the forwarded
                // request.
                ex.requestHeaders.forEach { (k, v) -> setRequestProperty(k, v[0]) }
                if (body.isNotEmpty()) { doOutput = true; outputStream.use { it.write(body) } }
                // For error codes HttpURLConnection puts the body in errorStream, so that is read
                // when present and inputStream otherwise, and the stub's code and body go back
                // unchanged.
                responseCode to (errorStream ?: inputStream).use { it.readBytes() }
            }
            // In the JDK HttpServer, a length of -1 means no body, which an empty reply needs;
            // otherwise the exact length is sent.
            ex.sendResponseHeaders(code, if (reply.isEmpty()) -1 else reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        proxy.start()
        try {
            // The refusal is checked just as for a bad secret: the failure snack shows and
            // progress is hidden.
            registerRefused()
        } finally {
            proxy.stop(0)
            StubServer.stop() // the next test's set-up starts it on its port
        }
    }

    @Test
    fun logInWithEmailThroughTheLinkGoesOnToListing() {
        val login = signInScreen()
        // The login entry on Login's screen is a link in text, not a button, so it is tapped
        // through its span.
        tapLink(login.firebaseLogin)
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(Login.REQ_LOGIN_FIREBASE, request.requestCode)
        // The link's intent resolves to DeepLink, so the request Login starts passes through
        // DeepLink before reaching a popup.
        assertEquals(DeepLink::class.java.name, login.packageManager.resolveActivity(request.intent, 0)?.activityInfo?.name)
        // Drained from the plain queue for the same reason as in openRegister.
        shadowOf(login).nextStartedActivity

        // DeepLink gets a copy of the request intent, so Login's recorded request stays as it was
        // for the result handed back later.
        val deepLink = Robolectric.buildActivity(DeepLink::class.java, Intent(request.intent)).create().get()
        val opened = shadowOf(deepLink).nextStartedActivity
        assertEquals(FirebaseLoginPopup::class.java.name, opened.component?.className)
        // DeepLink finishes at once; the popup's result reaches Login only if DeepLink hands on
        // Login's request, as Android does for FLAG_ACTIVITY_FORWARD_RESULT.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        assertTrue(deepLink.isFinishing)

        val popup = Robolectric.buildActivity(FirebaseLoginPopup::class.java, opened).setup().get()
        // The popup's fragment fields are set directly, with no typing, before submit.
        popup.fragmentInst.email.value = "ben@readerapp.example"
        popup.fragmentInst.password.value = "secret2"
        popup.fragmentInst.submit.performClick()
        assertTrue(settle(15) { popup.isFinishing })

        // The result code is taken from the popup and delivered with Login's request, standing for
        // the forwarded result.
        shadowOf(login).receiveResult(request.intent, shadowOf(popup).resultCode, null)
        assertEquals(Listing::class.java.name, awaitStarted(login))
        // This account's server id is 2, stored once Login moves on to Listing.
        assertEquals(2, login.app.BSUserId)
    }

    @Test
    fun logInThroughTheRegisterScreensLinkStillReachesLogin() {
        val login = signInScreen()
        val (request, register) = openRegister(login)
        // Setting the calling activity makes the register popup see Login as the one that started
        // it for a result, which forwarding that result needs.
        shadowOf(register).setCallingActivity(login.componentName)
        val form = registerForm(register)

        // Tapping the register form's login link finishes the register popup and starts the link
        // with forwarding, so it stays out of the result chain.
        tapLink(form.login)
        assertTrue(register.isFinishing)
        val viaLink = shadowOf(register).nextStartedActivity
        assertTrue(viaLink.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
        val deepLink = Robolectric.buildActivity(DeepLink::class.java, viaLink).create().get()
        val opened = shadowOf(deepLink).nextStartedActivity
        // DeepLink passes the forwarding on as well, so the login popup's result still has Login
        // as its target.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)

        val popup = Robolectric.buildActivity(FirebaseLoginPopup::class.java, opened).setup().get()
        popup.fragmentInst.email.value = "ben@readerapp.example"
        popup.fragmentInst.password.value = "secret2"
        popup.fragmentInst.submit.performClick()
        assertTrue(settle(15) { popup.isFinishing })
        // Both screens handed on Login's request, so the popup's result goes to Login.
        shadowOf(login).receiveResult(request.intent, shadowOf(popup).resultCode, null)
        assertEquals(Listing::class.java.name, awaitStarted(login))
    }

    @Test
    fun logInChecksInputAndShowsWrongPassword() {
        val popup = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        val form = popup.fragmentInst
        // The email field is checked for the email-address input type, so the keyboard offers the
        // email layout.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, form.email.input.inputType)
        val checks = listOf(
            Triple("", "secret2", popup.getString(R.string.login_error_email_empty)),
            Triple("ben@", "secret2", popup.getString(R.string.login_error_email_invalid)),
            Triple("ben@readerapp.example", "", popup.getString(R.string.login_error_password_empty)),
            Triple("ben@readerapp.example", "wrong1", "INVALID_PASSWORD"))
        for ((email, password, message) in checks) {
            settle(5) { snacks(popup).isEmpty() }
            form.email.value = email
            form.password.value = password
            form.submit.performClick()
            assertTrue(settle(10) { snacks(popup).contains(message) })
        }
        assertFalse(popup.isFinishing)
        // No round, the wrong password included, left a Firebase session behind.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun resetPasswordSendsTheLinkAndShowsTheAddress() {
        val popup = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        popup.fragmentInst.forgot.performClick()
        // The reset dialog is part of the fragment and only turns visible once forgot is tapped.
        val dialog = popup.fragmentInst.forgotDialog
        assertEquals(View.VISIBLE, dialog.visibility)

        dialog.email.value = "ben@readerapp.example"
        dialog.submit.performClick()
        // On success the dialog changes its title and shows the address the link went to.
        assertTrue(settle(10) { dialog.successEmail.visibility == View.VISIBLE })
        assertEquals(popup.getString(R.string.login_forgot_check), dialog.title.text.toString())
        assertEquals("ben@readerapp.example", dialog.successEmail.text.toString())
        // The stub server recorded exactly one reset request, for that address.
        assertEquals(listOf("ben@readerapp.example"), StubServer.passwordResets())
    }

    @Test
    fun resetPasswordErrors() {
        val popup = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        // The dialog is used without tapping forgot first; its checks and errors work while it is
        // hidden.
        val dialog = popup.fragmentInst.forgotDialog
        val checks = listOf(
            "" to R.string.login_error_email_empty,
            "nobody" to R.string.login_error_email_invalid,
            "nobody@readerapp.example" to R.string.login_error_firebase)
        for ((email, message) in checks) {
            dialog.email.value = email
            dialog.submit.performClick()
            assertTrue(settle(10) { dialog.error.visibility == View.VISIBLE && dialog.error.text == popup.getString(message) })
        }
        // No round reached the success view, and the server recorded no reset.
        assertEquals(View.GONE, dialog.successEmail.visibility)
        assertTrue(StubServer.passwordResets().isEmpty())
    }

    @Test
    fun logOutReturnsToSignInWithTheStoredUserCleared() {
        firebaseSession("ada@readerapp.example", "secret1")
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        awaitStarted(login)
        // The Listing intent Login started is taken from the queue and given an extra that opens
        // on settings, where the logout button lives.
        val toListing = shadowOf(login).nextStartedActivity.putExtra(Listing.EXTRA_INITIAL_SELECT, R.id.settings)
        val listing = Robolectric.buildActivity(Listing::class.java, toListing).setup().get()
        // The button is waited for because the settings view may be added after Listing's set-up
        // returns.
        assertTrue(settle(10) { listing.findViewById<View>(R.id.logout) != null })

        listing.findViewById<View>(R.id.logout).performClick()
        assertEquals(Login::class.java.name, shadowOf(listing).nextStartedActivity.component?.className)
        assertTrue(listing.isFinishing)
        val prefs = PreferenceManager.getDefaultSharedPreferences(listing)
        // Logout removes both the stored email and the API token, so the next start has no user to
        // restore and no token to reuse.
        for (key in listOf(R.string.pref_user_email, R.string.api_token_key)) {
            assertFalse(prefs.contains(listing.getString(key)))
        }
        // The app's server user id goes back to 0 and Firebase is signed out, so signInScreen then
        // shows the buttons again.
        assertEquals(0, listing.app.BSUserId)
        assertNull(FirebaseAuth.getInstance().currentUser)
        signInScreen()
    }

    /** What Google's sign-in activity leaves on success: the account it stores, and its result. */
    fun googleSignIn(email: String, name: String): Intent {
        // The account is parsed from JSON by the library's own factory; the email gives the id and
        // identifier prefixes, so each email maps to its own account.
        val account = GoogleSignInAccount.zaa(JSONObject().put("id", "g-$email").put("email", email)
            .put("displayName", name).put("obfuscatedIdentifier", "o-$email").put("expirationTime", "4102444800")
            .put("grantedScopes", JSONArray().put("email").put("profile")).toString())
        // Saving to the shared cache makes later reads of the last signed-in account see this one;
        // the @After cleanup clears it.
        zzp.zzd(RuntimeEnvironment.getApplication()).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account)
        // The result carries the account and a success status under the extra keys the sign-in
        // library reads.
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    @Test
    fun googleSignInResultGoesOnToListing() {
        val login = signInScreen()
        login.googleBtn.getChildAt(0).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        // The request code belongs to the object behind login.google, so the result must come back
        // with it.
        assertEquals(login.google.REQ, request.requestCode)
        shadowOf(login).nextStartedActivity

        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, googleSignIn("chloe@readerapp.example", "Chloe Martin"))
        assertEquals(Listing::class.java.name, awaitStarted(login))
        // Google accounts are matched to server users by email; this one's server id is 3.
        assertEquals(3, login.app.BSUserId)
    }

    @Test
    fun registeringAnExistingEmailLinksItToTheGoogleAccount() {
        val login = signInScreen()
        val (register, popup) = openRegister(login)
        val form = registerForm(popup)
        fill(form, "chloe@readerapp.example", "secret3")
        form.submit.performClick()
        // The email already belongs to a Google account, so the register popup finishes without
        // creating a new account.
        assertTrue(settle(15) { popup.isFinishing })
        val linkIntent = shadowOf(popup).nextStartedActivity
        assertEquals(FirebaseLinkAccountPopup::class.java.name, linkIntent.component?.className)
        // The link popup is started with forwarding, so its result goes to Login in place of the
        // register popup's.
        assertTrue(linkIntent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)

        val link = Robolectric.buildActivity(FirebaseLinkAccountPopup::class.java, linkIntent).setup().get()
        link.fragmentInstance.googleButton.getChildAt(0).performClick()
        val request = shadowOf(link).nextStartedActivityForResult
        shadowOf(link).nextStartedActivity
        shadowOf(link).receiveResult(request.intent, Activity.RESULT_OK, googleSignIn("chloe@readerapp.example", "Chloe Martin"))
        assertTrue(settle(15) { link.isFinishing })
        // The link popup's result is delivered with the register request, as the forwarding would
        // deliver it.
        shadowOf(login).receiveResult(register.intent, shadowOf(link).resultCode, null)
        assertEquals(Listing::class.java.name, awaitStarted(login))

        // The password typed at registration now signs the same account in.
        FirebaseAuth.getInstance().signOut()
        // Signing in by email and password after signing out shows that the registration password
        // was added to the Google account.
        firebaseSession("chloe@readerapp.example", "secret3")
    }

    /** Whether the server took the request made through a client from QualaNor.api as the user's own. */
    fun apiAuth(context: Context): Boolean? {
        // Set from the Retrofit callbacks; auth stays null on failure or when the response has no
        // body.
        var auth: Boolean? = null
        var done = false
        // QualaNor.api hands a client to OnReady once any token work is done; the request goes out
        // from there.
        QualaNor().api(context, OnReady { api ->
            api.user("ada@readerapp.example").enqueue(object : Callback<ApiUser> {
                override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                    auth = resp.body()?.auth
                    done = true
                }

                override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                    done = true
                }
            })
        })
        // Both callbacks set done, so the wait ends whether the call succeeds or fails.
        assertTrue(settle(15) { done })
        return auth
    }

    @Test
    fun apiKeepsATokenForAnHourThenRefreshesItAndGivesUpAfterItsRetries() {
        firebaseSession("ada@readerapp.example", "secret1")
        // Login's normal start stores a token and its timestamp in preferences; that first token
        // is kept for comparison.
        awaitStarted(Robolectric.buildActivity(Login::class.java).setup().get())
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val tokenKey = app.getString(R.string.api_token_key)
        val tsKey = app.getString(R.string.api_token_ts)
        val first = prefs.getString(tokenKey, null)

        // The timestamp puts the token's age at TOKEN_LIFE minus one minute, so it is still valid
        // and the call reuses it unchanged.
        prefs.edit().putLong(tsKey, System.currentTimeMillis() - QualaNor.TOKEN_LIFE + 60_000).commit()
        assertEquals(true, apiAuth(app))
        assertEquals(first, prefs.getString(tokenKey, null))

        // At an age of exactly TOKEN_LIFE the token counts as expired, and a new one is fetched
        // and stored before the call.
        prefs.edit().putLong(tsKey, System.currentTimeMillis() - QualaNor.TOKEN_LIFE).commit()
        assertEquals(true, apiAuth(app))
        assertNotEquals(first, prefs.getString(tokenKey, null))

        // With no session left to refresh from, the call still goes out, without a token.
        FirebaseAuth.getInstance().signOut()
        // A timestamp of 0 makes any token expired, and with no session the request is sent
        // without a token, so the server reports auth false.
        prefs.edit().putLong(tsKey, 0).commit()
        assertEquals(false, apiAuth(app))
    }

    /**
     * The tests use new_version 1 as the version already installed and 2 as a newer one; force
     * decides whether the update can be put off.
     */
    fun serveUpdate(newVersion: Int, force: Boolean) = StubServer.setRemoteConfig("force_update",
        """{"new_version":$newVersion,"alert_url":"https://www.readerapp.example/app","alert_title":"A new QualaNor","alert_message":"Update to read on.","force":$force}""")

    @Test
    fun forcedUpdateOpensUpdateWithNoWayPast() {
        serveUpdate(2, true)
        // The update check runs on a plain popup with no signed-in user, so it does not depend on
        // Login.
        val screen = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        assertEquals(Update::class.java.name, awaitStarted(screen))

        val update = Robolectric.buildActivity(Update::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("A new QualaNor", update.findViewById<TextView>(R.id.title).text.toString())
        // A forced update hides not_now and ignores Back, so Update stays the open screen.
        assertEquals(View.GONE, update.findViewById<View>(R.id.not_now).visibility)
        update.onBackPressed()
        assertFalse(update.isFinishing)
    }

    @Test
    fun optionalUpdateCanBePutOffAndTheInstalledVersionAsksNothing() {
        serveUpdate(1, false)
        val same = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        // A new_version equal to the installed one starts nothing within the wait.
        settle(3)
        assertNull(shadowOf(same).peekNextStartedActivity())

        // Main.created is cleared again so the second screen starts as the first one in the
        // process did.
        Main.created = false
        serveUpdate(2, false)
        val screen = Robolectric.buildActivity(FirebaseLoginPopup::class.java).setup().get()
        assertEquals(Update::class.java.name, awaitStarted(screen))
        val update = Robolectric.buildActivity(Update::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val notNow = update.findViewById<View>(R.id.not_now)
        assertEquals(View.VISIBLE, notNow.visibility)
        // With force false, not_now shows and tapping it just finishes Update.
        notNow.performClick()
        assertTrue(update.isFinishing)
    }

    @Test
    fun pushIsShownOnTheOpenScreenAndSeeOpensItsLink() {
        val login = signInScreen()
        val push = Bundle()
        push.putString("gcm.notification.title", "Your club is talking")
        push.putString("gcm.notification.body", "3 new messages")
        push.putString("section", "home")
        push.putString("type", "discussion")
        push.putString("id", "1")
        // The service is built and fed the message directly, as FCM would deliver it while the app
        // is open.
        Robolectric.buildService(QualaNorFCM::class.java).create().get().onMessageReceived(RemoteMessage(push))

        // The message shows as a dialog over the open screen, with the notification body as its
        // message.
        assertTrue(settle(3) { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("3 new messages", dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        // The positive button starts an intent that wraps the VIEW intent in EXTRA_INTENT; the
        // link comes from section, type and id.
        val view = shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("qualanor://section/home?type=discussion&id=1", view?.dataString)

        // A book's push: its book key beside other data.
        val book = Bundle()
        book.putString("gcm.notification.body", "A book for you")
        book.putString("type", "book")
        book.putString("book_details", "2")
        Robolectric.buildService(QualaNorFCM::class.java).create().get().onMessageReceived(RemoteMessage(book))
        // The wait requires a dialog other than the first, so the old one cannot satisfy it.
        assertTrue(settle(3) { ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(1)
        // A book push builds its link from book_details alone, without section, type or id.
        assertEquals("qualanor://book/2", shadowOf(login).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.dataString)
    }

    @Test
    fun trayTapOpensItsLinkOverListingOnceSignedIn() {
        firebaseSession("ben@readerapp.example", "secret2")
        // Tapping a tray notification starts Login with the message's data as extras, alongside
        // FCM's own keys such as from.
        val tap = Intent(RuntimeEnvironment.getApplication(), Login::class.java)
            .putExtra("section", "community").putExtra("type", "post").putExtra("id", "2").putExtra("from", "1234")
        val login = Robolectric.buildActivity(Login::class.java, tap).setup().get()

        awaitStarted(login)
        // The link's screen goes over Listing, so Back leads to Listing.
        val link = shadowOf(login).nextStartedActivity
        // The link holds section, type and id but leaves out from.
        assertEquals("qualanor://section/community?type=post&id=2", link.dataString)
        assertEquals(Listing::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
        assertTrue(login.isFinishing)

        // A book's push: its one data key among FCM's own.
        val book = Intent(RuntimeEnvironment.getApplication(), Login::class.java).putExtra("book_details", "1")
            .putExtra("from", "1234").putExtra("google.message_id", "0:1").putExtra("collapse_key", "com.qualanor.android")
        val again = Robolectric.buildActivity(Login::class.java, book).setup().get()
        awaitStarted(again)
        assertEquals("qualanor://book/1", shadowOf(again).nextStartedActivity.dataString)
    }
}

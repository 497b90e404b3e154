/*
 * Login screen activity that finds out which account the user is signed in with and routes them
 * onward. onCreate wires the Facebook, Google and Firebase buttons, then main() waits for the
 * Facebook token to load before initialUi() looks for an existing session. Every sign-in route
 * ends in onSocialLogin(), which checks the email against the stored one, saves it and calls
 * User.create. That callback either restarts the flow through logout() and main(), or continues
 * into loggedInWithToken(), which opens a deep link, Listing or Onboarding. Activity results come
 * back through onActivityResult(), which routes them by request code.
 */
package com.qualanor.android.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.TaskStackBuilder
import com.qualanor.android.Analytics
import com.qualanor.android.QualaNorFCM
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.Typefaces
import com.qualanor.android.common.ErrorView
import com.qualanor.android.listing.Listing
import com.qualanor.android.models.User
import com.qualanor.android.onboarding.Onboarding
import com.qualanor.android.services.QualaNor
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.SignInButton
import com.google.firebase.auth.FirebaseAuth

class Login : Main(), View.OnClickListener {

    companion object {
        const val TAG = "LoginLog"
        const val EXTRA_BUTTON = "extra_button"
        const val EXTRA_BUTTON_VALUE_GOOGLE = 10

        /**
         * Request codes for the Firebase screens. onActivityResult sends both back into main(),
         * where initialUi() picks up firebase.currentUser.
         */
        const val REQ_LOGIN_FIREBASE = 1234
        const val REQ_REGISTER_FIREBASE = 1235
    }

    val facebook = Facebook()

    lateinit var progress: View
    lateinit var logo: View
    lateinit var error: ErrorView
    lateinit var fbBtn: LoginButton
    lateinit var googleBtn: SignInButton
    lateinit var firebaseBtn: TextView
    lateinit var firebaseLogin: TextView
    lateinit var terms: TextView

    lateinit var fbCallbackManager: CallbackManager
    lateinit var google: Google
    lateinit var firebase: FirebaseAuth

    /**
     * Set when onSocialLogin starts and cleared on each of its exit paths, so a second email that
     * arrives while User.create is still pending is ignored instead of starting a parallel login.
     */
    var onSocialLoginRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)

        progress = findViewById(R.id.progress)
        logo = findViewById(R.id.logo)
        error = findViewById(R.id.error)

        fbBtn = findViewById(R.id.fb)
        fbButton()

        googleBtn = findViewById(R.id.google)
        google = Google(this)
        googleButton()

        firebase = FirebaseAuth.getInstance()
        firebaseBtn = findViewById(R.id.firebase)
        firebaseBtn.setTypeface(Typefaces.get(this, "OpenSans-Regular.ttf"))
        firebaseBtn.setOnClickListener(this)

        // One movement method instance is shared by both linked text views.
        val method = LoginLinkMovementMethod(this)

        firebaseLogin = findViewById(R.id.firebase_login)
        firebaseLogin.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"))
        firebaseLogin.movementMethod = method

        terms = findViewById(R.id.notice)
        terms.setTypeface(Typefaces.get(this, "OpenSans-Light.ttf"))
        terms.movementMethod = method

        Analytics(this).contentView("View: Login Screen", "view", "view")

        main()
    }

    /**
     * Entry point of the session check, also re-run after a logout, an email mismatch, a Firebase
     * result or the no-internet retry. It hides any earlier error and keeps the spinner up until
     * the Facebook token has loaded.
     */
    fun main() {
        loading(true)
        Log.d("AppLog", "LOADING LOGIN")

        error.hide()
        logo.visibility = View.VISIBLE

        facebook.withTokenLoaded(object : Runnable {
            override fun run() {
                loading(false)

                initialUi()
            }
        })
    }

    /**
     * Besides showing or hiding the buttons, this moves the logo, so every caller that toggles the
     * buttons also changes the layout.
     */
    fun buttonsVisibility(visibility: Int) {
        fbBtn.visibility = visibility
        googleBtn.visibility = visibility
        firebaseBtn.visibility = visibility
        firebaseLogin.visibility = visibility
        terms.visibility = visibility

        // Logo is centered while buttons are hidden, otherwise placed above them
        val params = logo.layoutParams as RelativeLayout.LayoutParams
        if (visibility != View.VISIBLE) {
            params.removeRule(RelativeLayout.ABOVE)
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        } else {
            params.removeRule(RelativeLayout.CENTER_IN_PARENT)
            params.addRule(RelativeLayout.ABOVE, R.id.button_container)
        }
    }

    /**
     * Checks sessions in a fixed order: Facebook, then Google, then Firebase, and the first one
     * found wins. The Facebook branch is asynchronous and keeps the spinner on until
     * facebookLoginCallback runs. A Google or Firebase session with no email logs out without the
     * error dialog.
     */
    fun initialUi() {
        when {
            facebook.loggedIn() -> {
                loading(true)

                val accessToken = AccessToken.getCurrentAccessToken()
                facebook.email(accessToken, facebookLoginCallback)
            }
            google.loggedIn() -> {
                val account = GoogleSignIn.getLastSignedInAccount(this)
                val email = account?.email
                if (email != null) {
                    onSocialLogin(email)
                } else {
                    logout(false)
                }
            }
            firebase.currentUser != null -> {
                val email = firebase.currentUser?.email
                if (email != null) {
                    onSocialLogin(email)
                } else {
                    logout(false)
                }
            }
            else -> {
                logout()
                buttonsVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Runs once the account is known. With no connection it hides everything and shows a retry
     * that re-runs main(). Otherwise it uses exceptions for control flow: missing extras or an
     * unparsable link fall through to the catch, which opens the normal next screen.
     */
    fun loggedInWithToken() {
        Log.d(TAG, "loggedInWithToken")

        if (!QualaNor.hasInternet) {
            loading(false)
            logo.visibility = View.GONE
            buttonsVisibility(View.GONE)

            error
                    .icon(R.drawable.no_internet)
                    .text(R.string.error_no_internet)
                    .action(getString(R.string.login_error_no_internet), View.OnClickListener { main() })
                    .show()
        } else {
            try {
                //open listing and after listing launch deeplink
                val extras = intent.extras ?: throw Exception("Null extras")
                val deepLink = QualaNorFCM.linkFromBundle(extras) ?: throw Exception("Null link parsed from received bundle")

                // Puts Listing under the deep link, so pressing back from the linked screen lands
                // on Listing instead of leaving the app.
                TaskStackBuilder.create(this)
                        .addNextIntent(Intent(this, Listing::class.java))
                        .addNextIntent(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
                        .startActivities()

                // Finishes so the login screen does not stay on the back stack.
                finish()

            } catch (e: Exception) {
                // Chooses between Listing and Onboarding once the user values have loaded. If no
                // user was loaded it shows a snackbar, but the activity still finishes.
                loadUserValues(object : Runnable {
                    override fun run() {
                        if (app.BSUser != null) {
                            if (app.BSUser!!.onboarding_completed) {
                                startActivity(Intent(this@Login, Listing::class.java))
                            } else {
                                val intent = Intent(this@Login, Onboarding::class.java)
                                intent.putExtra("extra_user_genre", user_genres)
                                intent.putExtra("extra_user_badge", user_badges)
                                startActivity(intent)
                            }
                        } else {
                            showSnack(progress, R.string.onboarding_user_update_error)
                        }

                        finish()
                    }
                })
            }
        }
    }

    /**
     * Returns null when no token has been saved under the key.
     */
    fun storedToken(): String? {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.api_token_key), null)
    }

    /**
     * Example: the stored email is a@x and the new one is b@x. The method logs out and restarts
     * main() without saving b@x. If nothing is stored, or the emails match, the email is saved and
     * the account is created or checked on the server.
     */
    fun onSocialLogin(email: String) {
        if (onSocialLoginRunning) {
            return
        }

        onSocialLoginRunning = true

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        val PREF_USER_EMAIL = getString(R.string.pref_user_email)

        val prevEmail = sp.getString(PREF_USER_EMAIL, null)

        Log.d(TAG, "onSocialLogin($email) ---- prevEmail: $prevEmail")

        if (prevEmail != null && prevEmail != email) {
            logout()

            main()
            onSocialLoginRunning = false

            return
        }

        // apply() writes asynchronously, but this instance's later reads see the new value at
        // once.
        sp.edit().putString(PREF_USER_EMAIL, email).apply()

        loading(true)
        // true means logout and restart, unless the server could not be reached: then the
        // token-based login shows its no-internet error. false continues into it.
        User.create(email, this) { value: Boolean ->
            if (value && QualaNor.hasInternet) {
                logout()
                main()
            } else {
                loggedInWithToken()
            }
            onSocialLoginRunning = false
        }
    }

    /**
     * Shows the spinner and hides the buttons, or the reverse, so the two are never visible
     * together.
     */
    fun loading(on: Boolean) {
        if (on) {
            progress.visibility = View.VISIBLE
            buttonsVisibility(View.GONE)
        } else {
            progress.visibility = View.GONE
            buttonsVisibility(View.VISIBLE)
        }
    }

    /**
     * Asks Facebook for the email and public_profile read permissions. On success the token is
     * resolved to an email, cancelling leaves the screen as it is, and an error logs out and shows
     * the dialog.
     */
    fun fbButton() {
        fbCallbackManager = CallbackManager.Factory.create()
        fbBtn.setReadPermissions("email", "public_profile")
        fbBtn.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                facebook.email(loginResult.accessToken, facebookLoginCallback)
            }

            override fun onCancel() {}

            override fun onError(err: FacebookException) {
                Log.d(TAG, "fb:onError -> $err")
                logout(true)
            }
        })
    }

    fun googleButton() {
        googleBtn.setSize(SignInButton.SIZE_WIDE)
        googleBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                google.onClick()
            }
        })
    }

    /**
     * After logging out it optionally shows the dialog, then restores the buttons. runOnUiThread
     * lets this work when it is called from a sign-in callback.
     */
    fun logout(error: Boolean) {
        logout()

        if (error) {
            errorMsg()
        }

        runOnUiThread(object : Runnable {
            override fun run() {
                loading(false)
            }
        })
    }

    /**
     * Builds the generic login-failure dialog and shows it right away.
     */
    fun errorMsg(): AlertDialog {
        return AlertDialog.Builder(this)
                .setTitle(R.string.login_error_title)
                .setMessage(R.string.login_error_message)
                .setPositiveButton(R.string.login_error_btn)
                { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * The Facebook callback manager gets the first look at every result, and if it consumes one
     * nothing else runs. A Google result with no email counts as a failed login and shows the
     * dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (fbCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return
        } else if (requestCode == REQ_REGISTER_FIREBASE) {
            //go to next screen
            main()
        } else if (requestCode == REQ_LOGIN_FIREBASE) {
            main()
        } else if (requestCode == google.REQ) {
            val email = google.onActivityResult(data)
            if (email != null) {
                onSocialLogin(email)
            } else {
                logout(true)
            }
        }
    }

    /**
     * Shared by the Facebook button and the saved-session path in initialUi(). As a property
     * initializer it is set while the object is constructed, before onCreate can use it.
     */
    val facebookLoginCallback = object : SingleValueCallback<String?> {
        override fun onValue(email: String?) {
            if (email != null) {
                onSocialLogin(email)
            } else {
                logout(true)
            }
        }
    }

    /**
     * Only the Firebase button is registered with this listener; the Google button has its own.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.firebase) {
            startActivityForResult(Intent(this, FirebaseRegisterPopup::class.java), REQ_REGISTER_FIREBASE)
        }
    }
}

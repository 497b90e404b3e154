/*
 * Lets a user who has an email-and-password account sign in with Facebook or Google, then links
 * the password credential to the current Firebase user. The email and password arrive as fragment
 * arguments. After a social sign-in, the provider's email must equal the argued email before
 * link() runs; otherwise the hosting activity is closed. link() goes through User.create, attaches
 * the credential, and finishes the activity.
 */
package com.qualanor.android.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.models.User
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.SignInButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider

class FirebaseLinkFragment : Fragment() {
    val TAG = "FirebaseLinkFragment"
    lateinit var message: TextView
    lateinit var facebookButton: LoginButton
    lateinit var facebook: Facebook
    /**
     * Built once from the argued email and password in onActivityCreated, and attached to the
     * Firebase user by link().
     */
    lateinit var mailPassCredential: AuthCredential
    lateinit var fbCallback: com.facebook.CallbackManager
    lateinit var googleButton: SignInButton
    lateinit var google: Google
    lateinit var progress: View

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = li.inflate(R.layout.firebase_link, container, false)
        message = v.findViewById(R.id.message)
        facebookButton = v.findViewById(R.id.facebook_button)
        googleButton = v.findViewById(R.id.google_button)
        progress = v.findViewById(R.id.progress)
        return v
    }

    var userEmail = ""
    var userPassword = ""
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Missing arguments or keys leave both values empty, and the credential is still built
        // from them.
        val args = arguments
        if (args != null) {
            userEmail = args.getString(ARG_EMAIL) ?: ""
            userPassword = args.getString(ARG_PASS) ?: ""
        }
        mailPassCredential = EmailAuthProvider.getCredential(userEmail, userPassword)

        message.typeface = Typefaces.get(activity!!, "OpenSans-Light.ttf")

        // Facebook
        facebook = Facebook()
        // Facebook login results reach this manager only through the fragment's onActivityResult.
        fbCallback = com.facebook.CallbackManager.Factory.create()
        // The email permission lets the Graph lookup in onSuccess return an address.
        facebookButton.setReadPermissions("email", "public_profile")
        facebookButton.registerCallback(
            fbCallback,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    facebook.email(result.accessToken, object : SingleValueCallback<String?> {
                        override fun onValue(email: String?) {
                            // A null email from a failed lookup never equals userEmail, so it
                            // closes the activity.
                            if (userEmail == email) {
                                link()
                            } else {
                                activity?.finish()
                            }
                        }
                    })
                }

                // Cancel and error do nothing, so the screen stays open.
                override fun onCancel() {}
                override fun onError(err: FacebookException) {}
            })

        // Google
        google = Google(activity!!)
        googleButton.setSize(SignInButton.SIZE_WIDE)
        googleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                google.onClick()
            }
        })
    }

    /**
     * Shows progress, then runs User.create for userEmail. If its callback reports a token
     * mismatch, the activity finishes. Otherwise the password credential is linked to the current
     * Firebase user, and the activity finishes whether linking succeeds or fails.
     */
    fun link() {
        Log.d(TAG, "Linking account...")
        // Returns only when the fragment has no activity; a host that is not Main fails the cast.
        val main = activity as Main? ?: return
        progress.visibility = View.VISIBLE

        User.create(userEmail, main, { tokenMismatch: Boolean ->
            if (tokenMismatch) {
                Log.w(TAG, "Can't link account")
                main.finish();
                return@create
            }

            val user = main.app.auth.currentUser
            Log.d(TAG, "user: $user")
            if (user != null) {
                // The completion listener is scoped to main, so it is removed if that activity
                // stops first.
                user.linkWithCredential(mailPassCredential)
                    ?.addOnCompleteListener(
                        main,
                        object : OnCompleteListener<AuthResult> {
                            override fun onComplete(task: Task<AuthResult>) {
                                if (task.isSuccessful) {
                                    Log.d(TAG, "linkWithCredential:success")
                                } else {
                                    Log.w(TAG, "linkWithCredential:failure", task.exception)
                                }
                                main.finish()
                            }
                        })
            }
        })
    }

    /**
     * Facebook's manager is offered the result first, and when it consumes it nothing else runs.
     * Otherwise only the Google request code is handled, reading the last signed-in account rather
     * than the result intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (fbCallback.onActivityResult(requestCode, resultCode, data))
            return
        if (requestCode != google.REQ) return

        val act = activity ?: return
        val account = GoogleSignIn.getLastSignedInAccount(act)
        if (account == null) {
            Log.d(TAG, "Google login failed")
            return
        }
        // A matching Google email links the account; any other email closes the activity without
        // linking.
        if (userEmail == account.email)
            link()
        else
            act.finish()
    }

    companion object {
        const val ARG_EMAIL = "arg_email"
        const val ARG_PASS = "arg_pass"
    }
}

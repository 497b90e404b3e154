/*
 * Email and password sign-in screen that also offers Facebook and Google sign-in. Views are bound
 * in onCreateView and wired to listeners in onActivityCreated, so that order must hold. submit
 * checks the fields locally, then starts a Firebase email sign-in, disabling the button until the
 * result arrives. A successful sign-in by any route finishes the host activity. onActivityResult
 * passes results first to the Facebook callback manager, and then to the Google helper only if
 * Facebook did not consume them.
 */
package com.qualanor.android.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.hideKbd
import com.qualanor.android.recordToMixPanel
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

class FirebaseLoginFragment: Fragment() {

    lateinit var email: LoginInputView
    lateinit var password: LoginInputView
    lateinit var register: TextView
    lateinit var forgot: TextView
    lateinit var submit: TextView
    lateinit var facebookButton: LoginButton
    lateinit var googleButton: View
    lateinit var progress: View
    lateinit var fbCallback: CallbackManager
    lateinit var forgotDialog: ForgotPasswordDialog
    lateinit var google: Google

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = li.inflate(R.layout.firebase_login, container, false)
        email = v.findViewById(R.id.email)
        password = v.findViewById(R.id.password)
        submit = v.findViewById(R.id.submit)
        register = v.findViewById(R.id.register)
        progress = v.findViewById(R.id.progress)
        forgot = v.findViewById(R.id.forgot)
        forgotDialog = v.findViewById(R.id.forgot_dialog)
        facebookButton = v.findViewById(R.id.facebook_button)
        googleButton = v.findViewById(R.id.google_button)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The callback finishes the host activity. When it is invoked is decided by
        // LoginLinkMovementMethod.
        val lmm = LoginLinkMovementMethod(activity!!)
        lmm.callback = {
            activity?.finish()
        }

        register.movementMethod = lmm
        val light = Typefaces.get(activity!!, "OpenSans-Light.ttf")
        register.typeface = light

        val reg = Typefaces.get(activity!!, "OpenSans-Regular.ttf")
        submit.typeface = reg

        submit.setOnClickListener {
            submit()
        }

        forgot.typeface = light
        forgot.setOnClickListener {
            forgotDialog.show()
        }

        // onActivityResult reads fbCallback without a guard, so it must be created here before any
        // activity result is delivered.
        fbCallback = CallbackManager.Factory.create()

        facebookButton.setReadPermissions("email", "public_profile")

        // Only success closes the screen. Cancel and error leave it open and show no message.
        facebookButton.registerCallback(fbCallback, object: FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                activity?.finish()
            }

            override fun onCancel() {

            }

            override fun onError(err: FacebookException) {

            }
        })

        google = Google(activity!!)
        googleButton.setOnClickListener {
            google.onClick()
        }
    }

    /**
     * Requires the host activity to be Main, or the cast throws. The checks stop at the first
     * failure, in this order: empty email, email not matching Patterns.EMAIL_ADDRESS, empty
     * password. Each failure shows a red snack anchored to the field at fault.
     */
    fun submit() {
        val main = activity as Main
        hideKbd(submit)
        if (email.value.isEmpty()) {
            main.showSnack(email, R.string.login_error_email_empty, R.color.red, R.color.light_red)
        } else if (!email.value.matches(Patterns.EMAIL_ADDRESS.toRegex())) {
            main.showSnack(email, R.string.login_error_email_invalid, R.color.red, R.color.light_red)
        } else if (password.value.isEmpty()) {
            main.showSnack(password, R.string.login_error_password_empty, R.color.red, R.color.light_red)
        } else {
            progress.visibility = View.VISIBLE
            // Detaching the listener stops a second sign-in request while one is pending. It is
            // reattached only in the failure branch, because success finishes the activity.
            submit.setOnClickListener(null)
            val auth = FirebaseAuth.getInstance()
            auth.signInWithEmailAndPassword(email.value, password.value)
                .addOnCompleteListener(main, object: OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        progress.visibility = View.GONE
                        if (task.isSuccessful) {
                            recordToMixPanel("Login Email", "Email login ${email.value}", "button", "open", "login", "discover", main, 0)
                            val act = activity
                            act?.setResult(Activity.RESULT_OK)
                            act?.finish()
                        } else {
                            val msg = task.exception?.message
                            // result holds what showSnack returns for the exception text. If the
                            // exception has no message, or showSnack returns null, the generic
                            // Firebase error string is shown instead.
                            val result =
                                if (msg != null) {
                                    task.exception?.printStackTrace()
                                    main.showSnack(submit, msg, R.color.red, R.color.light_red)
                                } else {
                                    null
                                }
                            if (result == null) {
                                main.showSnack(submit, R.string.login_error_firebase, R.color.red, R.color.light_red)
                            }
                            // Restores the submit handler that was removed before the request, so
                            // the user can retry.
                            submit.setOnClickListener {
                                submit()
                            }
                        }
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Facebook's manager returns true when it consumed the result. Only otherwise is the
        // request code compared with google.REQ, and a non-null Google result finishes the
        // activity.
        if (!fbCallback.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == google.REQ) {
                if (google.onActivityResult(data) != null)
                    activity?.finish()
            }
        }
    }
}

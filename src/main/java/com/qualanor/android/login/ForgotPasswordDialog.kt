/*
 * A full-screen password-reset panel built from an inflated layout: main() binds every child view
 * once at construction, and submit() validates the entered address before asking Firebase Auth to
 * send a reset email. The request completes off the UI thread, so its result is posted back
 * through the progress view before any view changes. A successful send switches the panel into its
 * confirmation state via success(), while the "re-send email" link in the fallback text calls
 * reset() to restore the entry form; show() and hide() only toggle visibility.
 */
package com.qualanor.android.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.recordToMixPanel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth

class ForgotPasswordDialog @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    init {
        main()
    }

    /**
     * Must run before any other method, because it assigns every lateinit field; calling it from
     * init means the fields are set once construction ends.
     */
    fun main() {
        LayoutInflater.from(context).inflate(R.layout.login_forgot_form, this)

        // Consume clicks so they don't reach the views behind the dialog
        findViewById<View>(R.id.root).setOnClickListener { }
        progress = findViewById(R.id.forgot_dialog_progress)
        // An empty listener on the progress overlay keeps taps from reaching the form underneath
        // while a request is pending.
        progress.setOnClickListener {}
        title = findViewById(R.id.title)
        title.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        text = findViewById(R.id.text)
        text.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        error = findViewById(R.id.error)
        error.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        email = findViewById(R.id.email)
        successEmail = findViewById(R.id.success_email)
        successEmail.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        submit = findViewById(R.id.submit)
        submit.typeface = Typefaces.get(context, "OpenSans-Light.ttf")
        submit.setOnClickListener { submit() }
        fallback = findViewById(R.id.fallback)
        fallback.typeface = Typefaces.get(context, "OpenSans-Regular.ttf")
        fallbackLinkify()
        close = findViewById(R.id.close)
        close.typeface = Typefaces.get(context, "OpenSans-Bold.ttf")
        close.setOnClickListener { hide() }
    }

    /**
     * Clickable ranges are found by searching the string resource for fixed phrases, so each span
     * covers exactly the text of that phrase.
     */
    fun fallbackLinkify() {
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        fallback.movementMethod = LinkMovementMethod.getInstance()
        val spannable = SpannableStringBuilder(context.getString(R.string.login_forgot_fallback))
        spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Returns the panel to its entry state so another reset email can be
                        // requested.
                        reset()
                    }
                },
                spannable.indexOf("re-send email"),
                spannable.indexOf("re-send email") + "re-send email".length,
                0
        )
        spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Opens a chooser for a mailto intent built from the contact address, so
                        // the user picks the mail app.
                        widget.context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@mail.example", null)), null))
                    }
                },
                spannable.indexOf("info@mail.example"),
                spannable.indexOf("info@mail.example") + "info@mail.example".length,
                0
        )
        fallback.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    fun show() {
        this.visibility = View.VISIBLE
    }

    fun hide() {
        this.visibility = View.GONE
    }

    fun errorMsg(textRes: Int) {
        error.setText(textRes)
        error.visibility = View.VISIBLE
    }

    /**
     * The previous error is cleared first; checks run in order (empty, then pattern mismatch) and
     * only an address passing both starts the request, e.g. "a@b" fails Patterns.EMAIL_ADDRESS,
     * which needs a dotted domain, and shows login_error_email_invalid.
     */
    fun submit() {
        error.visibility = View.GONE
        if (email.value.isEmpty()) {
            errorMsg(R.string.login_error_email_empty)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email.value).matches()) {
            errorMsg(R.string.login_error_email_invalid)
        } else {
            // The overlay stays visible until the posted completion block hides it, on both
            // success and failure.
            progress.visibility = View.VISIBLE
            val auth = FirebaseAuth.getInstance()
            auth.sendPasswordResetEmail(email.value)
                    .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, OnCompleteListener<Void> {
                        // Completion arrives on a pool thread; switch back to the UI thread
                        progress.post {
                            progress.visibility = View.GONE
                            if (it.isSuccessful) {
                                // email.value is read again at completion time rather than
                                // captured when submit was tapped.
                                recordToMixPanel("Forget Password", "Forget password for " + email.value,"button", "open", "login", "discover", context, 0)
                                success()
                            } else {
                                errorMsg(R.string.login_error_firebase)
                            }
                        }
                    })
        }
    }

    /**
     * Hides the input and submit button, shows the address the mail went to and reveals the
     * fallback links; the error view keeps the state submit() gave it.
     */
    fun success() {
        title.setText(R.string.login_forgot_check)
        text.setText(R.string.login_forgot_sent)
        submit.visibility = View.GONE
        email.visibility = View.GONE
        successEmail.text = email.value
        successEmail.visibility = View.VISIBLE
        fallback.visibility = View.VISIBLE
    }

    /**
     * Undoes success(): restores the entry title and text, empties the input and hides the
     * confirmation views; the error view is left untouched.
     */
    fun reset() {
        title.setText(R.string.login_forgot)
        text.setText(R.string.login_forgot_link_send)
        submit.visibility =  View.VISIBLE
        email.value = ""
        email.visibility =  View.VISIBLE
        successEmail.text = ""
        successEmail.visibility =  View.GONE
        fallback.visibility =  View.GONE
    }

    lateinit var progress: View
    lateinit var title: TextView
    lateinit var text: TextView
    lateinit var error: TextView
    lateinit var email: LoginInputView
    lateinit var successEmail: TextView
    lateinit var submit: TextView
    lateinit var fallback: TextView
    lateinit var close: TextView
}

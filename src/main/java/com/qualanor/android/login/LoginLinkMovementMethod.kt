/*
 * Intercepts taps on URL spans in a TextView. On finger-up it maps the touch point to a character
 * offset, and if a URLSpan covers that offset, it opens the link through the held activity and
 * then passes the parsed Uri to the optional callback. The activity is held weakly, so once it has
 * been collected a tap on a link is consumed without opening anything.
 */
package com.qualanor.android.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

import java.lang.ref.WeakReference

/**
 * Respond to click events from text view, call consumers callback
 */
class LoginLinkMovementMethod(act: Activity) : LinkMovementMethod() {
    val activityRef: WeakReference<Activity> = WeakReference(act)
    var callback: ((Uri) -> Unit)? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val activity = activityRef.get()
        val action = event.action

        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event)
        }

        // These steps move the touch into layout coordinates by removing padding and adding
        // scroll. For example, x=50 with 10 left padding and scrollX 0 gives 40.
        var x = event.x
        var y = event.y

        x -= widget.totalPaddingLeft
        y -= widget.totalPaddingTop

        x += widget.scrollX
        y += widget.scrollY

        val layout = widget.layout
        val line = layout.getLineForVertical(y.toInt())
        val off = layout.getOffsetForHorizontal(line, x)

        val link = buffer.getSpans(off, off, URLSpan::class.java)

        // Only the first span at the offset is used, and true consumes the tap even when the
        // activity is gone.
        if (link.size >= 1) {
            if (activity != null) {
                val url = Uri.parse(link[0].url)
                // A popup started for a result (register, email login) hands its caller's request
                // on to the screen the link opens, so a sign-in there still reaches Login.
                if (activity.callingActivity != null) activity.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                else activity.startActivityForResult(Intent(Intent.ACTION_VIEW, url), Login.REQ_LOGIN_FIREBASE)
                // Copying callback to a local means the null check and the call use the same
                // value.
                val cb = callback
                if (cb != null) {
                    cb(url)
                }
            }

            return true
        }

        return super.onTouchEvent(widget, buffer, event)
    }

}

/*
 * Wraps a click handler so that any click within defaultInterval milliseconds (4000 by default) of
 * the last accepted click is ignored.
 */
package com.qualanor.android

import android.os.SystemClock
import android.view.View

class SafeClickListener(private var defaultInterval: Int = 4000, private val onSafeCLick: (View) -> Unit) : View.OnClickListener {
    private var lastTimeClicked: Long = 0

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        // Only accepted clicks reset the timer, so rapid taps cannot stretch the quiet period.
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSafeCLick(v)
    }
}

/*
 * On the keyboard's send action, asks the fragment to update the username with a runnable that
 * presses back, then hides the keyboard.
 */
package com.qualanor.android.listing

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.qualanor.android.hideKbd

class UpdateUsernameEditorActionListener(
        val fragment: ProfileSettingsFragment) :
        TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false for other actions leaves them to the view.
        return when (actionId) {
            EditorInfo.IME_ACTION_SEND -> {
                fragment.updateUsername(UpdateUsernameBackRunnable(this))
                hideKbd(view)
                true
            }
            else -> false
        }
    }
}

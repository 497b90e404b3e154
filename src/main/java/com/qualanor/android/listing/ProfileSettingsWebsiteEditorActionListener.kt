/*
 * Saves the website field when the keyboard's send action is pressed. Focus loss on the same field
 * is handled by a separate listener, and the two share one oldValue holder.
 */
package com.qualanor.android.listing

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

class ProfileSettingsWebsiteEditorActionListener(val oldValue: Ref.ObjectRef<String>, val fragment: ProfileSettingsFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the send action is consumed. Every other action returns false, so the default
        // editor handling still runs.
        if(actionId == EditorInfo.IME_ACTION_SEND) {
            val value = fragment.website_edit.text.toString().trim()
            fragment.updateProfile(null, "website", value, oldValue.element)
            // The saved text becomes the new baseline, so the next update is compared with what
            // was just sent.
            oldValue.element = fragment.website_edit.text.toString().trim()

            hideKbd(view!!)

            return true
        }

        return false
    }
}

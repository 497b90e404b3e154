/*
 * Handles the send action of the Twitter field: the trimmed text and the previous value go to the
 * fragment's profile update, then the text is stored and the keyboard hidden.
 */
package com.qualanor.android.listing

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

class TwitterEditorActionListener (
        val oldValue: Ref.ObjectRef<String>,
        val fragment: ProfileSettingsFragment
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_SEND -> {
                // The old value must be read before the next line replaces it with this text.
                fragment.updateProfile(null, "twitter", fragment.twitter_edit.text.toString().trim(), oldValue.element)
                oldValue.element = fragment.twitter_edit.text.toString().trim()
                hideKbd(view)
                true
            }
            else -> false
        }
    }
}

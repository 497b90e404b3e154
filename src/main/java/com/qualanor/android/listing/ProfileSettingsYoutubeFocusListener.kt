/*
 * Saves the YouTube field when it loses focus. The trimmed text captured on focus gain is passed
 * to updateProfile as the previous value.
 */
package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

class ProfileSettingsYoutubeFocusListener(val oldValue: Ref.ObjectRef<String>, val fragment: ProfileSettingsFragment) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if(hasFocus) {
            // This baseline lives in the shared ObjectRef, so other listeners holding the same
            // reference see it too.
            oldValue.element = fragment.youtube_edit.text.toString().trim()
        } else {
            val value = fragment.youtube_edit.text.toString().trim()
            fragment.updateProfile(null, "youtube", value, oldValue.element)
            // Re-reading the text after the update keeps the baseline in step with what the field
            // now shows.
            oldValue.element = fragment.youtube_edit.text.toString().trim()

            hideKbd(v)
        }
    }
}

/*
 * Saves the website field when it loses focus. It uses the value held when focus was gained as the
 * previous value passed to updateProfile.
 */
package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

class ProfileSettingsWebsiteFocusListener(val oldValue: Ref.ObjectRef<String>, val fragment: ProfileSettingsFragment) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if(hasFocus) {
            // Focus gain records the current text as the baseline that later edits are compared
            // against.
            oldValue.element = fragment.website_edit.text.toString().trim()
        } else {
            val value = fragment.website_edit.text.toString().trim()
            fragment.updateProfile(null, "website", value, oldValue.element)
            oldValue.element = fragment.website_edit.text.toString().trim()

            // The keyboard is hidden after focus leaves, so it is not left open over the next
            // view.
            hideKbd(v)
        }
    }
}

/*
 * Losing focus sends the trimmed Twitter text with the stored old value to the fragment's profile
 * update, stores the text and hides the keyboard; gaining focus just stores it.
 */
package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

 class TwitterFocusListener(
        val oldValue: Ref.ObjectRef<String>,
        val fragment: ProfileSettingsFragment
        ) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            fragment.updateProfile(null, "twitter", fragment.twitter_edit.text.toString().trim(), oldValue.element)
            oldValue.element = fragment.twitter_edit.text.toString().trim()
            hideKbd(v)
        } else {
            oldValue.element = fragment.twitter_edit.text.toString().trim()
        }
    }
}

package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

 class BioFocusListener(
        val oldValue: Ref.ObjectRef<String>,
        val fragment: ProfileSettingsFragment
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Focus loss saves the trimmed text. Focus gain resets oldValue to the current text, as
        // the other focus listeners do (oldValue is shared by the profile fields).
        if (!hasFocus) {
            fragment.updateProfile(null, "bio", fragment.bio_edit.text.toString().trim(), oldValue.element)
            oldValue.element = fragment.bio_edit.text.toString().trim()
            hideKbd(v)
        } else {
            oldValue.element = fragment.bio_edit.text.toString().trim()
        }
    }
}

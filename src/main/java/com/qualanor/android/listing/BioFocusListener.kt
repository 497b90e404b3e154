package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

 class BioFocusListener(
        val oldValue: Ref.ObjectRef<String>,
        val fragment: ProfileSettingsFragment
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Unlike the other focus listeners, nothing happens on focus gain, so oldValue changes
        // only after a save.
        if (!hasFocus) {
            fragment.updateProfile(null, "bio", fragment.bio_edit.text.toString().trim(), oldValue.element)
            oldValue.element = fragment.bio_edit.text.toString().trim()
            hideKbd(v)
        }
    }
}

/*
 * On the keyboard's send action, passes the trimmed YouTube text and the stored previous value to
 * the fragment's profile update, then stores the text and hides the keyboard.
 */
package com.qualanor.android.listing

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.qualanor.android.hideKbd
import kotlin.jvm.internal.Ref

 class YoutubeEditorActionListener (
        val oldValue: Ref.ObjectRef<String>,
        val fragment: ProfileSettingsFragment
        ) : TextView.OnEditorActionListener{
    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            EditorInfo.IME_ACTION_SEND -> {
                // For text "  abc " the call gets "abc", while oldValue still holds the value
                // stored before this edit.
                fragment.updateProfile(
                        null, "youtube", fragment.youtube_edit.text.toString().trim(), oldValue.element)
                oldValue.element = fragment.youtube_edit.text.toString().trim()
                hideKbd(view)
                true
            }
            else -> false
        }
    }
}

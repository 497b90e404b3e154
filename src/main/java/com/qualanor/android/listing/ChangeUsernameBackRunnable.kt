/*
 * On run, presses back on the fragment's activity, if attached.
 */
package com.qualanor.android.listing

 class ChangeUsernameBackRunnable(val listener: ChangeUsernameEditorActionListener) : Runnable {
    override fun run() {
        listener.fragment.activity?.onBackPressed()
    }

}

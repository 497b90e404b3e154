/*
 * Running it presses back on the fragment's activity, when attached.
 */
package com.qualanor.android.listing

 class UpdateUsernameBackRunnable(val listener: UpdateUsernameEditorActionListener) : Runnable {
    override fun run() {
        listener.fragment.activity?.onBackPressed()
    }

}

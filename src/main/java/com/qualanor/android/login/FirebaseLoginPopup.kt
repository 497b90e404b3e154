/*
 * Popup that shows the login fragment under the login title.
 */
package com.qualanor.android.login

import android.content.Intent
import com.qualanor.android.R
import com.qualanor.android.common.SingleFragmentPopup

class FirebaseLoginPopup: SingleFragmentPopup() {
    /**
     * A single kept instance lets every activity result be forwarded to the same fragment after
     * the popup's own handling.
     */
    val fragmentInst = FirebaseLoginFragment()

    override fun title() = getString(R.string.login_firebase_login_title)
    override fun fragment() = fragmentInst

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fragmentInst.onActivityResult(requestCode, resultCode, data)
    }
}

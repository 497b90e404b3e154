/*
 * Popup that shows the registration fragment under the register title. Each call to fragment()
 * builds a new instance.
 */
package com.qualanor.android.login

import com.qualanor.android.R
import com.qualanor.android.common.SingleFragmentPopup

class FirebaseRegisterPopup: SingleFragmentPopup() {
    override fun title() = getString(R.string.login_firebase_register_title)
    override fun fragment() = FirebaseRegisterFragment()
}

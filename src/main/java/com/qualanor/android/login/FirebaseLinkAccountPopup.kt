/*
 * Hosts a FirebaseLinkFragment as a titled popup. It hands the fragment the email and password
 * from the launching intent as arguments, and forwards activity results to it.
 */
package com.qualanor.android.login

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.qualanor.android.R
import com.qualanor.android.common.SingleFragmentPopup

class FirebaseLinkAccountPopup : SingleFragmentPopup() {
    companion object {
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_PASS = "extra_pass"
    }

    override fun title(): String = getString(R.string.login_firebase_link)

    /**
     * Set only in fragment(), so fragment() must have run before onActivityResult reads it, or the
     * read throws.
     */
    lateinit var fragmentInstance: FirebaseLinkFragment
    override fun fragment(): Fragment {
        val loginFragment = FirebaseLinkFragment()

        val args = Bundle()
        args.putString(FirebaseLinkFragment.ARG_EMAIL, intent.getStringExtra(EXTRA_EMAIL))
        args.putString(FirebaseLinkFragment.ARG_PASS, intent.getStringExtra(EXTRA_PASS))
        loginFragment.arguments = args

        fragmentInstance = loginFragment
        return loginFragment
    }

    /**
     * Results arrive at this activity, so they are passed on for the fragment's Facebook and
     * Google handlers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultIntent)
        fragmentInstance.onActivityResult(requestCode, resultCode, resultIntent)
    }
}

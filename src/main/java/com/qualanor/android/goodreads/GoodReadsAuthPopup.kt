/*
 * Hosts GoodReadsAuthFragment as a single-fragment popup and passes it the URL from the EXTRA_URL
 * intent extra. When the fragment reports a token through onToken, the popup stores it as the
 * grtoken result, starts ImportService with it and closes.
 */
package com.qualanor.android.goodreads

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.qualanor.android.R
import com.qualanor.android.common.SingleFragmentPopup

class GoodReadsAuthPopup : SingleFragmentPopup() {

    override fun fragment(): Fragment {
        // The URL reaches the fragment as the arg_url argument, which outlives a re-creation.
        val fragment = GoodReadsAuthFragment()
        val args = Bundle()
        args.putString("arg_url", intent.getStringExtra(EXTRA_URL))
        fragment.arguments = args
        return fragment
    }

    /**
     * A null token, from a redirect without oauth_token, is passed on unchanged. setResult must
     * come before finish for the caller to receive it.
     */
    fun onToken(token: String?) {
        Log.d("IMPORTER", "TOKEN RECEIVED")
        val intent = Intent()
        intent.putExtra("grtoken", token)
        // The result code is 3, not RESULT_OK, so a caller checking for RESULT_OK won't match it.
        setResult(3, intent)
        startService(Intent(this, ImportService::class.java).putExtra(ImportService.EXTRA_OAUTH_TOKEN, token))
        finish()
    }

    override fun title(): String {
        return getString(R.string.goodreads_auth_title)
    }

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_GRCODE = "extra_grcode"
    }
}

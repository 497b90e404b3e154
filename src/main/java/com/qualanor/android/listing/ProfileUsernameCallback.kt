/*
 * Handles the reply to a username update in the same way as a field update. Both success and
 * failure hide the progress view and then run afterUpdate, unless the activity is already
 * finishing.
 */
package com.qualanor.android.listing

import android.util.Log
import android.view.View
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileUsernameCallback(val fragment: ProfileSettingsFragment, private val act: Listing, private val afterUpdate: Runnable?) : Callback<Any> {

    override fun onResponse(call: Call<Any>, resp: Response<Any>) {
        if (act.isFinishing) {
            return
        }
        if (!resp.isSuccessful) {
            // The error is built from the status code and body, so the log shows why the server
            // refused the change.
            onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
            return
        }

        fragment.progress.visibility = View.GONE
        afterUpdate?.run()
    }

    override fun onFailure(call: Call<Any>, t: Throwable) {
        Log.e("ProfileSettingsFragment", t.toString())

        if (act.isFinishing) {
            return
        }

        fragment.progress.visibility = View.GONE
        afterUpdate?.run()
    }
}

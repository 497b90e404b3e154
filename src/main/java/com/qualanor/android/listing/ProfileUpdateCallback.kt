/*
 * Handles the reply to a profile field update: it hides the fragment's progress view and then runs
 * the optional afterUpdate action. Error replies and network failures take the same path, so
 * afterUpdate runs whether or not the update succeeded.
 */
package com.qualanor.android.listing

import android.util.Log
import android.view.View
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileUpdateCallback(val fragment: ProfileSettingsFragment, private val act: Listing, private val afterUpdate: Runnable?) : Callback<Any> {

    override fun onResponse(call: Call<Any>, resp: Response<Any>) {
        if (act.isFinishing) {
            return
        }
        if (!resp.isSuccessful) {
            // A non-2xx reply is sent through onFailure, where it is logged with its status code
            // and body.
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
        // Running afterUpdate here too means callers cannot use it to tell success from failure.
        afterUpdate?.run()
    }
}

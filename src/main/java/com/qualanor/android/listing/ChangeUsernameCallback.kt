package com.qualanor.android.listing

import android.view.View
import com.qualanor.android.R
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.postAnalytics
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

 class ChangeUsernameCallback (
        val fragment: ProfileSettingsFragment,
        val act: Listing,
        val afterUpdate: Runnable?,
        val newUsername: String
) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        fragment.username_error_label.text = t.message.toString()
        fragment.username_error_label.visibility = View.VISIBLE
        // The error label is shown before this check, so the text appears even while the activity
        // is finishing.
        if (act.isFinishing) return

        fragment.progress.visibility = View.GONE
        // afterUpdate also runs on failure, so any follow-up step, such as going back, happens
        // either way.
        afterUpdate?.run()
    }

    override fun onResponse(call: Call<Any>, resp: Response<Any>) {
        // Once the activity is finishing nothing runs, not even the analytics post.
        if (act.isFinishing) return
        var msg = "Updated"
        if (!resp.isSuccessful) {
            // The error body is parsed as JSON. Its "message" (the generic error for a body that is
            // not JSON or has none, such as a gateway's page) is shown through onFailure and then
            // becomes the analytics result instead of "Updated".
            val errJson = resp.errorBody()!!.string()
            val parsed = try { JSONObject(errJson) } catch (e: JSONException) { JSONObject() }
            msg = parsed.optString("message", act.getString(R.string.error_generic))
            onFailure(call, Exception(msg))
        }
        else {
            fragment.progress.visibility = View.GONE
            afterUpdate?.run()
        }

        postAnalytics(
                AnalyticsPost(
                        name = "Profile Settings Activity",
                        text = newUsername,
                        type = "typing",
                        location = "username",
                        outcome = msg,
                        action = "update",
                        userId = act.app.BSUserId
                ), act)
    }
}

/*
 * Uploads a picked image file as the user's new profile picture once the API is ready, then
 * handles the response. On success it deletes the local file, stores the returned photo URL in the
 * picture preference, hides the progress view and goes back. Error responses go through the same
 * failure path as network errors. That path logs, shows a snackbar and deletes the file, so the
 * file is deleted whatever the result.
 */
package com.qualanor.android.listing

import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileSettingsPicReady (private val fragment: ProfileSettingsFragment, private val act: Main, private val file: File) : OnReady<QualaNor.Methods> {

    override fun ready(api: QualaNor.Methods) {
        val callback = object : Callback<Any> {

            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                // If the activity is finishing, its views must not be touched, so the late
                // response is dropped.
                if (act.isFinishing) {
                    return
                }
                if (!resp.isSuccessful) {
                    // Non-2xx responses are turned into an exception and handled as failures, so
                    // there is only one error path.
                    onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    return
                }

                file.delete()
                // Caches the new photo the server answers with as the picture preference.
                PreferenceManager.getDefaultSharedPreferences(act).edit()
                    .putString(act.getString(R.string.pref_user_pic), (resp.body() as? Map<*, *>)?.get("photo") as? String ?: fragment.user.photo)
                    .apply()

                fragment.progress.visibility = View.GONE
                act.onBackPressed()
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                // Logging happens before the finishing check, so errors are recorded even after
                // the screen has closed.
                Log.e("ProfileSettingsFragment", t.toString())

                if (act.isFinishing) {
                    return
                }

                act.showSnack(fragment.picArea, R.string.user_settings_error)
                fragment.progress.visibility = View.GONE
                file.delete()
            }
        }

        // The file is streamed as the part body under the form field "file", with its absolute
        // path as the filename.
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        val body = MultipartBody.Part.createFormData("file", file.absolutePath, requestFile)
        api.updatePic(act.app.BSUserId, body).enqueue(callback)
    }
}

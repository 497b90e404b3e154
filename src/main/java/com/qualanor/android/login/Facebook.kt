/*
 * Wraps the Facebook SDK for login state and Graph lookups. Callers can wait for an access token,
 * check whether a current unexpired token exists, ask for the signed-in user's email or profile
 * object, and log out. Graph calls run asynchronously and report through SingleValueCallback,
 * while withTokenLoaded reports through a Runnable.
 */
package com.qualanor.android.login

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.qualanor.android.SingleValueCallback
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager

import org.json.JSONObject

class Facebook {
    val TAG = "FacebookLog"

    /**
     * Returns at once when a valid token is present. Otherwise it waits for whichever comes first:
     * a token change or a 2000 ms delay posted on the main looper.
     */
    fun withTokenLoaded(callback: java.lang.Runnable) {
        if (loggedIn()) {
            callback.run(); return
        }

        // Runs the callback once: either when the token changes or after the timeout
        var called = false
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (!called) {
                    called = true
                    callback.run()
                }
            },
            2000
        )

        // Constructing the tracker starts it listening, and it stops itself after the first change
        // it receives.
        object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(
                oldAccessToken: AccessToken?,
                currentAccessToken: AccessToken?
            ) {
                if (!called) {
                    called = true
                    callback.run()
                }
                stopTracking()
            }
        }
    }

    fun loggedIn(): Boolean {
        val fbAuth = AccessToken.getCurrentAccessToken()
        Log.d(TAG, "$fbAuth")
        return fbAuth != null && !fbAuth.isExpired
    }

    /**
     * The callback gets null, and the SDK session is logged out, when the response object is null
     * or lacks an email. For example, a reply holding only an id makes getString throw.
     */
    fun email(token: AccessToken, callback: SingleValueCallback<String?>) {
        Log.d(TAG, "requesting email...")
        val request: GraphRequest = GraphRequest.newMeRequest(
            token
        ) { me: JSONObject?, response: GraphResponse ->
            var email: String? = null
            try {
                if (me == null) throw NullPointerException()
                email = me.getString("email")
            } catch (e: Exception) { // JSONException fbgraph NullPointer
                Log.e(TAG, "fbgraph:$e")
                LoginManager.getInstance().logOut()
            }
            callback.onValue(email)
        }
        val parameters = Bundle()
        parameters.putString("fields", "email")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Uses the current token and requests only the email field. A null response becomes an empty
     * JSONObject, so the callback never receives null.
     */
    fun profile(callback: SingleValueCallback<JSONObject?>) {
        val request: GraphRequest = GraphRequest.newMeRequest(
            AccessToken.getCurrentAccessToken()
        ) { me: JSONObject?, response: GraphResponse -> callback.onValue(me ?: JSONObject()) }
        val parameters = Bundle()
        parameters.putString("fields", "email")
        request.parameters = parameters
        request.executeAsync()
    }

    fun logout() {
        LoginManager.getInstance().logOut()
    }
}

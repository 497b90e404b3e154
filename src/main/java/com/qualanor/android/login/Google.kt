/*
 * Wraps Google Sign-In for an Activity: construction builds a client that requests the email
 * scope, onClick() launches its sign-in screen with request code REQ, and the host Activity must
 * pass the matching result intent to onActivityResult(), which returns the account email or null.
 * loggedIn() and profile() read the last signed-in account, and logout() returns the sign-out
 * task.
 */
package com.qualanor.android.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.qualanor.android.recordToMixPanel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class Google(val context: Context) {
    val REQ = 4261
    val TAG = "GoogleLog"
    lateinit var client : GoogleSignInClient

    init {
        createClient()
    }

    fun createClient() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        client = GoogleSignIn.getClient(context, gso)
    }

    fun loggedIn() = GoogleSignIn.getLastSignedInAccount(context) != null

    /**
     * Requires the context to be an Activity; the result arrives in that Activity's
     * onActivityResult with code REQ.
     */
    fun onClick() = (context as Activity).startActivityForResult(client.signInIntent, REQ)

    /**
     * Any failure, whether an ApiException or a null account, is caught and yields null.
     */
    fun onActivityResult(intent: Intent?):String?{
        val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
        var email: String? = null
        try{
            val result = task.getResult(ApiException::class.java)!!
            email = result.email
            recordToMixPanel("Sign In Google", "Email login " + email,"button", "open", "login", "discover", context, 0)
            Log.d(TAG, "I RECORDED WITH GOOGLE")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "onActivityResult: " + e.message)
            // Recreate the client so the next sign-in attempt starts fresh
            createClient()
        }
        return email
    }

    fun logout(): Task<Void> = client.signOut()

    fun profile(): GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(context)

}

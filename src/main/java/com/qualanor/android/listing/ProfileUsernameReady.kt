/*
 * Sends a username change for the current user once the API is ready, with ProfileUsernameCallback
 * handling the reply.
 */
package com.qualanor.android.listing

import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

class ProfileUsernameReady (private val act: Listing, private val payload: HashMap<String, out Any?>, private val callback: ProfileUsernameCallback) : OnReady<QualaNor.Methods> {

    override fun ready(api: QualaNor.Methods) {
        api.userUpdate(act.app.BSUserId, payload).enqueue(callback)
    }
}

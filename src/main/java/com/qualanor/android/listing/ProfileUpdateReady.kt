package com.qualanor.android.listing

import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

class ProfileUpdateReady (private val act: Listing, private val payload: HashMap<String, out Any?>, private val callback: ProfileUpdateCallback) : OnReady<QualaNor.Methods> {

    /**
     * Sends the field payload as an update for act.app.BSUserId. The result goes to callback.
     */
    override fun ready(api: QualaNor.Methods) {
        api.userUpdate(act.app.BSUserId, payload).enqueue(callback)
    }
}

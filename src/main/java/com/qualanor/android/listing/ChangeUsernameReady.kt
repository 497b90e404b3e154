/*
 * When the API is ready, enqueues a user update for the app's user id and payload, leaving the
 * reply to the given callback.
 */
package com.qualanor.android.listing

import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import java.util.HashMap

 class ChangeUsernameReady (
        val act: Listing,
        val payload: HashMap<String, out Any>,
        val callback: ChangeUsernameCallback
) : OnReady<QualaNor.Methods> {

    override fun ready(api: QualaNor.Methods) {
        api.userUpdate(
            act.app.BSUserId,
            payload
        ).enqueue(callback)
    }
}

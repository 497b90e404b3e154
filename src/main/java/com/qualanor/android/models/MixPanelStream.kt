/*
 * Holds one named tracking event as two flat groups of strings, one describing the element, action
 * and outcome, the other the session, user, device, page and time.
 */
package com.qualanor.android.models

class MixPanelStream(val name: String, val params: Params, val context: Context) {

    data class Params(
        val type: String, val elementType: String, val name: String, val text: String, val location: String, val action: String,
        val outcome: String
    )

    data class Context(
        val sessionID: String, val userID: String, val device: String, val refer: String,
        val page: String, val appVersion: String, val date: String, val timestamp: String
    )
}

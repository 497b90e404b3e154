/*
 * Turns Firebase push data into the qualanor links that DeepLink resolves, and rebroadcasts
 * notification messages inside the app. linkFromBundle serves the extras of a tapped notification
 * and linkFromMap a message's data map, and both end in linkFromMap. That method builds either a
 * section link with query parameters or a one-key link for a section, book or curated list.
 * onMessageReceived copies a notification's title, body, link and import figures into a local
 * broadcast whose action comes from a string resource. Messages with no notification part are not
 * broadcast.
 */
package com.qualanor.android

import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class QualaNorFCM : FirebaseMessagingService() {

    companion object {
        const val TAG = "DeepLink"

        /**
         * Extra keys of the local broadcast that onMessageReceived sends.
         */
        const val EXTRA_TITLE           = "notification_title"
        const val EXTRA_BODY            = "notification_body"
        const val EXTRA_PAYLOAD         = "notification_payload"
        const val EXTRA_LINK            = "notification_link"
        const val EXTRA_TYPE            = "notification_type"
        const val EXTRA_STATUSCODE      = "notification_statuscode"
        const val EXTRA_IMPORTED        = "notification_imported"
        const val EXTRA_TOTAL           = "notification_total"

        /**
         * Keys read from a push message's data; DATA_SECTION is also the host that DeepLink
         * matches for section links.
         */
        const val DATA_ID           = "id"
        const val DATA_TYPE         = "type"
        const val DATA_STATUSCODE   = "statusCode"
        const val DATA_IMPORTED     = "imported"
        const val DATA_TOTAL        = "total"
        const val DATA_SECTION      = "section"

        const val DATA_SECTION_UPCOMING     = "upcoming"

        /**
         * DATA_CURATED_LIST is also the host DeepLink matches for curated lists, while a
         * book_details key becomes a book link.
         */
        const val DATA_BOOK_DETAILS         = "book_details"
        const val DATA_CURATED_LIST         = "curated_list"

        const val REQUEST_CODE      = 1111

        fun linkFromBundle(bundle: Bundle) : String? {
            val data = HashMap<String, String>()

            // A tray tap's bundle also holds FCM's own keys ("from", "google.*", "collapse_key"):
            // only the push data that linkFromMap reads is kept.
            for (key in bundle.keySet()) {
                bundle.get(key)?.let {
                    // Non-string values are dropped, and the original key is kept because
                    // linkFromMap trims and lowercases it again.
                    if (it is String && key.trim().toLowerCase() in arrayOf(DATA_SECTION, DATA_TYPE, DATA_ID, DATA_BOOK_DETAILS, DATA_CURATED_LIST))
                        data[key] = it
                }
            }

            return linkFromMap(data)
        }

        fun linkFromMap(map: Map<String, String>) : String? {
            // A section link needs the section; without one, the book or curated list key alone
            // makes the link, whatever other keys (type, an import's counts) come with it.
            if (map.size > 1 && map.keys.any { it.trim().toLowerCase() == DATA_SECTION }) {
                var section : String = ""
                var type    : String = ""
                var id      : String = ""

                for (data in map) {
                    val key = data.key.trim().toLowerCase()
                    val value = data.value.trim().toLowerCase()

                    when (key) {
                        QualaNorFCM.DATA_SECTION -> {section = value}
                        QualaNorFCM.DATA_TYPE -> {type = value}
                        QualaNorFCM.DATA_ID -> {id = value}
                    }
                }

                return "qualanor://section/" + section + "?type=" + type + "&id=" + id

            } else if (map.size > 0) {
                // When several keys match, whichever one the map yields first wins, and a map with
                // none of the three returns null.
                val data = map.entries.firstOrNull { it.key.trim().toLowerCase() in arrayOf(DATA_SECTION, DATA_BOOK_DETAILS, DATA_CURATED_LIST) } ?: return null
                val key =   data.key.trim().toLowerCase()
                val value = data.value.trim().toLowerCase()

                return when(key) {
                    QualaNorFCM.DATA_SECTION -> "qualanor://" + QualaNorFCM.DATA_SECTION + "/" + value
                    QualaNorFCM.DATA_BOOK_DETAILS -> "qualanor://book/" + value
                    QualaNorFCM.DATA_CURATED_LIST -> "qualanor://" + QualaNorFCM.DATA_CURATED_LIST + "/" + value
                    else -> null
                }
            }

            return null
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val notification = remoteMessage.notification

        notification?.let {
            val intent =  Intent(getString(R.string.action_notification_received))

            intent.putExtra(EXTRA_TITLE, it.title)

            it.body?.let {
                intent.putExtra(EXTRA_BODY, emojiParse(it))
            }

            // The notification's own link is set first, so a link built from the data, when there
            // is one, replaces it.
            intent.putExtra(EXTRA_LINK, it.link?.toString())

            if (remoteMessage.data != null) {
                linkFromMap(remoteMessage.data)?.let {
                    intent.putExtra(EXTRA_LINK, it)
                }

                intent.putExtra(EXTRA_TYPE, remoteMessage.data[DATA_TYPE])
                // An import's result, as ints: Main reads them for the import dialog.
                remoteMessage.data[DATA_STATUSCODE]?.toIntOrNull()?.let { intent.putExtra(EXTRA_STATUSCODE, it) }
                remoteMessage.data[DATA_IMPORTED]?.toIntOrNull()?.let { intent.putExtra(EXTRA_IMPORTED, it) }
                remoteMessage.data[DATA_TOTAL]?.toIntOrNull()?.let { intent.putExtra(EXTRA_TOTAL, it) }
            }

            // The broadcast stays within the app's process and reaches only receivers registered
            // for this action.
            LocalBroadcastManager.getInstance(this@QualaNorFCM).sendBroadcast(intent)
        }
    }
}

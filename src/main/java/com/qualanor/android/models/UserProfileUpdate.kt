/*
 * Represents one profile field change; init rewrites some values by field name, and toMap returns
 * the field beside an updatedBy marker.
 */
package com.qualanor.android.models

import org.apache.commons.text.StringEscapeUtils

class UserProfileUpdate (val field: String, var fieldValue: String) {
    val updatedBy = "android"
    init {
        // Bio and name values are JSON-escaped, so quotes and backslashes become escape sequences.
        if ( field == "bio" ||  field == "name"){
            fieldValue = StringEscapeUtils.escapeJson(fieldValue)
        }
        if ( field == "instagram"){
            // A leading @ is dropped, so "@name" and "name" both become the same instagram.com
            // profile link.
            fieldValue = if (fieldValue.startsWith("@"))
                "https://instagram.com/" + fieldValue.substring(1)
            else
                "https://instagram.com/" + fieldValue.substring(0)

        }
        if ( field == "twitter"){
            // Same rule as instagram, producing a twitter.com profile link.
            fieldValue = if (fieldValue.startsWith("@"))
                "https://twitter.com/" + fieldValue.substring(1)
            else
                "https://twitter.com/" + fieldValue.substring(0)

        }
    }

    fun toMap(): HashMap<String, String> {
        return hashMapOf(
                "updatedBy" to updatedBy,
                field to fieldValue
        )
    }
}

/*
 * Collects optional user profile fields and turns them into a string map that always carries
 * updatedBy and holds only the fields that are non-null.
 */
package com.qualanor.android.models

class UserUpdate(
        val username: String?,
        val firstName: String?,
        val lastName: String?,
        val fcmToken: String?,
        val onboarding_completed: String?
) {
    val updatedBy = "android"

    /**
     * Each null field is left out rather than stored; with only firstName set, the map has two
     * entries.
     */
    fun toMap() : HashMap<String, String> {
        val map = hashMapOf(
                "updatedBy" to updatedBy
        )
        if (username != null) {
            map["username"] = username
        }
        if (firstName != null) {
            map["firstName"] = firstName
        }
        if (lastName != null) {
            map["lastName"] = lastName
        }
        if (fcmToken != null) {
            map["fcmToken"] = fcmToken
        }
        if (onboarding_completed != null) {
            map["onboarding_completed"] = onboarding_completed
        }
        return map
    }
}

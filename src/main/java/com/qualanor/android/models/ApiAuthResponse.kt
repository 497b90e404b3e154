package com.qualanor.android.models

/**
 * Auth entity
 */
data class ApiAuthResponse(
        val id: Int,
        val auth_state: String,
        val auth_access_token: String,
        val auth_token_secret: String,
        val user_id: Int,
        val auth_source: String,
        val authorization_url: String,
        val auth_user_id: String
)

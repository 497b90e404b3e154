package com.qualanor.android.models

/**
 * Auth model give to api
 */
data class ApiAuthPost(val userId: Int, val authSource: String, val authTokenType: String, val authAccessToken: String? = null, val authTokenSecret: String? = null)

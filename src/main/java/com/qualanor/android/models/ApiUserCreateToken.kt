/*
 * Immutable holder for a single access token string.
 */
package com.qualanor.android.models

data class ApiUserCreateToken(val accessToken: String)

/*
 * Groups an auth flag, a token string and a user.
 */
package com.qualanor.android.models

class ApiUser(val auth: Boolean, val token: String, val user: User)

/*
 * Captures User as a generic type token for Gson parsing.
 */
package com.qualanor.android.listing

import com.qualanor.android.models.User
import com.google.gson.reflect.TypeToken

class ProfileSettingsUserToken : TypeToken<User>()

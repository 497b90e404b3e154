/*
 * Holds an error code and message; ALREADY_EXISTS is one code to compare against.
 */
package com.qualanor.android.models

data class UserFirebaseError(
        val code: String,
        val message: String
) {
  companion object {
    const val ALREADY_EXISTS = "auth/uid-already-exists"
  }
}

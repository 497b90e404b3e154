/*
 * Signs an email and timestamp at construction. It joins the remote-config secret, the timestamp
 * and the email with "||", hashes the result with SHA-512 and stores the lowercase hex digest in
 * signature.
 */
package com.qualanor.android.models

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.security.MessageDigest

class UserFirebaseRequest(val email: String, val timestamp: Long) {
  var signature: String = ""

  companion object {
    const val HEX_CHARS = "0123456789abcdef"
  }

  init {
    calcSignature()
  }

  fun calcSignature() {
    val arr: Array<String> = arrayOf(
            // secret
            FirebaseRemoteConfig.getInstance().getString("auth_secret_key"),
            // timestamp
            timestamp.toString(),
            // email
            email
    )
    val joined = arr.joinToString("||")
    val bytes = MessageDigest.getInstance("SHA-512").digest(joined.toByteArray())
    val result = StringBuilder(bytes.size * 2)

    bytes.forEach {
      val i = it.toInt()
      // Masking keeps sign-extended bytes in 0..15, so byte -1 (i = -1) gives indices 15 and 15,
      // producing "ff".
      result.append(HEX_CHARS[i shr 4 and 0x0f])
      result.append(HEX_CHARS[i and 0x0f])
    }

    signature = result.toString()
  }
}

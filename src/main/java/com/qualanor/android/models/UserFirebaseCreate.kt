/*
 * Builds a user-creation payload whose password field holds a compact HS256 JWT with one password
 * claim, signed with the access token's bytes as key.
 */
package com.qualanor.android.models

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

class UserFirebaseCreate(val email: String, userPassword: String, val accessToken: String) {
  val createdBy = "android"
  val updatedBy = "android"

  var firstName = ""
  var lastName = ""
  var gender = ""
  var password = ""

  /**
   * Runs after password's empty initializer, so it replaces that value.
   */
  init {
    password = jwt(userPassword)
  }

  fun jwt (passwordClaim: String): String = Jwts.builder()
          .claim("password", passwordClaim)
          .signWith(SignatureAlgorithm.HS256, accessToken.toByteArray())
          .compact()
}

/*
 * Error data class of code, title and message; ALREADY_EXISTS holds one code string.
 */
package com.qualanor.android.models

data class GoodReadsError(
    val code:String,
    val title:String,
    val message: String,
) {
    companion object {
        const val ALREADY_EXISTS = "auth/uid-already-exists"
    }
}

/*
 * Holds ids linking a user, a book and a score.
 */
package com.qualanor.android.models

data class UserRate (
        var id: Int,
        var book_id: Int,
        var score_id: Int,
        var user_id: Int

)

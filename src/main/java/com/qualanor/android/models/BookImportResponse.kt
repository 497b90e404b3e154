/*
 * Reports the result of importing one book. STATUS_SUCCESS names the status value that means
 * success.
 */
package com.qualanor.android.models

class BookImportResponse(
    val book_title: String,
    val book_id: Int,
    val is_new: Boolean,
    val status: String
){
    companion object{
        const val STATUS_SUCCESS = "success"
    }
}

/*
 * Data class holding a page number and a per_page size.
 */
package com.qualanor.android.models

data class GoodReadsBookImportBody(
    val page:Int,
    val per_page:Int,
)

/*
 * Data holder for a single book total count, with data-class equality.
 */
package com.qualanor.android.models

data class BookCountResponse(val book_total: Int) {
}

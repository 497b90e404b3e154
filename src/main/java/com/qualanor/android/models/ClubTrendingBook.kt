/*
 * Wraps one Book as a club's trending entry, and equality compares through that Book.
 */
package com.qualanor.android.models

data class ClubTrendingBook(val Book: Book)

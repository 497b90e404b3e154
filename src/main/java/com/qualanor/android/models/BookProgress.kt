/*
 * Data holder for one integer progress value, with data-class equality and copy.
 */
package com.qualanor.android.models

data class BookProgress(val progress: Int)

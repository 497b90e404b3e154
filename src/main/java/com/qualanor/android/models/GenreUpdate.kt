/*
 * Data class wrapping a read-only list of integer genre values.
 */
package com.qualanor.android.models

data class GenreUpdate(
    val genres: List<Int>
)

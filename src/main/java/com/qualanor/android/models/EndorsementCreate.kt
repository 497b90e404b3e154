/*
 * An immutable value that wraps a list of int endorsement ids.
 */
package com.qualanor.android.models

data class EndorsementCreate(
    val endorsements: List<Int>
)

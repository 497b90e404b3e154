/*
 * Wraps a single integer score id in a data class compared by value.
 */
package com.qualanor.android.models

data class RateSubmit (val scoreId: Int)

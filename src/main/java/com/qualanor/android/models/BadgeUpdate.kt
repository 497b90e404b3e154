/*
 * Data holder for one list of integers named bookbadges.
 */
package com.qualanor.android.models

data class BadgeUpdate(val bookbadges: List<Int>)

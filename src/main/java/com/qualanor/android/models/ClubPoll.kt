/*
 * Holds only a club poll's integer id, and equality compares that id.
 */
package com.qualanor.android.models

data class ClubPoll(val id: Int)

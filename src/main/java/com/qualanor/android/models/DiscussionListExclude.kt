/*
 * Wraps a list of int ids to exclude; the list reference itself can be replaced.
 */
package com.qualanor.android.models

class DiscussionListExclude(
    var exclude: List<Int>
)

package com.qualanor.android.models

/**
 * A titled list of book clubs on the home feed. The type names the list the server builds it from;
 * "live" marks the list of clubs with members online.
 */
class DiscussionList(val id: Int, val title: String, val type: String, val discussions: ArrayList<Discussion>)

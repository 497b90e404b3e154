/*
 * Wraps Firebase Analytics so screens can report content selections and searches. Each method
 * writes a debug log line, packs its arguments into a Bundle under fixed parameter keys and sends
 * a standard event.
 */
package com.qualanor.android

import android.content.Context
import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics

class Analytics(context: Context) {
    companion object {
        const val TAG = "Analytics"
    }

    /**
     * Gates only the Firebase send; the Log.d lines run either way.
     */
    val shouldLog: Boolean = true
    val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun contentView(name: String, type: String, id: String) {
        Log.d(TAG, "contentView($name, $type, $id)")
        var bundle = Bundle()
        bundle.putString("content", name)
        bundle.putString("content_type", type)
        bundle.putString("item_id", id)
        if (shouldLog) firebaseAnalytics.logEvent("select_content", bundle)
    }

    fun search(query: String, type: String) {
        Log.d(TAG, "fabricSearch($query, $type)")
        var bundle = Bundle()
        bundle.putString("search_term", query)
        bundle.putString("content_type", type)
        if (shouldLog) firebaseAnalytics.logEvent("search", bundle)
    }
}

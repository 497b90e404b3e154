/*
 * Loads typefaces from the app's assets once and shares them through a process-wide cache keyed by
 * asset path. The cache is locked, so concurrent callers create each font only once.
 */
package com.qualanor.android

import android.content.Context
import android.graphics.Typeface
import android.util.Log

class Typefaces {
    companion object {
        const val TAG = "TypefacesLog"

        val cache = HashMap<String, Typeface>()

        fun get(c: Context, assetPath: String): Typeface? {
            synchronized(cache) {
                if (!cache.containsKey(assetPath)) {
                    try {
                        val t = Typeface.createFromAsset(c.assets, assetPath)
                        cache[assetPath] = t
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not get typeface $assetPath, ${e.message}")
                        // A failed load is not cached, so each later call tries the asset again
                        // and returns null again.
                        return null
                    }
                }
                return cache[assetPath]
            }
        }
    }
}

/*
 * Refreshes badges or genres on the main activity, then runs finished once that update reports
 * back, whatever its result. Any other which value starts nothing, so finished never runs.
 */
package com.qualanor.android.common

import com.qualanor.android.Main
import com.qualanor.android.SingleValueCallback

fun updateUserElements(act: Main, which: Int, finished: Runnable) {
    val callback = object : SingleValueCallback<Boolean> {
        override fun onValue(updated: Boolean?) {
            finished.run()
        }
    }

    when (which) {
        UPDATE_BADGES -> act.updateBadges(callback)
        UPDATE_GENRES -> act.updateGenres(callback)
    }
}

val UPDATE_BADGES = 1
val UPDATE_GENRES = 2

/*
 * Turns a notification's creation timestamp into a relative phrase. readableDate parses created_at
 * as UTC, subtracts it from the current clock in whole seconds, and reports the largest unit that
 * is at least one: days, then hours, then minutes.
 */
package com.qualanor.android.models

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class Notification(var id: Int, var description: String?, var title: String?, var avatar: String?, var section: String?, var type: String?, var push_id: Int?, var created_at: String?, var user_id: Int?) {
    fun readableDate(): String? {

        // Stays empty if parsing fails, so callers get "" rather than an exception.
        var returnValue: String? = "";
        try {
            val dateFormat: SimpleDateFormat = SimpleDateFormat(datePattern)
            // an unparsable date yields null here and the resulting NullPointerException is caught below
            var parsedDate = dateFormat.parse(created_at + "-0000", ParsePosition(0)).getTime()
            parsedDate /= 1000 // get seconds from ms

            var nowDate = System.currentTimeMillis() / 1000;
            // Each unit conversion truncates, so 90000 seconds gives 1 day ("Yesterday"), 7200
            // gives "2 hours ago" and 59 gives "0 minutes ago".
            var delta = nowDate - parsedDate;

            val days = TimeUnit.DAYS.convert(delta, TimeUnit.SECONDS)
            if (days > 0) {
                returnValue = when(days) {
                    1L -> "Yesterday"
                    else -> "${days} days ago"
                }
            } else {
                val hours = TimeUnit.HOURS.convert(delta, TimeUnit.SECONDS)
                if (hours > 0) {
                    returnValue = when(hours) {
                        1L -> "${hours} hour ago"
                        else -> "${hours} hours ago"
                    }
                } else {
                    val minutes = TimeUnit.MINUTES.convert(delta, TimeUnit.SECONDS)
                    returnValue = when (minutes) {
                        1L -> "${minutes} minute ago"
                        else -> "${minutes} minutes ago"
                    }

                }
            }

        } catch (e: ParseException) {
        } catch (e: NullPointerException) {
        }

        return returnValue
    }

    companion object {
        const val datePattern = "yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'Z"
    }
}

/*
 * Holds a follower's profile fields plus followed_date, the moment the follow happened as a
 * timestamp string. readableDate and followedMillis both parse followed_date with datePattern
 * after appending "-0000", which supplies the zone offset the pattern's final Z expects, so the
 * time is read as UTC. readableDate turns that instant into a short relative phrase,
 * followedMillis returns it as epoch milliseconds, and toUser copies the shared fields into a
 * User.
 */
package com.qualanor.android.models

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

class UserFollower (
         var id              : Int,
         var email           : String,
         var first_name      : String,
         var last_name       : String,
         var bio             : String,
         var photo           : String,
         var age             : Int,
         var gender          : String,
         var pages_read      : Int,
         var books_read      : Int,
         var followed_date: String,
         var following: Int,
         var followers: Int
){
    /**
     * Returns an empty string when followed_date cannot be parsed rather than failing.
     */
    fun readableDate(): String {

        var retDate = ""

        try {

            val dateFormat = SimpleDateFormat(datePattern)

            // The ParsePosition overload of parse returns null on bad input instead of throwing,
            // so .time then raises the NullPointerException caught below.
            val followedSeconds = dateFormat.parse("$followed_date-0000", ParsePosition(0)).time / 1000
            val elapsedSeconds = System.currentTimeMillis() / 1000 - followedSeconds

            // Each unit is the whole elapsed time truncated, not a remainder: 90000 seconds gives
            // days 1 ("Yesterday"), 7200 gives hours 2 ("2 hours ago"), 45 gives "0 minutes ago".
            val days = TimeUnit.DAYS.convert(elapsedSeconds, TimeUnit.SECONDS)
            val hours = TimeUnit.HOURS.convert(elapsedSeconds, TimeUnit.SECONDS)
            val minutes = TimeUnit.MINUTES.convert(elapsedSeconds, TimeUnit.SECONDS)
            if (days > 0) {
                retDate += if (days == 1L) "Yesterday" else "$days days ago"
            } else {
                if (hours > 0) {
                    retDate += "$hours ${if (hours == 1L) "hour" else "hours"} ago"
                } else {
                    retDate += "$minutes ${if (minutes == 1L) "minute" else "minutes"} ago"
                }
            }

        } catch (err: ParseException){
            return retDate
        } catch (err: NullPointerException) {
            return retDate
        }

        return retDate
    }
    companion object{
        /**
         * Date and time with milliseconds, a literal Z character, then a numeric zone offset
         * matched by the trailing Z letter.
         */
        const val datePattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'Z"
    }

    /**
     * Fields a follower lacks get defaults: empty genres and badges, no social media, no books or
     * roles, onboarding done, and the full name as username (User's init falls back to it).
     */
    fun toUser(): User {
 return User(
                                id              = id,
                                email           = email,
                                first_name      = first_name,
                                last_name       = last_name,
                                bio             = bio,
                                photo           = photo,
                                age             = age,
                                gender          = gender,
                                pages_read      = pages_read,
                                books_read      = books_read,
                                genres          = ArrayList(),
                                bookbadges      = ArrayList(),
                        social_media          = null,
                        following = following,
                followers = followers,
                books_count = 0,
                roles = null,
                onboarding_completed = true,
                        username = null
                        )
    }
    /**
     * Unlike readableDate, a parse failure here reaches the caller as a NullPointerException,
     * because parse returns null and .time is read from it.
     */
    fun followedMillis(): Long {
        val dateFormat = SimpleDateFormat(datePattern)
        return dateFormat.parse("$followed_date-0000", ParsePosition(0)).time
    }
}

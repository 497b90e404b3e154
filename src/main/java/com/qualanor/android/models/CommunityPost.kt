/*
 * Models a community discussion post with author details, replies and likes, and makes it
 * Parcelable so it can be passed through Android Bundles and Intents. writeToParcel and the
 * private Parcel constructor must keep the same field order, because values are read back by
 * position. readableDate turns updated_at into a short relative age. The equals overload compares
 * two posts by id, timestamp, reply and like counts, and then by each reply in turn.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

// Community post model
class CommunityPost(
        var id: Int,
        var message: String?,
        var type: String?,
        var updated_at: String?,
        var user_id: Int,
        var first_name: String?,
        var last_name: String?,
        var email: String?,
        var photo: String?,
        var fcm_token: String?,
        var discussion_id: Int,
        var replies: List<CommunityReply>?,
        var Likes: ArrayList<CommunityPostLike>?
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. The lists are read into fresh
     * ArrayLists, so a post written with null replies or Likes comes back with empty lists.
     */
    private constructor(input: Parcel) : this(
            input.readInt(),
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readInt(),
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readValue(String::class.java.classLoader) as String?,
            input.readInt(),
            ArrayList<CommunityReply>().also { input.readList(it, CommunityReply::class.java.classLoader) },
            ArrayList<CommunityPostLike>().also { input.readList(it, CommunityPostLike::class.java.classLoader) }
    ) {
    }

    /**
     * Returns null when updated_at is null, lies in the future or fails to parse. Otherwise it
     * returns an age in seconds, minutes, hours or days, and switches to day and month once the
     * post is eight days old.
     */
    fun readableDate(): String? {
        var resp: String? = null
        if (updated_at == null) {
            return resp
        }
        try {
            // The trailing Z is matched as a literal, so no offset is read from the text; a
            // mismatch throws and is caught below.
            val dateMillis: Long = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSS'Z'").parse(updated_at!!).time
            // Age in whole seconds: a post that is 150000 ms old gives 150.
            val diff: Long = (System.currentTimeMillis() - dateMillis) / 1000L
            if (diff < 0L) {
                return resp
            }
            // Conversions truncate, so 150 s gives 2min, 7200 s gives 2hr, 200000 s gives 2d, and
            // 119 s is still 1min.
            resp = if (diff < 60L) {
                TimeUnit.SECONDS.toSeconds(diff).toString() + "seg"
            } else if (diff < 60 * 60L) {
                TimeUnit.SECONDS.toMinutes(diff).toString() + "min"
            } else if (diff < 24 * 60 * 60L) {
                TimeUnit.SECONDS.toHours(diff).toString() + "hr"
            } else if (diff < 8 * 24 * 60 * 60L) {
                TimeUnit.SECONDS.toDays(diff).toString() + "d"
            } else {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = dateMillis
                // Day of month plus a label from MONTHS, indexed by Calendar.MONTH, which runs
                // from 0 to 11, so a post from the fifth of March gives 5 Mar.
                calendar[Calendar.DAY_OF_MONTH]
                        .toString() + " " + MONTHS[calendar[Calendar.MONTH]]
            }
        } catch (e: Exception) {
            // Any failure is only printed, and resp stays null.
            e.printStackTrace()
        }
        return resp
    }

    /**
     * Takes a CommunityPost rather than Any, so it does not override Any.equals and is chosen only
     * when the argument's static type is CommunityPost. Null updated_at and null lists count as an
     * empty string and an empty list.
     */
    fun equals(other: CommunityPost): Boolean {
        var equals = this.id == other.id && ((this.updated_at ?: "") == (other.updated_at ?: "")) && ((this.replies
                ?: listOf<CommunityReply>()).size == (other.replies
                ?: listOf<CommunityReply>()).size) && ((this.Likes
                ?: listOf<CommunityPostLike>()).size == (other.Likes
                ?: listOf<CommunityPostLike>()).size)
        // Replies are compared by index only after the counts match, so the !! calls run only when
        // both lists are non-empty. Likes are compared by count alone.
        if (equals && (this.replies ?: listOf<CommunityReply>()).size > 0) {
            for (i in 0 until (this.replies
                    ?: listOf<CommunityReply>()).size) {
                if (equals) {
                    // After the first mismatch, equals stays false and the remaining indexes are
                    // skipped.
                    equals = this.replies!![i].equals(other.replies!![i])
                }
            }
        }
        return equals
    }

    /**
     * This order is the wire format read by the private constructor, so adding or reordering a
     * field needs the same change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // writeValue tags each value with its type, so null strings survive the round trip.
        parcel.writeValue(message)
        parcel.writeValue(type)
        parcel.writeValue(updated_at)
        parcel.writeInt(user_id)
        parcel.writeValue(first_name)
        parcel.writeValue(last_name)
        parcel.writeValue(email)
        parcel.writeValue(photo)
        parcel.writeValue(fcm_token)
        parcel.writeInt(discussion_id)
        // A null list is written as -1 so the reader stays aligned
        parcel.writeList(replies)
        parcel.writeList(Likes)
    }

    /**
     * The parcel holds no file descriptors, so no content flags are set.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommunityPost> = object : Parcelable.Creator<CommunityPost> {
            override fun createFromParcel(input: Parcel): CommunityPost {
                return CommunityPost(input)
            }

            override fun newArray(size: Int): Array<CommunityPost?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Used by readableDate for posts eight or more days old.
         */
        val MONTHS = arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    }
}

/*
 * Holds one reply along with its author's profile fields, and passes it between Android components
 * as a Parcelable. writeToParcel and the private Parcel constructor, which CREATOR calls, visit
 * the fields in the same order: id, message, user_id, first_name, last_name, photo, email,
 * fcm_token, updated_at. Nullable strings go through writeValue and readValue so that a null value
 * survives the round trip.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class CommunityReply : Parcelable {
    val id: Int
    val message: String?
    val user_id: Int
    val first_name: String?
    val last_name: String?
    val email: String?
    val photo: String?
    val fcm_token: String?
    val updated_at: String?

    constructor(
        id: Int,
        message: String?,
        user_id: Int,
        first_name: String?,
        last_name: String?,
        email: String?,
        photo: String?,
        fcm_token: String?,
        updated_at: String?
    ) {
        this.id = id
        this.message = message
        this.user_id = user_id
        this.first_name = first_name
        this.last_name = last_name
        this.photo = photo
        this.email = email
        this.fcm_token = fcm_token
        this.updated_at = updated_at
    }

    private constructor(`in`: Parcel) {
        id = `in`.readInt()
        // A message written as null comes back as null from readValue, and the String? cast keeps
        // it.
        message = `in`.readValue(String::class.java.classLoader) as String?
        user_id = `in`.readInt()
        first_name = `in`.readValue(String::class.java.classLoader) as String?
        last_name = `in`.readValue(String::class.java.classLoader) as String?
        photo = `in`.readValue(String::class.java.classLoader) as String?
        email = `in`.readValue(String::class.java.classLoader) as String?
        fcm_token = `in`.readValue(String::class.java.classLoader) as String?
        updated_at = `in`.readValue(String::class.java.classLoader) as String?
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Ints use writeInt and strings use writeValue. If one side changes without the other, every
     * later field is read from the wrong position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeValue(message)
        dest.writeInt(user_id)
        dest.writeValue(first_name)
        dest.writeValue(last_name)
        dest.writeValue(photo)
        dest.writeValue(email)
        dest.writeValue(fcm_token)
        dest.writeValue(updated_at)
    }

    /**
     * Two replies match when their ids are equal and their messages are equal, with null counted
     * as empty, so a null message and "" compare equal. The names, photo, email, token and
     * timestamp are ignored.
     */
    fun equals(obj: CommunityReply): Boolean {
        return id == obj.id && (message ?: "") == (obj.message ?: "")
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CommunityReply> = object : Parcelable.Creator<CommunityReply> {
            override fun createFromParcel(`in`: Parcel): CommunityReply {
                return CommunityReply(`in`)
            }

            // Returns an array of nulls for the framework to fill.
            override fun newArray(size: Int): Array<CommunityReply?> {
                return arrayOfNulls(size)
            }
        }
    }
}

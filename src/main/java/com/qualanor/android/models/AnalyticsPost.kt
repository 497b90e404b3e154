/*
 * Analytics event record that implements Parcelable, so it can travel between Android components
 * inside an Intent or a Bundle.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Analytics Post
 */
class AnalyticsPost(
        val name: String,
        var text: String?,
        val type: String,
        val location: String?,
        val outcome: String?,
        var action: String?,
        val userId: Int) : Parcelable {
    /**
     * The write order must match the read order in the Parcel constructor exactly: six strings,
     * then userId as an int.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(text)
        dest.writeString(type)
        dest.writeString(location)
        dest.writeString(outcome)
        dest.writeString(action)
        dest.writeInt(userId)
    }

    private constructor(input: Parcel) : this(
            input.readString(),
            input.readString(),
            input.readString(),
            input.readString(),
            input.readString(),
            input.readString(),
            input.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<AnalyticsPost> {
            override fun createFromParcel(source: Parcel): AnalyticsPost {
                return AnalyticsPost(source)
            }

            override fun newArray(size: Int): Array<AnalyticsPost?> {
                return arrayOfNulls(size)
            }
        }
    }
}

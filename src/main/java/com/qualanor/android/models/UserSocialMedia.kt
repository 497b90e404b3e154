/*
 * Carries four social media strings and makes them Parcelable. writeToParcel writes instagram,
 * youtube, twitter, then website, and the private constructor reads four strings back in that same
 * order. The two lists must change together, or values land in the wrong fields.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

data class UserSocialMedia (
      var instagram: String,
      val youtube: String,
      var twitter: String,
      val website: String
) : Parcelable {

    /**
     * Reads strings positionally, matching the write order in writeToParcel.
     */
    private constructor(input: Parcel) : this(
            input.readString(),
            input.readString(),
            input.readString(),
            input.readString()
    )

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.run {
            // write data to parcel object
            writeString(instagram)
            writeString(youtube)
            writeString(twitter)
            writeString(website)

        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserSocialMedia> {
            /**
             * read data from parcel
             */
            override fun createFromParcel(input: Parcel): UserSocialMedia {
                return UserSocialMedia(input)
            }

            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int) = arrayOfNulls<UserSocialMedia>(size)
        }
    }
}

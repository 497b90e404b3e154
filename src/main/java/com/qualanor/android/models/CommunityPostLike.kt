/*
 * A Parcelable like on a community post, holding the like's id and the user who liked it, so it
 * can be carried inside a CommunityPost's parcel list. The id is written as an int, and the user
 * is written with writeValue.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class CommunityPostLike(
        val id: Int,
        val User: CommunityPostLikeUser
) : Parcelable {

    /**
     * Reads the id and then the user, matching writeToParcel. The cast is non-null, so a user
     * written as null makes reading throw.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readValue(CommunityPostLikeUser::class.java.classLoader) as CommunityPostLikeUser
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeValue(User)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CommunityPostLike> = object : Parcelable.Creator<CommunityPostLike> {
            override fun createFromParcel(input: Parcel): CommunityPostLike {
                return CommunityPostLike(input)
            }

            override fun newArray(size: Int): Array<CommunityPostLike?> {
                return arrayOfNulls(size)
            }
        }
    }

}

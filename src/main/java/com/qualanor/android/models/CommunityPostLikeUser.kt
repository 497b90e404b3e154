/*
 * Wraps one user id so it can be passed between Android components as a Parcelable. writeToParcel
 * stores the id as a single int, and CREATOR rebuilds the object through the private Parcel
 * constructor.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class CommunityPostLikeUser : Parcelable {
    val id: Int

    constructor(id: Int) {
        this.id = id
    }

    /**
     * Reads the one int that writeToParcel wrote, so both sides must change together.
     */
    private constructor(`in`: Parcel) {
        id = `in`.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CommunityPostLikeUser> = object : Parcelable.Creator<CommunityPostLikeUser> {
            override fun createFromParcel(`in`: Parcel): CommunityPostLikeUser {
                return CommunityPostLikeUser(`in`)
            }

            override fun newArray(size: Int): Array<CommunityPostLikeUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}

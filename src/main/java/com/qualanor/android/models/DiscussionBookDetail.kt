/*
 * Carries a discussion id and a user_follow value as a Parcelable. writeToParcel writes the two
 * ints in the order id, then user_follow. The private Parcel constructor, which CREATOR calls,
 * reads them back in that same order.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class DiscussionBookDetail : Parcelable {

    var id: Int = 0
    /**
     * Stored as an int rather than a Boolean, so any number passes through the parcel unchanged.
     */
    var user_follow: Int = 0

    constructor(id: Int, user_follow: Int) {
        this.id = id
        this.user_follow = user_follow
    }

    private constructor(parcel: android.os.Parcel) {
        this.id = parcel.readInt()
        this.user_follow = parcel.readInt()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeInt(this.user_follow)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscussionBookDetail> = object : Parcelable.Creator<DiscussionBookDetail> {
            override fun createFromParcel(parcel: android.os.Parcel): DiscussionBookDetail {
                return DiscussionBookDetail(parcel)
            }

            override fun newArray(size: Int): Array<DiscussionBookDetail?> {
                return arrayOfNulls(size)
            }
        }
    }
}

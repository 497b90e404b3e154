/*
 * Pairs a member id with a photo string. They are parcelled as an int followed by a string, and
 * the private constructor that CREATOR calls reads them back in the same order.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class DiscussionMembers : Parcelable {

    var id: Int = 0
    var photo: String

    constructor(id: Int, photo: String) {
        this.id = id
        this.photo = photo
    }

    private constructor(parcel: android.os.Parcel) {
        this.id = parcel.readInt()
        // Because photo is non-null, parcels written by writeToParcel always hold a string here;
        // reading a null would throw.
        this.photo = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(photo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscussionMembers> = object : Parcelable.Creator<DiscussionMembers> {
            override fun createFromParcel(`in`: android.os.Parcel): DiscussionMembers {
                return DiscussionMembers(`in`)
            }

            override fun newArray(size: Int): Array<DiscussionMembers?> {
                return arrayOfNulls(size)
            }
        }
    }
}

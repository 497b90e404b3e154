/*
 * Wraps a discussion id so it can be handed between Android components as a Parcelable. The id is
 * written as a single int and read back by the private Parcel constructor that CREATOR calls.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class DiscussionCreate : Parcelable {

    var discussion_id: Int = 0

    constructor(discussion_id: Int) {
        this.discussion_id = discussion_id
    }

    private constructor(`in`: Parcel) {
        discussion_id = `in`.readInt()
    }

    /**
     * Zero, because the parcel holds only one int and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(discussion_id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DiscussionCreate> = object : Parcelable.Creator<DiscussionCreate> {
            override fun createFromParcel(`in`: Parcel): DiscussionCreate {
                return DiscussionCreate(`in`)
            }

            override fun newArray(size: Int): Array<DiscussionCreate?> {
                return arrayOfNulls(size)
            }
        }
    }
}

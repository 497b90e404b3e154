/*
 * Pairs a Badge with a count and makes the pair Parcelable. The Badge is written as a nested
 * Parcelable and read back with Badge's class loader, so that its CREATOR can be found.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class BookBadge(
    val count: Int,
    val BookBadge: Badge,
):Parcelable
{
    private constructor(input: Parcel):
            this(
                input.readInt(),
                input.readParcelable(Badge::class.java.classLoader)
            )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeInt(count)
        // Flags 0 passes no write options to the nested Badge, and Badge's writeToParcel does not
        // read its flags anyway.
        output.writeParcelable(BookBadge, 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BookBadge> {
            override fun createFromParcel(input: Parcel) :BookBadge
            {
                return BookBadge(
                    input
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<BookBadge>(size)
        }
    }
}

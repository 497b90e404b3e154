/*
 * Genre record made Parcelable so Android can write it into a Parcel and rebuild it from one. The
 * private Parcel constructor reads the fields in the same order that writeToParcel writes them.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class Genre(
    val id: Int,
    val name: String,
    val image: String?
) : Parcelable {
    /**
     * Gives "id: name", for example "3: Jazz".
     */
    override fun toString(): String {
        return "$id: $name"
    }

    /**
     * Reads id, name, then image; a null name fails the !! check and throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(image)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Genre> {
            override fun createFromParcel(parcel: Parcel): Genre {
                return Genre(parcel)
            }

            override fun newArray(size: Int): Array<Genre?> {
                return arrayOfNulls(size)
            }
        }
    }
}

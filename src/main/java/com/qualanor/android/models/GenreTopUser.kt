/*
 * Parcelable holder of two genre lists. Each list is written with writeList and read back in the
 * same order into a fresh ArrayList. Genre's class loader is passed so that each element can be
 * rebuilt.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class GenreTopUser(
    val genres: ArrayList<Genre>,
    val userGenres: ArrayList<Genre>
) : Parcelable {
    /**
     * The first readList fills genres and the second fills userGenres, which matches the write
     * order.
     */
    private constructor(parcel: Parcel) : this(
        ArrayList<Genre>().apply {
            parcel.readList(this, Genre::class.java.classLoader)
        },
        ArrayList<Genre>().apply {
            parcel.readList(this, Genre::class.java.classLoader)
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeList stores each Genre as a Parcelable value together with its class name, so
        // readList can recreate it.
        parcel.writeList(genres)
        parcel.writeList(userGenres)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GenreTopUser> {
            override fun createFromParcel(parcel: Parcel): GenreTopUser {
                return GenreTopUser(parcel)
            }

            override fun newArray(size: Int): Array<GenreTopUser?> {
                return arrayOfNulls(size)
            }
        }
    }
}

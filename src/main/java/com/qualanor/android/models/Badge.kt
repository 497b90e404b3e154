/*
 * Describes a badge with an id, a name and an optional description and icon, and makes it
 * Parcelable so it can be sent alone or nested inside BookBadge. The read order and the write
 * order must both stay id, name, description, icon.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class Badge(
    val id: Int,
    val name: String,
    val description: String?,
    val icon: String?,
):Parcelable
{
    // Gives a short label: for example, id 3 with name "Reader" prints "3: Reader".
    override fun toString(): String
    {
        return "$id: $name"
    }

    // A null name becomes "", while description and icon keep their nulls.
    private constructor(input: Parcel):
            this(
                input.readInt(),
                input.readString() ?: "",
                input.readString(),
                input.readString()
            )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeInt(id)
        output.writeString(name)
        output.writeString(description)
        output.writeString(icon)

    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Badge> {
            override fun createFromParcel(input: Parcel) :Badge
            {
                return Badge(
                    input
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<Badge>(size)
        }
    }
}

/*
 * Carries an author's numeric id and optional first and last names across a Parcel. CREATOR calls
 * the private constructor, which reads the int and then the two strings in the order writeToParcel
 * writes them.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class Author(var id: Int, var first_name: String?, var last_name: String?): Parcelable
{
    // Null names stay null here, unlike the empty-string fallback used for AppUpdate.
    private constructor(input: Parcel) :
            this(
                input.readInt(),
                input.readString(),
                input.readString()
            )
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeInt(id)
        output.writeString(first_name)
        output.writeString(last_name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Author> {
            override fun createFromParcel(input: Parcel) :Author
            {
                return Author(
                    input
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<Author>(size)
        }
    }
}

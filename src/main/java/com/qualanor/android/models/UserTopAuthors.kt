/*
 * Describes one top author entry for a user: a count, author and book ids, the author's names, a
 * list type and a cover photo. It implements Parcelable by writing the fields as ints and strings
 * in declaration order in writeToParcel and reading them back in the same order in the private
 * constructor. Adding, removing or reordering a field requires matching edits in both places,
 * since a Parcel has no field names.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class UserTopAuthors (
        var authors_count   : Int,
        var author_id       : Int,
        var first_name      : String?,
        var last_name       : String?,
        var book_id         : Int,
        var list_type       : String,
        var cover_photo    : String
) : Parcelable {

    /**
     * Three ints and four strings, interleaved exactly as writeToParcel writes them.
     */
    private constructor(input: Parcel) : this(
            input.readInt(),
            input.readInt(),
            input.readString(),
            input.readString(),
            input.readInt(),
            input.readString(),
            input.readString()
    )

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.run {
            // write data to parcel object
            writeInt(authors_count)
            writeInt(author_id)
            // The names are nullable, and writeString accepts null, which readString returns on
            // the other side.
            writeString(first_name)
            writeString(last_name)
            writeInt(book_id)
            writeString(list_type)
            writeString(cover_photo)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserTopAuthors> {
            /**
             * read data from parcel
             */
            override fun createFromParcel(input: Parcel): UserTopAuthors {
                return UserTopAuthors(input)
            }

            // Returns an array of nulls sized for the framework to fill.
            override fun newArray(size: Int) = arrayOfNulls<UserTopAuthors>(size)
        }
    }
}

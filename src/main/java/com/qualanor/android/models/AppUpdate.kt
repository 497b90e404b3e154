/*
 * Holds an app update notice and lets it travel inside an Android Parcel: a target version number,
 * an alert link, a title, a message and a force flag. The private Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. CREATOR is how the platform finds that
 * constructor.
 */
package com.qualanor.android.models

import android.os.Parcel
import android.os.Parcelable

class AppUpdate(
    val new_version: Int,
    val alert_url: String,
    val alert_title: String,
    val alert_message: String,
    val force: Boolean
):Parcelable
{
    // A null string is read back as an empty string, so the non-null String fields always hold a
    // value after unparcelling.
    private constructor(input: Parcel) :
            this(
                input.readInt(),
                input.readString() ?: "",
                input.readString() ?: "",
                input.readString() ?: "",
                input.readValue(null) as Boolean
            )
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeInt(new_version)
        output.writeString(alert_url)
        output.writeString(alert_title)
        output.writeString(alert_message)
        output.writeValue(force)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AppUpdate> {
            override fun createFromParcel(input: Parcel) :AppUpdate
            {
                return AppUpdate(
                    input
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<AppUpdate>(size)
        }
    }


}

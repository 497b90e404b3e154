/*
 * Models a book discussion with its book, its follow and enabled flags, and a preview list of
 * members. It is parcelable so it can be passed between Android components, and it can build a
 * shareable dynamic link to itself. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so a change to either side must be mirrored in the other.
 */
package com.qualanor.android.models

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import com.qualanor.android.R
import com.qualanor.android.dynamicLink

class Discussion : Parcelable {

    var id: Int = 0
    var description: String?
    var follow: Boolean = false
    var is_enabled: Boolean = false
    var book: Book?
    var members: ArrayList<DiscussionMembers>?
    var membersCount: Int = 0

    constructor(
        id: Int,
        description: String?,
        follow: Boolean,
        is_enabled: Boolean,
        book: Book?,
        members: ArrayList<DiscussionMembers>?,
        membersCount: Int
    ) {
        this.id = id
        this.description = description
        this.follow = follow
        this.is_enabled = is_enabled
        this.book = book
        this.members = members
        this.membersCount = membersCount
    }

    private constructor(parcel: Parcel) {
        this.id = parcel.readInt()
        this.description = parcel.readString()
        // writeValue stores follow and is_enabled as non-null Booleans, so the cast back to
        // Boolean holds for parcels written by writeToParcel.
        this.follow = parcel.readValue(null) as Boolean
        this.is_enabled = parcel.readValue(null) as Boolean
        this.book = parcel.readParcelable(Book::class.java.classLoader)
        // The list is created here and then filled in place by readList, so members is never null
        // after unparcelling.
        this.members = java.util.ArrayList<DiscussionMembers>()
        parcel.readList(this.members, DiscussionMembers::class.java.classLoader)
        this.membersCount = parcel.readInt()
    }

    fun dynamicLink(context: Context): Uri {
        // The title is the book title with its HTML markup stripped, or an empty string when there
        // is no book.
        val discussionTitle = this.book?.let { Html.fromHtml(it.title).toString() } ?: ""
        val discussionFriendlyURL = this.id
        // For example, id 42 gives "<qualanor_url>/bookclub/42".
        val url = "${context.getString(R.string.qualanor_url)}/bookclub/$discussionFriendlyURL"
        // Null when there is no book, so the link is built without an image.
        val imageUrl = this.book?.let { Uri.parse(it.cover_photo) }
        val description = context.getString(R.string.home_discussion_share)

        // Delegates to the top-level dynamicLink helper and returns only its uri.
        return dynamicLink(
            context, url,
            discussionTitle,
            description,
            imageUrl
        ).uri
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeString(this.description)
        dest.writeValue(this.follow)
        dest.writeValue(this.is_enabled)
        // The book is nested as its own Parcelable.
        dest.writeParcelable(this.book, 0)
        dest.writeList(this.members)
        dest.writeInt(this.membersCount)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Discussion> = object : Parcelable.Creator<Discussion> {
            override fun createFromParcel(parcel: Parcel): Discussion {
                return Discussion(parcel)
            }

            override fun newArray(size: Int): Array<Discussion?> {
                return arrayOfNulls(size)
            }
        }
    }
}

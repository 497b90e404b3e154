/*
 * Models a book with its metadata, genres, authors, discussions and members. It can travel in a
 * Parcel, format its publication date and build a share link. pub_date is kept as a string:
 * inputDate turns it into a Date by appending a fixed end-of-day time and offset, and readableDate
 * turns that into display text that falls back to empty. Parcel support depends on the private
 * constructor reading each field in the same order writeToParcel writes it. Nested lists are read
 * with their element classes' loaders.
 */
package com.qualanor.android.models

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import com.qualanor.android.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Book(
    var id: Int,
    var title: String?,
    var description: String?,
    var pub_date: String?,
    var pages: Int,
    var cover_photo: String?,
    var edition: String?,
    var average_rating: String?,
    var genres: ArrayList<Genre>?,
    var authors: ArrayList<Author>?,
    var book_status: String?,
    var recommended:Boolean,
    var affiliate_link: String?,
    var discussion: ArrayList<DiscussionBookDetail>?,
    var members: ArrayList<User>?
): Parcelable
{
    // Expects pub_date in yyyy-MM-dd form. For example, "2021-03-05" becomes
    // "2021-03-05T23:59:59Z-0400", which is the last second of that day at UTC-4. Any other shape
    // throws ParseException.
    @Throws(ParseException::class)
    fun inputDate(): Date {
        val inFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z")
        return inFormat.parse("$pub_date"+"T"+"23:59:59Z-0400")
    }

    // Returns "" when pub_date is null or cannot be parsed. Otherwise it returns a US-English
    // month, day and year string, formatted in the device's default time zone.
    fun readableDate():String{
        var formattedDate = ""
        if(pub_date!=null) {
            try {
               formattedDate = SimpleDateFormat("MMM d, yyyy", Locale.US).format(inputDate())
            } catch (e: ParseException) {
                // an unparseable date yields an empty string
            }
        }
        return formattedDate
    }

    fun dynamicLink(context: Context): Uri{
        // Html.fromHtml strips markup, so the shared title is plain text.
        val cleanTitle = if(title != null) Html.fromHtml(title).toString() else ""
        // For id 42, the link is the qualanor_url string resource followed by "/book/42".
        val link = "${context.getString(R.string.qualanor_url)}/book/$id"
        val uri = if(cover_photo != null) Uri.parse(cover_photo) else null

        return com.qualanor.android.dynamicLink(
            context, link, cleanTitle, context.getString(R.string.book_detail_share_description), uri).uri
    }

    // Each list is a fresh ArrayList filled by readList, so these four fields are never null after
    // unparcelling, even though the properties allow null.
    private constructor(input: Parcel) :
            this(
                input.readInt(),
                input.readString(),
                input.readString(),
                input.readString(),
                input.readInt(),
                input.readString(),
                input.readString(),
                input.readString(),
                ArrayList<Genre>().apply { input.readList(this, Genre::class.java.classLoader) },
                ArrayList<Author>().apply { input.readList(this, Author::class.java.classLoader) },
                input.readString(),
                input.readValue(null) as Boolean,
                input.readString(),
                ArrayList<DiscussionBookDetail>().apply { input.readList(this, DiscussionBookDetail::class.java.classLoader)},
                ArrayList<User>().apply { input.readList(this, User::class.java.classLoader)})


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(output: Parcel, flags: Int) {
        output.writeInt(id)
        output.writeString(title)
        output.writeString(description)
        output.writeString(pub_date)
        output.writeInt(pages)
        output.writeString(cover_photo)
        output.writeString(edition)
        output.writeString(average_rating)
        output.writeList(genres)
        output.writeList(authors)
        output.writeString(book_status)
        output.writeValue(recommended)
        output.writeString(affiliate_link)
        output.writeList(discussion)
        output.writeList(members)
    }
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Book> {
            override fun createFromParcel(input: Parcel) :Book
            {
                return Book(input)

            }
            override fun newArray(size: Int) = arrayOfNulls<Book>(size)
        }
    }
}

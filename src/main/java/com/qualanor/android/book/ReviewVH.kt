package com.qualanor.android.book

import android.content.Intent
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.BookReviewPopup
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.models.Book
import com.qualanor.android.models.Reviews
import com.facebook.drawee.view.SimpleDraweeView

class ReviewVH(v: View) : RecyclerView.ViewHolder(v) {
    val pic: SimpleDraweeView = v.findViewById(R.id.pic)
    val name: TextView = v.findViewById(R.id.name)
    val comment: TextView = v.findViewById(R.id.comment)

    init {
        name.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
        comment.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
    }

    fun bind(item: Reviews, book: Book) {
        pic.setImageURI(item.User?.photo)
        name.text = emojiParse(item.User?.first_name + ' ' + item.User?.last_name)

        if (item.getReview() != null) {
            var result = ""
            var review = item.getReview()!!

            // decode \uXXXX escapes
            var decoded = ""
            var escapeIndex = review.indexOf("\\u")
            while (escapeIndex != -1) {
                if (escapeIndex != 0) {
                    decoded = decoded + review.substring(0, escapeIndex)
                }
                // Near the end of the text take(4) can return fewer than four characters, and the
                // length check below rejects that case.
                val hex = review.substring(escapeIndex + 2).take(4)
                if (hex.length == 4 && hex.all { Character.digit(it, 16) >= 0 }) {
                    review = review.substring(escapeIndex + 6)
                    decoded = decoded + hex.toInt(16).toChar()
                } else {
                    // a backslash-u without four hex digits after it is kept as written
                    review = review.substring(escapeIndex + 2)
                    decoded = decoded + "\\u"
                }
                escapeIndex = review.indexOf("\\u")
            }
            // Text after the last escape, or the whole review when there is none, is appended
            // here.
            review = decoded + review

            // decode \NNN octal escapes
            var copiedUpTo = 0
            // Example: "\101" yields "101", which as octal is 65, giving 'A'. Digits 8 or 9 make
            // toInt(8) throw, and the catch keeps the digits but drops the backslash.
            Regex("""[\\]\d{3}""").findAll(review).forEach { match ->
                result = result + review.substring(copiedUpTo, match.range.first)
                // copiedUpTo marks the end of the previous match, so the plain text between
                // matches is copied once.
                copiedUpTo = match.range.last + 1
                try {
                    result = result + match.value.substring(1).toInt(8).toChar()
                } catch (e: Exception) {
                    result = result + match.value.substring(1)
                }
            }
            result += review.substring(copiedUpTo)
            Log.d("ReviewVH", "" + item.getReview() + " -> " + result)

            // This matches the two characters backslash and n, which survive both decoding passes,
            // and not a newline character.
            result = result.replace("""\n""", "<br />")
            comment.text = Html.fromHtml(result)

        } else {
            comment.text = ""
        }

        // The listener is reset on every bind because holders are reused, so it captures the
        // current review and book.
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val app = v.context.applicationContext as App
                val bsId = app.BSUserId
                val ctx = v.context
                // Only this branch passes the book. The other passes the reviewer's email plus an
                // origin string.
                if (item.User?.id == bsId) {
                    val intent = Intent(ctx, BookReviewPopup::class.java)
                    intent.putExtra("book", book)
                    ctx.startActivity(intent)
                } else {
                    val intent = Intent(ctx, UserDetailPopup::class.java)
                    intent.putExtra("email", item.User?.email)
                    intent.putExtra("origin", "Reviews View")
                    ctx.startActivity(intent)
                }
            }
        })
    }
}

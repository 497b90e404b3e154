/*
 * Shows one comment row: the author's photo and name, and the comment text rendered as HTML after
 * emoji parsing. Clicking a row opens the book's review popup when the comment is the current
 * user's, otherwise a popup for that commenter.
 */
package com.qualanor.android.book

import android.content.Intent
import android.text.Html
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
import com.qualanor.android.models.Comment
import com.facebook.drawee.view.SimpleDraweeView

class CommentVH(v: View): RecyclerView.ViewHolder(v) {
    val pic: SimpleDraweeView
    val name: TextView
    val comment: TextView

    init {
        pic = v.findViewById(R.id.pic)
        name = v.findViewById(R.id.name)
        name.typeface = Typefaces.get(v.context, "OpenSans-Regular.ttf")
        comment = v.findViewById(R.id.comment)
        comment.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
    }

    fun bind(item: Comment, book: Book) {
        pic.setImageURI(item.User.photo)
        name.text = emojiParse("${item.User.first_name} ${item.User.last_name}")
        item.comment?.let {
            // The two-character sequence backslash-n is turned into <br /> so escaped line breaks
            // survive HTML rendering.
            val fixedComment = emojiParse(it).replace("\\n", "<br />")
            comment.text = Html.fromHtml(fixedComment)
        } ?: run {
            // Cleared so a reused holder does not show an earlier comment.
            comment.text = ""
        }

        itemView.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    // The application context must be App; the id is read at click time, not bind
                    // time.
                    val userId = (v.context.applicationContext as App).BSUserId
                    val context = v.context

                    if (item.User.id == userId) {
                        context.startActivity(Intent(context, BookReviewPopup::class.java).apply {
                            putExtra("book", book)
                        })
                    } else {
                        context.startActivity(Intent(context, UserDetailPopup::class.java).apply {
                            // The commenter is identified by email, and origin names the screen
                            // that opened the popup.
                            putExtra("email", item.User.email)
                            putExtra("origin", "Comments View")
                        })
                    }
                }
            }
        )
    }
}

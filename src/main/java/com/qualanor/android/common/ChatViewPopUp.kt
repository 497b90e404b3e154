/*
 * Shows a ChatFragment for a discussion inside a CustomSingleFragmentPopup, passing it the book
 * and discussion parcelables from the intent. The base class is supplied with a title and with the
 * book's cover_photo as text. It also gets a click handler that opens BookDetail and the
 * discussion read from the intent. The book extra may be absent: cover() allows for that, while
 * coverClick casts it as non-null.
 */
package com.qualanor.android.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.qualanor.android.book.BookDetail
import com.qualanor.android.chat.ChatFragment
import com.qualanor.android.models.Book
import com.qualanor.android.models.Discussion

class ChatViewPopUp: CustomSingleFragmentPopup()
{
    companion object
    {
        const val EXTRA_BOOK = "book"
        const val EXTRA_DISCUSSION = "discussion"
        const val EXTRA_BOOK_LIST = "bookList"
        const val EXTRA_TITLE = "title"
    }

    override fun fragment(): ChatFragment
    {
        val fragment = ChatFragment()
        val args = Bundle()
        args.putParcelable("book", intent.getParcelableExtra(EXTRA_BOOK))
        args.putParcelable("discussion", intent.getParcelableExtra(EXTRA_DISCUSSION))
        fragment.arguments = args
        return fragment
    }

    override fun title(): String = intent.getStringExtra(EXTRA_TITLE).toString()

    override fun coverClick(): View.OnClickListener
    {
      return object : View.OnClickListener
      {
        override fun onClick(v: View)
        {
            // This reads the extra from the popup's own intent; the local intent declared next
            // does not exist yet.
            val book = intent.getParcelableExtra(EXTRA_BOOK) as Book
            val intent = Intent(v.context, BookDetail::class.java)
            // Only the book id and the forwarded id list go to BookDetail, not the book
            // parcelable.
            intent.putExtra("id", book.id)
            // The outer intent has to be named explicitly here, because the local val intent
            // shadows it.
            intent.putIntegerArrayListExtra("list", this@ChatViewPopUp.intent.getIntegerArrayListExtra(EXTRA_BOOK_LIST))
            startActivity(intent)
        }
     }

    }


    override fun cover(): String?
    {
        // A club without a book has no cover.
        val book = intent.getParcelableExtra(EXTRA_BOOK) as Book? ?: return null
        return book.cover_photo.toString()
    }



    override fun discussion(): Discussion
    {
       return intent.getParcelableExtra(EXTRA_DISCUSSION) as Discussion
    }
}

/*
 * Describes a book list to create: a title, a type tag, a description and the books array, with
 * creator and updater both fixed to "android". Companion factories build five preset kinds of
 * list.
 */
package com.qualanor.android.models

class ListCreate {
    val title: String
    val type: String
    /**
     * Fixed values, not constructor parameters, so every instance carries "android" in both
     * fields.
     */
    val createdBy: String = "android"
    val updatedBy: String = "android"
    val description: String
    val books: Array<Int>

    constructor(title: String, type: String, description: String, books: Array<Int>) {
        this.title = title
        this.type = type
        this.description = description
        this.books = books
    }
    companion object {
        /**
         * Each factory fixes title, type and description; the type strings are kept exactly as
         * written, such as "TBR" or "not for me".
         */
        fun read(books: Array<Int>): ListCreate{
            return ListCreate("Read", "read", "user's read list", books)
        }
        fun tbr(books: Array<Int>): ListCreate{
            return ListCreate("To Be Read", "TBR", "user's to be read list", books)
        }
        fun reading(books: Array<Int>): ListCreate{
            return ListCreate("Reading", "reading", "user's reading list", books)
        }
        fun notForMe(books: Array<Int>): ListCreate {
            return ListCreate("Not for me", "not for me", "user's not for me list", books)
        }
        fun recommended(books: Array<Int>): ListCreate {
            return ListCreate("Recommended", "recommended", "user's recommended list", books)
        }
    }

}

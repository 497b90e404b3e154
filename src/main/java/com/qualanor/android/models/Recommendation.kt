/*
 * Describes a named list of books together with a free-form type string.
 */
package com.qualanor.android.models

class Recommendation(var id: Int, var title: String?, var description: String?, var books: ArrayList<Book>, var type: String) {

    /**
     * Known values for the type field, which the constructor does not check.
     */
    companion object {
            const val TYPE_RECOMMENDED = "recommended"
            const val TYPE_NOT_FOR_ME = "not for me"
            const val TYPE_TO_BE_READ = "TBR"
            const val TYPE_PERSONALIZED = "personalized"
            const val TYPE_READING = "reading"
            const val TYPE_READ = "read"
            const val TYPE_UPCOMING = "upcoming"
    }

    /**
     * Joins the book ids with commas and no spaces, so ids 3, 7 and 12 give "3,7,12"; an empty
     * list gives "".
     */
    fun bookIds(): String {
        return this.books.map { it.id }.joinToString(separator = ",")
    }
}

/*
 * Holds the fields for creating a user; the read counters start at 0, and createdBy and updatedBy
 * default to "android".
 */
package com.qualanor.android.models

data class UserCreate(
        var email: String,
        var firstName: String,
        var lastName: String,
        var photo: String,
        var gender: String?,
        var age: Int,
        var pagesRead: Int = 0,
        var booksRead: Int = 0,
        var createdBy: String = "android",
        var updatedBy: String = "android"
)

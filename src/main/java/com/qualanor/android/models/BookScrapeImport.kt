/*
 * Pairs an optional URL with a required source string. Both properties are mutable.
 */
package com.qualanor.android.models

class BookScrapeImport(
    var url: String?,
    var source: String
)

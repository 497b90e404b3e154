/*
 * Holds a stream's id, mutable title, item list and optional continuation string. Each Item nests
 * its Content, an optional summary, an Origin, an optional alternate Src list and a Visual.
 */
package com.qualanor.android.models

class FeedlyStream(
        val id: String,
        val items: ArrayList<FeedlyStream.Item>,
        val continuation: String?,
        var title: String?
) {

    data class Origin(
            val htmlUrl: String
    )

    data class Visual(
            val url: String
    )

    class Src(
            val href: String?,
            val type: String?) {
        companion object {
            /**
             * Standard MIME type string for HTML.
             */
            const val TYPE_HTML = "text/html"
        }
    }

    data class Content(
            val content: String
    )

    /**
     * Only visual is var, so it alone can be replaced after construction.
     */
    data class Item(
            val content: Content,
            val title: String,
            val summary: Content?,
            val origin: Origin,
            val alternate: List<Src>?,
            var visual: Visual?
    )
}

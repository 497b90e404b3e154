/*
 * Turns an incoming link into an explicit intent and launches it, showing no screen of its own.
 * onCreate hands the intent's data URI to resolve, which takes the section from the qualanor
 * scheme's host or, for web links on the app's domain, from the first path segment. resolve then
 * matches the rest of the path and query against a fixed set of routes. The import service that
 * isLocalService names is started as a service, and every other target as an activity. The
 * activity finishes on every path, whether or not a route matched.
 */
package com.qualanor.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.qualanor.android.book.BookDetail
import com.qualanor.android.common.BooksByAuthorIdPopup
import com.qualanor.android.common.BooksByGenrePopup
import com.qualanor.android.common.CuratedListPopup
import com.qualanor.android.goodreads.ImportService
import com.qualanor.android.listing.Listing
import com.qualanor.android.login.FirebaseLoginPopup
import com.qualanor.android.login.FirebaseRegisterPopup
import com.qualanor.android.login.Login
import com.qualanor.android.models.AnalyticsPost

class DeepLink : Activity() {
    companion object    {
        const val TAG = "DeepLink"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both the intent and its data URI must be present; if either is missing, control falls
        // through to the warning below.
        intent?.let {
            val uri = intent.data

            uri?.let {
                Log.d(TAG, "Received: $uri")

                var result = resolve(it)

                result?.let {
                    // Every intent resolve returns is built with an explicit class, so component
                    // is always set here, and its class name decides between service and activity.
                    if (isLocalService(it.component!!.className)) {
                        startService(it)
                    } else {
                        // A caller's request for a result (Login's email sign-in) goes on to the screen opened.
                        startActivity(it.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                    }
                } ?: Log.w(TAG, "Missing or unsupported deeplink provided")

                // Finishing right after the launch keeps this trampoline off the back stack, and
                // the return skips the no-intent warning.
                finish()
                return
            }
        }

        Log.w(TAG, "No intent provided")

        finish()
    }

    /**
     * Returns null for any link that no route accepts, and the caller then only logs a warning.
     * The segment list is copied because the web branch removes from it.
     */
    fun resolve(uri: Uri): Intent? {
        val segments = ArrayList(uri.pathSegments)
        // Web links carry the section as the first path segment instead of the host
        val host = when {
            uri.scheme == "qualanor" -> uri.host
            // Removing the first segment makes a web link's remaining path the same as the custom
            // scheme's: a web path of /book/42 gives host book and segments [42].
            !uri.host.isNullOrEmpty() && uri.host!!.endsWith("readerapp.example") && segments.size > 0 -> {segments.removeAt(0)}
            else -> ""
        }

        // A null host, such as a qualanor link with no host, skips every route, and an empty host
        // matches none of them.
        host?.let {
            when (it) {
                QualaNorFCM.DATA_SECTION -> {
                    if (segments.size == 1) {
                        val section = segments[0]
                        var id = -1
                        var type = ""

                        val tabId = when (section)  {
                            "home" -> {
                                uri.getQueryParameter("type")?.let { type = it }
                                // A missing or non-numeric id leaves -1 and a missing type leaves
                                // an empty string, and both are still sent to Listing.
                                uri.getQueryParameter("id")?.toIntOrNull()?.let { id = it }
                                R.id.home
                            }

                            "community" -> {
                                uri.getQueryParameter("type")?.let { type = it }
                                uri.getQueryParameter("id")?.toIntOrNull()?.let { id = it }
                                R.id.community
                            }

                            "discover" -> R.id.explore
                            "profile" -> R.id.profile
                            else -> -1
                        }

                        // An unknown section name leaves -1 and falls through to the final null.
                        if (tabId > -1) {
                            val openIntent = Intent(this, Listing::class.java)
                            openIntent.putExtra("extra_initial_select", tabId)
                            openIntent.putExtra("extra_push_type", type)
                            openIntent.putExtra("extra_push_itemid", id)

                            return openIntent
                        }
                    }
                }
                "book" -> {
                    if (segments.size == 1) {
                        // A non-numeric id returns nothing, and analytics are posted only once the
                        // id parses.
                        val bookId = segments[0].toIntOrNull()

                        bookId?.let {
                            postAnalytics(AnalyticsPost("Book Details", "book_id: $it", "click", "external_share", null, null, 0), this)

                            val intent = Intent(this, BookDetail::class.java)
                            intent.putExtra("id", it)

                            return intent
                        }
                    }
                }
                "discussion", "bookclub" -> { // bookclub: the path of a shared club's link
                    if (segments.size == 1) {
                        val discussionId = segments[0].toIntOrNull()

                        discussionId?.let {
                            postAnalytics(AnalyticsPost("Discussion", "discussion_id: $it", "click", "external_share", null, null, 0), this)

                            // Unlike a section link, this sets no push type, so Listing gets only
                            // the tab and the item id.
                            val openIntent = Intent(this, Listing::class.java)
                            openIntent.putExtra("extra_initial_select", R.id.home)
                            openIntent.putExtra("extra_push_itemid", it) // Home opens the club's chat

                            return openIntent
                        }
                    }
                }
                "books" -> {
                    // Needs a kind and an id, and an optional third segment carries the title, so
                    // books/genres/5/Fantasy opens genre 5 titled Fantasy. An id that is not a
                    // number returns null at once.
                    if (segments.size > 1) {
                        if (segments[0] == "genres") {
                            val id = segments[1].toIntOrNull() ?: return null
                            val intent = Intent(this, BooksByGenrePopup::class.java)
                            intent.putExtra("genre_id", id)
                            if (segments.size > 2) {
                                intent.putExtra("genre_title", segments[2])
                            }

                            return intent
                        } else if (segments[0] == "authors") {
                            val id = segments[1].toIntOrNull() ?: return null
                            val intent = Intent(this, BooksByAuthorIdPopup::class.java)
                            intent.putExtra("author_id", id)
                            if (segments.size > 2) {
                                intent.putExtra("author_title", segments[2])
                            }

                            return intent
                        }
                    }
                }
                QualaNorFCM.DATA_CURATED_LIST -> {
                    try {
                        // An empty path or a non-numeric id throws here; the catch logs it and the
                        // route falls through to null.
                        val listId = segments[0].toInt()

                        val intent = Intent(this, CuratedListPopup::class.java)
                        intent.putExtra("list_id", listId)

                        return intent
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "goodreads" -> {
                    if (segments.size > 0) {
                        if (segments[0] == "import") {
                            // This is the only target that is a service, and onCreate sends it to
                            // startService through isLocalService.
                            return Intent(this, ImportService::class.java)
                        }
                    }
                }
                "register" -> {
                    // Every path under register opens the same popup.
                    return Intent(this, FirebaseRegisterPopup::class.java)
                }
                "login" -> {
                    if (segments.size > 0) {
                        if (segments[0] == "firebase") {
                            return Intent(this, FirebaseLoginPopup::class.java)
                        }
                    }
                    // Every login path other than login/firebase, including an empty one, opens
                    // the plain login screen.
                    return Intent(this, Login::class.java)
                }
                "useractivity" -> {
                    // This route always returns the user-activity tab, and the achievement id is
                    // only an optional extra.
                    val activityIntent = Intent(this, Listing::class.java)
                    activityIntent.putExtra("extra_initial_select", R.id.useractivity)

                    if (segments.size == 2 && segments[0] == "achievement") {
                        try {
                            // A non-numeric achievement id is logged and dropped, and the tab
                            // still opens.
                            val achievementId = segments[1].toInt()

                            activityIntent.putExtra("extra_useractivity_achievement", achievementId)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    return activityIntent
                }
            }
        }

        return null
    }

    /**
     * Compares fully qualified class names, so a resolved component counts as a service only if
     * its class is listed here.
     */
    fun isLocalService(className: String) : Boolean {
        return arrayOf(ImportService::class.java.name).contains(className)
    }
}

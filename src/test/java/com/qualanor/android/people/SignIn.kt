/*
 * Gathers, depth first, the text of each visible TextView under a view, so tests can compare a
 * screen's content with an expected list.
 */
package com.qualanor.android.people

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicReference

/** The texts of the shown TextViews under v, in layout order. */
fun texts(v: View): List<String> = when {
    // A view that is INVISIBLE or GONE drops its whole subtree, though only each view's own
    // visibility is checked, not its parents'.
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

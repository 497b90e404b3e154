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

/**
 * Signs a seeded reader in as Login does after an email sign-in: the Firebase stand-in signs in,
 * then User.create stores the reader's id, email and API token. Also clears the static state the
 * follow buttons and the API client keep across tests.
 */
fun AppTest.signIn(email: String = "ada@readerapp.example", password: String = "secret1"): App {
    DiscussionFollowButton.following.clear()
    DiscussionFollowButton.refreshCallbacks.clear()
    DiscussionFollowButton.followingRefreshed = false
    DiscussionFollowButton.followingRefreshing = false
    QualaNor.hasInternet = true

    val app = RuntimeEnvironment.getApplication() as App
    app.auth.signInWithEmailAndPassword(email, password)
    settle { app.auth.currentUser != null }
    val failed = AtomicReference<Boolean>()
    User.create(email, app) { failed.set(it) }
    assertTrue("sign-in of $email", settle { failed.get() == false })
    return app
}

/** The texts of the shown TextViews under v, in layout order. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

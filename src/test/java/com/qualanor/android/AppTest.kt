package com.qualanor.android

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.qualanor.android.common.DiscussionFollowButton
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * Base of the job tests: the stand-in server runs once per test JVM on the port the app's settings
 * name (res/values/config.xml), with its data, the in-process Firestore and the app's process-wide
 * follow and connectivity state reset before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun resetStandIns() {
        // Retrofit hands its callbacks to the main looper only where it finds Android's VM, as on a
        // device; it decides once, when its Platform class is first loaded.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        StubServer.start(PORT)
        StubServer.reset()
        FirebaseFirestore.reset()
        DiscussionFollowButton.following.clear()
        DiscussionFollowButton.refreshCallbacks.clear()
        DiscussionFollowButton.followingRefreshed = false
        DiscussionFollowButton.followingRefreshing = false
        QualaNor.hasInternet = true
        // A device creates the manifest's providers as the process starts, and Picasso takes its
        // context from its own; Robolectric creates one when a resolver first asks for it.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.qualanor.android.com.squareup.picasso")?.close()
    }

    /**
     * Signs a seeded reader in as Login does after an email sign-in: the Firebase stand-in signs in,
     * then User.create stores the reader's id, email and API token.
     */
    fun signIn(email: String = "ada@readerapp.example", password: String = "secret1"): App {
        val app = RuntimeEnvironment.getApplication() as App
        val auth = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        settle { auth.isComplete }
        var failed: Boolean? = null
        User.create(email, app) { failed = it }
        assertTrue("sign-in of $email", settle { failed == false } && app.BSUserId > 0)
        return app
    }

    /**
     * Runs the main looper, moving its clock on in small steps, while the HTTP calls finish on their
     * own threads; returns as soon as done() holds, or after at most seconds of real time.
     */
    fun settle(seconds: Long = 5, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    companion object {
        const val PORT = 18080
    }
}

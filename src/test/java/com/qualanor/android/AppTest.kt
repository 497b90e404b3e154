package com.qualanor.android

import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * Base of the job tests: the stand-in server runs once per test JVM on the port the app's settings
 * name (res/values/config.xml), with its data and the in-process Firestore reset before each test.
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

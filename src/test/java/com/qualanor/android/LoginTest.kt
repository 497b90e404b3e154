package com.qualanor.android

import android.os.Looper
import android.view.View
import com.qualanor.android.login.Login
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Test
    fun launcherShowsSignInButtonsWithoutSession() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // Login waits up to 2 s for a Facebook token before it shows the buttons.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        for (id in listOf(R.id.fb, R.id.google, R.id.firebase, R.id.firebase_login)) {
            assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
        }
    }
}

package com.qualanor.android

import android.view.View
import com.qualanor.android.login.Login
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {

    @Test
    fun launcherShowsSignInButtonsWithoutSession() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // Login waits up to 2 s for a Facebook token before it shows the buttons.
        settle(3)

        for (id in listOf(R.id.fb, R.id.google, R.id.firebase, R.id.firebase_login)) {
            assertEquals(View.VISIBLE, login.findViewById<View>(id).visibility)
        }
    }
}

package com.qualanor.android.onboarding

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.qualanor.android.AppTest
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.listing.Listing
import com.qualanor.android.login.Login
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

class OnboardingTest : AppTest() {

    @Before
    fun freshProcess() {
        Main.created = false
    }

    /** Signs in through the Firebase stand-in and lets Login do the rest; returns what Login starts. */
    fun signIn(email: String, password: String): Intent {
        val task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        settle { task.isComplete }
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        var next: Intent? = null
        settle(20) { next = shadowOf(login).nextStartedActivity; next != null }
        return next!!
    }

    fun server(path: String): JsonElement {
        val c = URL(StubServer.base() + "v1/" + path).openConnection()
        c.setRequestProperty("x-api-key", StubServer.API_KEY)
        return JsonParser.parseString(c.getInputStream().reader().readText())
    }

    fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf()

    fun tap(act: Onboarding, label: String) {
        settle(10) { texts(act.window.decorView).any { it.text == label && it.isShown } }
        texts(act.window.decorView).first { it.text == label && it.isShown }.let {
            var v: View = it
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
        }
    }

    @Test
    fun newReaderPicksGenresAndBadgesThenLandsOnListing() {
        val intent = signIn("dev@readerapp.example", "secret4")
        assertEquals(Onboarding::class.java.name, intent.component!!.className)

        val onboarding = Robolectric.buildActivity(Onboarding::class.java, intent).setup().get()
        tap(onboarding, "Fantasy")
        assertFalse(onboarding.go_on.isEnabled)
        tap(onboarding, "Mystery")
        assertTrue(onboarding.go_on.isEnabled)
        onboarding.go_on.performClick()

        settle(10) { !onboarding.go_on.isEnabled }
        for (badge in listOf("Page-turner", "Cozy")) tap(onboarding, badge)
        assertFalse(onboarding.go_on.isEnabled)
        tap(onboarding, "Tearjerker")
        assertTrue(onboarding.go_on.isEnabled)
        onboarding.go_on.performClick()

        var next: Intent? = null
        settle(20) { next = shadowOf(onboarding).nextStartedActivity; next != null }
        assertEquals(Listing::class.java.name, next!!.component!!.className)
        val dev = server("users/dev@readerapp.example").asJsonObject.getAsJsonObject("user")
        assertEquals(setOf(1, 2, 5), dev.getAsJsonArray("genres").map { it.asJsonObject["id"].asInt }.toSet())
        assertEquals(setOf(1, 2, 4), dev.getAsJsonArray("bookbadges").map { it.asJsonObject["id"].asInt }.toSet())
        assertTrue(dev["onboarding_completed"].asBoolean)
        assertEquals(3, server("users/4/recommendedbooklists").asJsonArray.size())
        // A later start goes straight to Listing.
        assertEquals(Listing::class.java.name, signIn("dev@readerapp.example", "secret4").component!!.className)
    }
}

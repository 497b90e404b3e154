/*
 * Drives a new reader from sign-in through the genre step and the badge step of Onboarding, then
 * checks what the stub server stored for them. Login's started Intent builds the Onboarding
 * screen. Taps toggle picks, and go_on's enabled state shows whether the step has enough picks.
 * After both steps the test reads the saved user and their recommendations from the server, then
 * signs in again to see Login route past onboarding.
 */
package com.qualanor.android.onboarding

import com.qualanor.android.listing.Listing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class OnboardingTest : ReaderTest() {

    @Test
    fun newReaderPicksGenresAndBadgesThenLandsOnListing() {
        // Login is asserted to start Onboarding, and the same Intent, with its extras, then builds
        // that screen.
        val intent = signInThroughLogin("dev@readerapp.example", "secret4")
        assertEquals(Onboarding::class.java.name, intent.component!!.className)

        val onboarding = Robolectric.buildActivity(Onboarding::class.java, intent).setup().get()
        tap(onboarding, "Fantasy")
        assertFalse(onboarding.go_on.isEnabled)
        tap(onboarding, "Mystery")
        assertTrue(onboarding.go_on.isEnabled)
        tap(onboarding, "Mystery") // picked again: left out, below the minimum
        assertFalse(onboarding.go_on.isEnabled)
        tap(onboarding, "Mystery")
        onboarding.go_on.performClick()

        // go_on turning off again is the sign the genre step was accepted and the badge step
        // started with nothing picked.
        settle(10) { !onboarding.go_on.isEnabled }
        // Two badges leave go_on off and a third turns it on, so the badge step needs three picks
        // where the genre step needed two.
        for (badge in listOf("Page-turner", "Cozy")) tap(onboarding, badge)
        assertFalse(onboarding.go_on.isEnabled)
        tap(onboarding, "Tearjerker")
        assertTrue(onboarding.go_on.isEnabled)
        onboarding.go_on.performClick()

        assertEquals(Listing::class.java.name, started(onboarding).component!!.className)
        val dev = server("users/dev@readerapp.example").asJsonObject.getAsJsonObject("user")
        // The ids are compared as sets, so the order the server keeps them in does not matter.
        assertEquals(setOf(1, 2, 5), dev.getAsJsonArray("genres").map { it.asJsonObject["id"].asInt }.toSet())
        assertEquals(setOf(1, 2, 4), dev.getAsJsonArray("bookbadges").map { it.asJsonObject["id"].asInt }.toSet())
        assertTrue(dev["onboarding_completed"].asBoolean)
        assertEquals(3, server("users/4/recommendedbooklists").asJsonArray.size())
        // A later start goes straight to Listing.
        assertEquals(Listing::class.java.name, signInThroughLogin("dev@readerapp.example", "secret4").component!!.className)
    }
}

/*
 * Hosts the two onboarding steps, genres and then reading, and saves the choices when the user
 * finishes. onCreate shows GenresFragment and reads the user's genre and badge maps from the
 * intent. The step fragments call genreClicked or badgeClicked to enable the continue button. The
 * button's tag records the current step, and onClick advances it. Finishing starts both saves;
 * onUserUpdated counts their callbacks and, once both have arrived, either opens Listing or shows
 * an error.
 */
package com.qualanor.android.onboarding

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.Typefaces
import com.qualanor.android.listing.Listing

class Onboarding : Main(), View.OnClickListener {

    val GENRES = "genres"
    val READING = "reading"
    var genresUpdated = false
    var badgesUpdated = false
    /**
     * Counts save callbacks received in the current attempt; the outcome is decided only when it
     * reaches 2.
     */
    var updatedCount = 0


    lateinit var go_on: TextView
    lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding)

        replaceFragment(GenresFragment())

        go_on = findViewById(R.id.go_on)
        // onClick reads this tag to tell which step the button advances.
        go_on.tag = GENRES
        go_on.setOnClickListener(this)
        go_on.typeface = Typefaces.get(this, "OpenSans-Light.ttf")
        // Stays disabled until genreClicked sees at least three genres.
        go_on.isEnabled = false

        progress = findViewById(R.id.progress)
        Log.d(TAG, "THIS IS MAIN " + (applicationContext as App).BSUserId)

        // Both extras must be present, because these non-null casts throw when an extra is
        // missing.
        user_genres = intent.getSerializableExtra(EXTRA_USER_GENRE) as HashMap<Int, String>
        user_badges = intent.getSerializableExtra(EXTRA_USER_BADGE) as HashMap<Int, String>
    }


    fun replaceFragment(f: Fragment) {
        supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.container, f)
                .commit()
    }

    override fun onClick(v: View) {
        // Ignores clicks while the button is disabled.
        if (!v.isEnabled) return

        val step = v.tag as String

        if (step == GENRES) {
            // This is the same threshold genreClicked uses: at least three genres.
            if (user_genres.size < 3)
                showSnack(v, R.string.onboarding_genres_min)
            else {
                replaceFragment(ReadingFragment())
                // Disabled again until badgeClicked sees at least three badges for the reading
                // step.
                v.isEnabled = false
                v.tag = READING
            }
        } else if (step == READING) {
            onOnboardingFinished()
        }
    }

    fun onOnboardingFinished() {
        progress.visibility = View.VISIBLE
        // A retry after a failed save starts the count and the flags afresh.
        updatedCount = 0
        genresUpdated = false
        badgesUpdated = false
        // Each save reports exactly once to onUserUpdated, whether it succeeds or fails.
        saveGenres()
        saveBadges()
    }

    fun onUserUpdated() {
        updatedCount += 1
        // The first callback only counts; the result waits for the second.
        if (updatedCount < 2)
            return

        // Example: if genres save but badges fail, the count still reaches 2, badgesUpdated is
        // false, and the snack shows. The enabled button then lets the user retry from a reset
        // state.
        if (genresUpdated && badgesUpdated) {
            updateUserOnboarding(true)
            // Listing opens only after the recommended lists are created; finish removes
            // onboarding from the back stack.
            createRecommendedLists(object : Runnable {
                override fun run() {
                    val intent = Intent(this@Onboarding, Listing::class.java)
                    startActivity(intent)
                    finish()
                }
            })
        } else {
            showSnack(progress, R.string.onboarding_user_update_error)
            progress.visibility = View.GONE
        }
    }

    fun genreClicked() {
        // A size above 2 means three or more genres.
        go_on.isEnabled = user_genres.size > 2
    }

    fun badgeClicked() {
        go_on.isEnabled = user_badges.size > 2
    }

    fun saveGenres() {
        updateGenres(object : SingleValueCallback<Boolean> {
            override fun onValue(success: Boolean?) {
                if (success != true) {
                    Log.e(TAG, "Error on while saving genres")
                } else {
                    genresUpdated = true
                }
                onUserUpdated()
            }
        })
    }

    fun saveBadges() {
        updateBadges(object : SingleValueCallback<Boolean> {
            override fun onValue(success: Boolean?) {
                if (success != true) {
                    Log.e(TAG, "Error on while saving badges")
                } else {
                    badgesUpdated = true
                }
                onUserUpdated()
            }
        })
    }

    companion object {

        const val PREF = "onboarding_completed_v1"
        const val TAG = "OnboardingLog"

        const val EXTRA_USER = "extra_user"
        const val EXTRA_USER_BADGE = "extra_user_badge"
        const val EXTRA_USER_GENRE = "extra_user_genre"
    }
}

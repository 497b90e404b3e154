package com.qualanor.android.discover

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.Main
import com.qualanor.android.models.User
import com.qualanor.android.services.QualaNor
import org.junit.Before
import java.util.concurrent.atomic.AtomicBoolean

/** Jobs of a signed-in reader: Ada (id 1) signs in as Login leaves her, through the Firebase stand-in and User.create. */
abstract class ReaderTest : AppTest() {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun signInAda() {
        Main.created = false
        signIn()
    }

    /** The texts the reader sees under v. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

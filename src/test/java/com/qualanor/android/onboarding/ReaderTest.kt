package com.qualanor.android.onboarding

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.qualanor.android.AppTest
import com.qualanor.android.Main
import com.qualanor.android.login.Login
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Base of the onboarding and profile tests: a reader signs in as the app signs one in. */
abstract class ReaderTest : AppTest() {

    @Before
    fun freshProcess() {
        Main.created = false
        // FileProvider keeps each authority's roots, with the data folder of an earlier test.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Signs in through the Firebase stand-in and lets Login do the rest; returns what Login starts. */
    fun signInThroughLogin(email: String, password: String): Intent {
        val task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        settle { task.isComplete }
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        var next: Intent? = null
        settle(20) { next = shadowOf(login).nextStartedActivity; next != null }
        return next!!
    }

    /** Asks the stand-in server directly, as the app's API key does. */
    fun server(path: String, method: String = "GET", body: String? = null): JsonElement {
        val c = URL(StubServer.base() + "v1/" + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("x-api-key", StubServer.API_KEY)
        body?.let { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.write(it.toByteArray()) }
        return JsonParser.parseString(c.getInputStream().reader().readText())
    }

    fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOf()

    fun tap(act: android.app.Activity, label: String) {
        settle(10) { texts(act.window.decorView).any { it.text == label && it.isShown } }
        texts(act.window.decorView).first { it.text == label && it.isShown }.let {
            var v: View = it
            while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
        }
    }


    /** The next Activity the app starts, once it has started one. */
    fun started(act: android.app.Activity): Intent {
        var next: Intent? = null
        settle(20) { next = shadowOf(act).nextStartedActivity; next != null }
        return next!!
    }
}

package com.qualanor.android.book

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.qualanor.android.App
import com.qualanor.android.AppTest
import com.qualanor.android.DeepLink
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL

class BookPageTest : AppTest() {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun freshProcess() {
        mainThreadCallbacks()
        Main.created = false
    }

    /**
     * Retrofit 2.9 calls back on the main looper only when java.vm.name is "Dalvik", as on a device.
     * It picks its platform once, so this makes it pick the device's before the app builds a client.
     */
    fun mainThreadCallbacks() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform", true, AppTest::class.java.classLoader)
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /** Signs in as a seeded reader the way Login leaves it: Firebase account, then the app's user. */
    fun signIn(email: String, password: String) {
        val auth = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        settle { auth.isComplete }
        var done = false
        User.create(email, app) { done = true }
        assertTrue(settle { done } && app.BSUserId > 0)
    }

    /** Reads the stand-in server's answer to a GET of the app's API. */
    fun api(path: String) = (URL(StubServer.base() + "v1/" + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("x-api-key", StubServer.API_KEY)
        JsonParser.parseReader(inputStream.reader())
    }

    /** The book ids on each of the reader's shelves, by shelf type. */
    fun shelves(userId: Int): Map<String, List<Int>> = (api("users/$userId/userbooklists") as JsonArray)
        .map { it.asJsonObject }
        .groupBy({ it["type"].asString }, { l -> l["books"].asJsonArray.map { it.asJsonObject["id"].asInt } })
        .mapValues { it.value.flatten() }

    fun openBook(intent: Intent): BookDetail {
        val act = Robolectric.buildActivity(BookDetail::class.java, intent).setup().get()
        settle { page(act).book != null && page(act).comments.adapter != null }
        return act
    }

    fun page(act: BookDetail): BookDetailFragment = act.supportFragmentManager.fragments
        .filterIsInstance<BookDetailFragment>().first { it.bookId == act.bookList[act.pager.currentItem] }

    fun deepLink(link: String): Intent {
        Robolectric.buildActivity(DeepLink::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bookLinkShowsTheBookPage() {
        signIn("ada@readerapp.example", "secret1")
        val act = openBook(deepLink("qualanor://book/2"))
        val page = page(act)

        assertEquals("Lanterns over Veln", page.title.text.toString())
        assertEquals("Mara Ellison", page.author.text.toString())
        assertEquals(app.getString(R.string.book_list_read), page.list.text.toString())
        assertTrue(page.list.isSelected && act.toolbar.favorite.isSelected)
        assertEquals("2 " + app.getString(R.string.book_detail_readers), page.readersView.text.toString())
        assertEquals(1, page.comments.adapter!!.itemCount)
        assertEquals(android.view.View.VISIBLE, page.badgesPager.visibility)
    }
}

package com.qualanor.android.people

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.AppTest
import com.qualanor.android.R
import com.qualanor.android.common.UserDetailPopup
import com.qualanor.android.common.UserFollowButton
import com.qualanor.android.common.UserListPopup
import com.qualanor.android.models.UserCreate
import com.qualanor.android.services.QualaNor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
class ReaderProfileTest : AppTest() {

    val app get() = RuntimeEnvironment.getApplication()
    val api get() = QualaNor().client(app, null)

    fun profile(key: String, value: Any): UserDetailPopup {
        val intent = Intent(app, UserDetailPopup::class.java).putExtra("origin", "test")
        if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        return Robolectric.buildActivity(UserDetailPopup::class.java, intent).setup().get()
    }

    fun shown(popup: UserDetailPopup): RecyclerView {
        val recycler = popup.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(settle { recycler.adapter != null && recycler.childCount > 0 })
        return recycler
    }

    fun followButton(popup: UserDetailPopup): UserFollowButton =
        shown(popup).findViewById<UserFollowButton>(R.id.follow).also { b -> settle { b.text != "..." } }

    fun followingIds(userId: Int) = api.following(userId).execute().body()!!.map { it.id }

    // J33: Ada opens Ben's profile by his email.
    @Test
    fun readerProfileShowsStatsBioBooksInCommonAndShelves() {
        signIn()
        val recycler = shown(profile("email", "ben@readerapp.example"))
        assertEquals(listOf("Ben Okafor", "Mysteries on the train.", "3", "Books", "1", "Followers", "1", "Following",
            "Following", "2 books in common", "Read (3)", "Reading (1)"), texts(recycler))
    }

    // By id, on her own profile: no follow button and no books in common; her Instagram link opens.
    @Test
    fun ownProfileByIdHidesFollowAndOpensSocialLink() {
        val app = signIn()
        val recycler = shown(profile("userId", 1))
        assertEquals(View.GONE, recycler.findViewById<View>(R.id.follow).visibility)
        assertFalse(texts(recycler).any { it.contains("in common") })
        assertEquals(View.GONE, recycler.findViewById<View>(R.id.twitter).visibility)
        recycler.findViewById<View>(R.id.instagram).performClick()
        // From the Application context the Custom Tab can't start, so openUrl falls back to a chooser.
        val started = shadowOf(app).nextStartedActivity
        val view = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: started
        assertEquals("https://instagram.com/ada_reads", view.data.toString())
    }

    // A reader with no lists gets the empty row; an unknown reader the error view.
    @Test
    fun emptyShelvesAndUnknownReaderShowTheirStates() {
        signIn()
        api.userCreate(UserCreate("eve@readerapp.example", "Eve", "Stone", "", null, 0)).execute()
        val recycler = shown(profile("email", "eve@readerapp.example"))
        assertEquals("Eve Stone has no books on their lists yet.", texts(recycler).last())

        val missing = profile("email", "nobody@readerapp.example")
        val error = missing.findViewById<View>(R.id.error)
        assertTrue(settle { error.visibility == View.VISIBLE })
        assertTrue(texts(error).contains(missing.getString(R.string.error_no_internet)))
    }

    // J34: Ada follows Chloe from her profile, then unfollows her.
    @Test
    fun followThenUnfollowFlipsLabelAndServerLists() {
        signIn()
        val follow = followButton(profile("userId", 3))
        assertEquals("Follow", follow.text)

        follow.performClick()
        assertTrue(settle { follow.text == "Following" })
        assertTrue(3 in followingIds(1))
        assertTrue(api.followers(3).execute().body()!!.any { it.toUser().id == 1 })

        follow.performClick()
        assertTrue(settle { follow.text == "Follow" })
        assertFalse(3 in followingIds(1))
    }

    // A refused unfollow keeps the label and tells the reader.
    @Test
    fun failedUnfollowKeepsFollowingAndShowsError() {
        signIn()
        val popup = profile("email", "ben@readerapp.example")
        val follow = followButton(popup)
        assertEquals("Following", follow.text)
        api.unfollow(1, 2).execute() // gone elsewhere, so the app's unfollow is refused

        follow.performClick()
        assertTrue(settle { follow.text == "Following" })
        assertTrue(settle { texts(popup.window.decorView).contains(popup.getString(R.string.user_detail_follow_error)) })
    }

    // J35: the header tiles open the readers Chloe follows and her followers (none).
    @Test
    fun headerTilesOpenFollowingAndFollowersLists() {
        val app = signIn()
        val recycler = shown(profile("userId", 3))

        recycler.findViewById<View>(R.id.following).performClick()
        val following = Robolectric.buildActivity(UserListPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(settle { following.findViewById<View>(R.id.recycler) != null }) // the list's fragment is added once the list has come
        val list = following.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(settle { list.childCount > 0 })
        assertEquals("Ada Reyes", texts(list).first())
        assertTrue(texts(following.toolbar).contains("Following"))

        recycler.findViewById<View>(R.id.followers).performClick()
        val followers = Robolectric.buildActivity(UserListPopup::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(settle { followers.findViewById<View>(R.id.error) != null }) // the list's fragment is added once the list has come
        val error = followers.findViewById<View>(R.id.error)
        assertTrue(settle { error.visibility == View.VISIBLE })
        assertTrue(texts(error).contains(followers.getString(R.string.error_no_results)))
    }
}

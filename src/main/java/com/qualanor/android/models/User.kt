/*
 * Defines the app's user record, which can be passed between Android components as a Parcelable,
 * and the steps that register the signed-in person with the QualaNor backend. create picks a
 * sign-in source and hands off to one of createFromFirebase, createFromFacebook or
 * createFromGoogle. Each of these builds a UserCreate, removes the stored email preference and
 * enqueues api.userCreate with a callback built by apiCallback. On a successful response
 * afterCreate stores the user's email, photo, name and id in default shared preferences, then
 * passes the server token and the caller's callback to App.firebaseAuth. Failures end in
 * callback(true).
 */
package com.qualanor.android.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.preference.PreferenceManager
import android.util.Log
import com.qualanor.android.App
import com.qualanor.android.QualaNorFS
import com.qualanor.android.R
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.emojiParse
import com.qualanor.android.login.Facebook
import com.qualanor.android.login.Google
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

class User(
    var id: Int,
    var email: String,
    var first_name: String?,
    var last_name: String?,
    var bio: String?,
    var photo: String,
    var age: Int,
    var gender: String?,
    var pages_read: Int,
    var books_read: Int,
    var genres: ArrayList<Genre>,
    var bookbadges: ArrayList<Badge>,
    val social_media: UserSocialMedia?,
    var following: Int,
    var followers: Int,
    var books_count: Int,
    var roles: String?,
    var onboarding_completed: Boolean,
    var username: String?
) : Parcelable {

    init {
        // This init block also runs for the Parcel constructor, so it applies to every User
        // created, not only to API payloads.
        // Without a username, fall back to the full name
        if (username != null) {
            // Both branches pass the name through emojiParse; for example, a null username with
            // first_name "Ana" and last_name "Lee" becomes emojiParse("Ana Lee").
            this.username = emojiParse(username!!)
        } else {
            this.username = emojiParse("${this.first_name} ${this.last_name}")
        }
    }

    /**
     * The reads must follow exactly the order and types used by writeToParcel. Email and photo are
     * forced non-null, so a parcel holding null in either slot throws here. The onboarding flag is
     * read with readValue to pair with writeValue.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        ArrayList<Genre>().apply {
            parcel.readList(this, Genre::class.java.classLoader)
        },
        ArrayList<Badge>().apply {
            parcel.readList(this, Badge::class.java.classLoader)
        },
        parcel.readParcelable(UserSocialMedia::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(null) as Boolean,
        parcel.readString()

    ) {
    }

    companion object {
        const val TAG: String = "UserLog"
        const val GENDER_F: String = "F"
        const val GENDER_M: String = "M"
        const val GENDER_U: String = "U"

        /**
         * A Firebase account counts only if its email is non-empty; a null email becomes "" and
         * the check falls through to Facebook, then Google. With none signed in, the callback gets
         * true at once, and the email argument is only logged.
         */
        fun create(email: String, context: Context, callback: (Boolean) -> Unit) {
            val fb = Facebook()
            val google = Google(context)
            val auth = FirebaseAuth.getInstance()

            // Prefer the Firebase account, then Facebook, then Google
            if ((auth.currentUser?.email ?: "").isNotEmpty()) {
                createFromFirebase(context, auth.currentUser!!, callback)
            } else if (fb.loggedIn()) {
                createFromFacebook(context, fb, callback)
            } else if (google.loggedIn()) {
                createFromGoogle(context, google, callback)
            } else {
                Log.e(TAG, "Can't create logged out user: $email")
                callback(true)
            }
        }

        /**
         * The preference edit uses apply, so it is written asynchronously and is not awaited
         * before firebaseAuth starts. The caller's callback is handed to App.firebaseAuth rather
         * than called here.
         */
        fun afterCreate(context: Context, user: User, token: String, callback: (Boolean) -> Unit) {
            val fs = QualaNorFS()
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_user_email), user.email)
                .putString(context.getString(R.string.pref_user_pic), user.photo)
                .putString(
                    context.getString(R.string.pref_user_name),
                    emojiParse("${user.first_name} ${user.last_name}")
                )
                .putInt(context.getString(R.string.pref_user_id), user.id)
                .apply()

            (context.applicationContext as App).firebaseAuth(token, callback)
            // The online status is set only for a positive id, so a user with id 0 or a negative
            // id is never marked online.
            if (user.id > 0) {
                fs.setOnlineUserStatus(true, user.id)
            }
        }

        fun apiCallback(context: Context, email: String, callback: (Boolean) -> Unit): Callback<ApiUser> {
            return object : Callback<ApiUser> {
                override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                    // A non-2xx response and a 2xx response with an empty body both go through
                    // onFailure, so every failure logs once and calls the callback with true.
                    if (!resp.isSuccessful) {
                        onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                        return
                    }
                    val payload = resp.body()
                    if (payload != null) {
                        afterCreate(context, payload.user, payload.token, callback)
                    } else {
                        onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    }
                }

                override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                    Log.d(TAG, "userCreate:$t")
                    callback(true)
                }
            }
        }

        fun createFromFacebook(context: Context, fb: Facebook, callback: (Boolean) -> Unit) {
            Log.d(TAG, "createFromFacebook")
            fb.profile(object : SingleValueCallback<JSONObject?> {
                override fun onValue(me: JSONObject?) {
                    val obj = me ?: JSONObject()
                    Log.d(TAG, "createFromFacebook: $obj")
                    // A birthday of "04/12/1990" splits to a last part of "1990", which has four
                    // characters, so age becomes the current year minus 1990. A birthday of
                    // "04/12" leaves "12" as the last part, and age stays 0.
                    val birthday = obj.optString("birthday", null)
                    var age = 0

                    if (birthday != null) {
                        val year = birthday.split("/").last()
                        if (year.length == 4) {
                            age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(year)
                        }
                    }

                    // Only "female" and "male" map to the GENDER_F and GENDER_M codes; any other
                    // value or a missing gender sends null. The Google and Firebase paths send ""
                    // instead.
                    val gender = when (obj.optString("gender", null)) {
                        "female" -> GENDER_F
                        "male" -> GENDER_M
                        else -> null
                    }

                    // A missing Facebook profile is replaced by an empty JSONObject, so every
                    // field falls back to its default and the request is still sent with an empty
                    // email.
                    val email = obj.optString("email", "")
                    val userCreate = UserCreate(
                        email = email,
                        firstName = obj.optString("first_name", ""),
                        lastName = obj.optString("last_name", ""),
                        photo = obj.optString("profile_pic", ""),
                        gender = gender,
                        age = age
                    )
                    // Removing the stored email before the request means the key is written again
                    // only if afterCreate runs after a successful response.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .remove(context.getString(R.string.pref_user_email)).apply()
                    // The request is enqueued only once QualaNor signals through OnReady that its
                    // API methods are available.
                    QualaNor().api(context, object : OnReady<QualaNor.Methods> {
                        override fun ready(api: QualaNor.Methods) {
                            api.userCreate(userCreate).enqueue(apiCallback(context, email, callback))
                        }
                    })
                }
            })
        }

        fun createFromGoogle(context: Context, google: Google, callback: (Boolean) -> Unit) {
            val profile = google.profile()
            if (profile != null) {
                // The display name is split on single spaces. "Ana Maria Lee" gives first name
                // "Ana" and last name "Maria", and "Cher" gives "Cher" and "". A null display name
                // gives two empty names.
                val names = profile.displayName?.split(" ") ?: listOf("", "")
                val email = profile.email ?: ""
                val userCreate = UserCreate(
                    email = email,
                    firstName = names[0],
                    lastName = if (names.size > 1) names[1] else "",
                    photo = (profile.photoUrl?.toString() ?: ""),
                    gender = "",
                    age = 0
                )
                // As in the Facebook path, the stored email is cleared before the request so only
                // a successful afterCreate sets it again.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(context.getString(R.string.pref_user_email)).apply()
                QualaNor().api(context, object : OnReady<QualaNor.Methods> {
                    override fun ready(api: QualaNor.Methods) {
                        api.userCreate(userCreate).enqueue(apiCallback(context, email, callback))
                    }
                })
            }
        }

        fun createFromFirebase(context: Context, firebaseUser: FirebaseUser, callback: (Boolean) -> Unit) {
            // The names are split the same way as in createFromGoogle, taking only the first two
            // space-separated parts.
            val names = firebaseUser.displayName?.split(" ") ?: listOf("", "")
            val email = firebaseUser.email ?: ""
            val userCreate = UserCreate(
                email = email,
                firstName = names[0],
                lastName = if (names.size > 1) names[1] else "",
                photo = (firebaseUser.photoUrl?.toString() ?: ""),
                gender = "",
                age = 0
            )
            // Logs the request body as Gson renders it as JSON, including the email and photo URL.
            Log.d(TAG, "/userCreate <--- ${Gson().toJson(userCreate)}")
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(context.getString(R.string.pref_user_email)).apply()
            QualaNor().api(context, object : OnReady<QualaNor.Methods> {
                override fun ready(api: QualaNor.Methods) {
                    api.userCreate(userCreate).enqueue(apiCallback(context, email, callback))
                }
            })
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(parcel)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * When a name is non-null it is shown after emojiParse. The username was already passed
     * through emojiParse in init and is printed as stored.
     */
    override fun toString(): String {
        return "{ id: $id, email: '$email', " +
            (if (first_name != null) "first_name: '${emojiParse(first_name!!)}', " else null) +
            (if (last_name != null) "last_name: '${emojiParse(last_name!!)}', " else null) +
            "bio: '$bio', photo: '$photo', age: $age, gender: '$gender', " +
            "pages_read:$pages_read, books_read:$books_read, genres: $genres, " +
            "bookbadges: $bookbadges, social_media: $social_media, " +
            "following: $following, followers: $followers, books_count: $books_count, " +
            "roles: $roles, onboarding_completed: $onboarding_completed, " +
            "username: '$username'}"
    }

    /**
     * The order of these writes must mirror the reads in the Parcel constructor; adding or moving
     * a field means changing both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(email)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(bio)
        parcel.writeString(photo)
        parcel.writeInt(age)
        parcel.writeString(gender)
        parcel.writeInt(pages_read)
        parcel.writeInt(books_read)
        parcel.writeList(genres)
        parcel.writeList(bookbadges)
        // writeParcelable accepts a null social_media, and the constructor reads it back as null.
        parcel.writeParcelable(social_media, 0)
        parcel.writeInt(following)
        parcel.writeInt(followers)
        parcel.writeInt(books_count)
        parcel.writeString(roles)
        parcel.writeValue(onboarding_completed)
        parcel.writeString(username)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }
}

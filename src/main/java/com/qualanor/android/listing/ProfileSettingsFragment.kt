/*
 * Shows a user's profile for editing and saves each change to the backend, and also starts a
 * GoodReads book import. It loads the user once from shared preferences in onActivityCreated. It
 * then fills the editors and attaches listeners that push an edit when a field loses focus or an
 * editor action fires. Picture changes come from the camera, or from a gallery image that is
 * re-encoded on a background thread, and then go to uploadPic. The GoodReads import is a chain of
 * callbacks: check whether the user is already authorized, otherwise request tokens and open an
 * authorization popup. The popup's result produces an access token, and the import runs after
 * that. Fields such as camFile, the GoodReads tokens and retryAPI carry state between these
 * asynchronous steps.
 */
package com.qualanor.android.listing

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.dynamicLink
import com.qualanor.android.emojiParse
import com.qualanor.android.font
import com.qualanor.android.goodreads.GoodReadsAuthPopup
import com.qualanor.android.hideKbd
import com.qualanor.android.login.Login
import com.qualanor.android.models.ApiAuthPost
import com.qualanor.android.models.ApiAuthResponse
import com.qualanor.android.models.GoodReadsImport
import com.qualanor.android.models.User
import com.qualanor.android.models.UserProfileUpdate
import com.qualanor.android.models.UserUpdate
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.QualaNor.Methods
import com.qualanor.android.services.OnReady
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import org.apache.commons.text.StringEscapeUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment handles taps and the notification switch itself, while each text editor gets its
 * own focus and editor-action listener objects that call back into this fragment.
 */
class ProfileSettingsFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    companion object {
        const val TAG = "ProfileSettingsFragment"
        const val ARG_USER = "user"

        /**
         * These request codes are passed to startActivityForResult and matched in
         * onActivityResult, so each returning activity's result goes to the right handler.
         */
        const val REQ_CAM = 1
        const val REQ_GALLERY = 2
        const val REQ_AUTH = 3
    }

    /**
     * Made visible before every picture, profile field, name or username request started from this
     * fragment.
     */
    lateinit var progress: View

    lateinit var pic: SimpleDraweeView
    lateinit var picArea: View
    lateinit var name: EditText

    lateinit var username: EditText
    lateinit var username_error_label: TextView
    lateinit var bio_edit: EditText
    lateinit var website_edit: EditText
    lateinit var youtube_edit: EditText
    lateinit var twitter_edit: EditText
    lateinit var instagram_edit: EditText
    lateinit var notifications: SwitchCompat
    lateinit var goodreadsView: View
    lateinit var goodreads: TextView
    lateinit var goodreadsSep: View
    lateinit var badges: TextView
    lateinit var genres: TextView
    lateinit var notForMe: TextView
    lateinit var logout: TextView
    lateinit var share: TextView
    lateinit var about: TextView
    lateinit var contact: TextView

    /**
     * Set only in onActivityCreated; changeUsername and updateUsername compare the current field
     * text against it to skip unchanged values.
     */
    lateinit var user: User
    /**
     * Temp file the camera app writes into; kept in a field because the capture finishes in
     * another activity and only onActivityResult can then upload it.
     */
    var camFile: File? = null
    /**
     * Allows exactly one repeat of generateApiToken after a 502. It is cleared when that retry is
     * used, and set back to true on success or on final failure.
     */
    var retryAPI: Boolean = true
    /**
     * The loaded user's id, 0 until onActivityCreated runs; every GoodReads request sends it.
     */
    var bsUserId: Int = 0
    /**
     * Returned by the GoodReads "request" step and sent back unchanged in the "access" step by
     * generateApiToken.
     */
    var accessToken: String? = null
    var secretToken: String? = null
    /**
     * Holds the "grtoken" extra delivered by the authorization popup through onActivityResult.
     */
    var oauthToken: String? = null

    /**
     * Binds every view the fragment later reads or listens to, and applies the OpenSans-Light font
     * to editors and their labels; labels are styled but not kept in fields. The layout is
     * inflated without attaching to container, as fragments require.
     */
    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = li.inflate(R.layout.profile_settings, container, false)
        val ctx = v.context
        pic = v.findViewById(R.id.pic)
        picArea = v.findViewById(R.id.pic_area)
        name = v.findViewById(R.id.name)
        font(ctx, name, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.name_label), "OpenSans-Light.ttf")
        username_error_label = v.findViewById(R.id.username_error_label)
        font(ctx, username_error_label, "OpenSans-Light.ttf")
        username = v.findViewById(R.id.username)
        font(ctx, username, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.username_label), "OpenSans-Light.ttf")
        bio_edit = v.findViewById(R.id.bio_edit)
        font(ctx, bio_edit, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.bio_label), "OpenSans-Light.ttf")
        website_edit = v.findViewById(R.id.website_edit)
        font(ctx, website_edit, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.website_label), "OpenSans-Light.ttf")
        twitter_edit = v.findViewById(R.id.twitter_edit)
        font(ctx, twitter_edit, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.twitter_label), "OpenSans-Light.ttf")
        youtube_edit = v.findViewById(R.id.youtube_edit)
        font(ctx, youtube_edit, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.youtube_label), "OpenSans-Light.ttf")
        instagram_edit = v.findViewById(R.id.instagram_edit)
        font(ctx, instagram_edit, "OpenSans-Light.ttf")
        font(ctx, v.findViewById(R.id.instagram_label), "OpenSans-Light.ttf")
        notifications = v.findViewById(R.id.notifications)
        font(ctx, v.findViewById(R.id.notifications_label), "OpenSans-Light.ttf")
        goodreadsView = v.findViewById(R.id.goodreads_view)
        goodreads = v.findViewById(R.id.goodreads)
        font(ctx, goodreads, "OpenSans-Light.ttf")
        goodreadsSep = v.findViewById(R.id.goodreads_sep)
        badges = v.findViewById(R.id.badges)
        font(ctx, badges, "OpenSans-Light.ttf")
        genres = v.findViewById(R.id.genres)
        font(ctx, genres, "OpenSans-Light.ttf")
        notForMe = v.findViewById(R.id.not_for_me)
        font(ctx, notForMe, "OpenSans-Light.ttf")
        logout = v.findViewById(R.id.logout)
        font(ctx, logout, "OpenSans-Light.ttf")
        share = v.findViewById(R.id.share)
        font(ctx, share, "OpenSans-Light.ttf")
        about = v.findViewById(R.id.about)
        font(ctx, about, "OpenSans-Light.ttf")
        contact = v.findViewById(R.id.contact)
        font(ctx, contact, "OpenSans-Light.ttf")
        progress = v.findViewById(R.id.progress)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val act = activity!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(act)
        // The user arrives as JSON under the "user" key of the default shared preferences rather
        // than through fragment arguments.
        val userJson = prefs.getString(ARG_USER, "")
        // Removing the entry right away means the stored user is consumed once; a later recreation
        // reads nothing under that key.
        prefs.edit().remove(ARG_USER).apply()

        val userToken = object : TypeToken<User>() {}
        val gson = Gson()
        val user: User? = gson.fromJson(userJson, userToken.getType())
        // When parsing yields no user, the method returns before filling any field or attaching
        // any listener.
        if (user == null) {
            return
        }
        this.user = user
        bsUserId = this.user.id

        pic.setImageURI(user.photo)

        // Shows first and last name joined by one space, which is the same form updateUsername
        // compares against before saving.
        name.setText(emojiParse("${this.user.first_name} ${this.user.last_name}"))
        name.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                updateUsername()
                hideKbd(v)
            }
        }
        name.setOnEditorActionListener(UpdateUsernameEditorActionListener(this))

        val uname = user.username
        if (uname != null) {
            // long usernames are shown shortened
            if (uname.length > 14) {
                username.setText("Slothie-${uname.substring(0, 6)}")
            } else {
                username.setText(uname)
            }
        }
        username.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                changeUsername()
                hideKbd(v)
            }
        }
        username.setOnEditorActionListener(ChangeUsernameEditorActionListener(this))

        // previous value, shared by all the profile field listeners
        val prevValue = Ref.ObjectRef<String>()
        prevValue.element = ""
        bio_edit.onFocusChangeListener = BioFocusListener(prevValue, this)
        bio_edit.setOnEditorActionListener(BioEditorActionListener(prevValue, this))
        val bio = user.bio
        if (bio != null) {
            bio_edit.setText(emojiParse(bio))
        } else {
            bio_edit.setText("")
        }

        val social = user.social_media
        // A null social_media object leaves the website and YouTube editors empty through the safe
        // calls.
        website_edit.setText(social?.website)
        website_edit.onFocusChangeListener = ProfileSettingsWebsiteFocusListener(prevValue, this)
        website_edit.setOnEditorActionListener(ProfileSettingsWebsiteEditorActionListener(prevValue, this))
        youtube_edit.setText(social?.youtube)
        youtube_edit.onFocusChangeListener = ProfileSettingsYoutubeFocusListener(prevValue, this)
        youtube_edit.setOnEditorActionListener(YoutubeEditorActionListener(prevValue, this))

        // instagram
        if (social != null) {
            social.instagram.let {
                // Values longer than 22 characters are shown as "@" plus everything after the
                // first 22 characters; for example, a 30-character value shows "@" and its last 8
                // characters. Shorter values are shown as they are, and a null value becomes the
                // text "null" through interpolation.
                if (!it.isNullOrEmpty() && it.length > 22) {
                    instagram_edit.setText("@${it.substring(22)}")
                } else {
                    instagram_edit.setText("$it")
                }
            }
        }
        instagram_edit.onFocusChangeListener = InstagramFocusListener(prevValue, this)
        instagram_edit.setOnEditorActionListener(InstagramEditorActionListener(prevValue, this))

        // twitter
        if (social != null) {
            social.twitter.let {
                // Same scheme as Instagram but with 20 characters: a 26-character value is shown
                // as "@" plus its last 6 characters.
                if (!it.isNullOrEmpty() && it.length > 20) {
                    twitter_edit.setText("@${it.substring(20)}")
                } else {
                    twitter_edit.setText("$it")
                }
            }
        }
        twitter_edit.onFocusChangeListener = TwitterFocusListener(prevValue, this)
        twitter_edit.setOnEditorActionListener(TwitterEditorActionListener(prevValue, this))

        // The switch's initial state is set in onResume, which runs after this method, so the
        // listener attached here is detached there while the state is set.
        notifications.setOnCheckedChangeListener(this)

        // All these views share onClick, which tells them apart by view id.
        val onclick = arrayOf(logout, badges, genres, notForMe, picArea, share, about, contact, goodreads)
        onclick.forEach {
            it.setOnClickListener(this)
        }
    }

    /**
     * The system notification setting can change while the user is in the settings screen, so the
     * switch is re-synced on every resume. The listener is removed first so that setting isChecked
     * does not open settings again.
     */
    override fun onResume() {
        super.onResume()
        notifications.setOnCheckedChangeListener(null)
        notifications.isChecked = notificationsEnabled()
        notifications.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View) {
        // The hosting activity must be a Listing; profile navigation and logout are delegated to
        // it.
        val act = activity as Listing
        when (v.id) {
            R.id.logout -> {
                // After logout, Login is started and this activity is finished so Back does not
                // return to the profile.
                act.logout()
                val intent = Intent(act, Login::class.java)
                v.context.startActivity(intent)
                act.finish()
            }
            R.id.pic_area -> updatePic()
            R.id.goodreads -> act.profileImportBooks()
            R.id.badges -> act.profileBadges()
            R.id.genres -> act.profileGenres()
            R.id.not_for_me -> act.notForMe()
            R.id.share -> shareThisApp()
            R.id.about -> act.app.openUrl("https://qualanor.com/")
            R.id.contact -> contactUs()
        }
    }

    /**
     * Reports the app-wide notification permission from NotificationManagerCompat, or false while
     * the fragment is not attached.
     */
    fun notificationsEnabled(): Boolean {
        return activity?.let {
            NotificationManagerCompat.from(it).areNotificationsEnabled()
        } ?: false
    }

    /**
     * The switch cannot change notification permission itself; a toggle that differs from the
     * system state opens the matching system settings page instead. The switch is corrected in
     * onResume when the user comes back.
     */
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // Matching states happen when the change came from code rather than the user, so there is
        // nothing to open.
        if (notificationsEnabled() == checked) {
            return
        }
        val intent = Intent()
        val pkg = button.context.packageName
        // Above API 25 the public EXTRA_APP_PACKAGE extra is used. From Lollipop to API 25 the
        // same action takes "app_package" and "app_uid" extras. Older versions fall back to the
        // app details page addressed by a package: URI.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", pkg)
            intent.putExtra("app_uid", button.context.applicationInfo.uid)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:" + pkg)
        }
        button.context.startActivity(intent)
    }

    /**
     * Offers a two-item chooser from R.array.profile_pic; index 0 starts the camera and index 1
     * the gallery, so the array's order must match these branches.
     */
    fun updatePic() {
        val cancel = ProfileSettingsCancelListener()
        val main = activity as Main
        val pick = DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> {
                    // create temp file for cam to write
                    val camFile = File.createTempFile("bs_profile_cam_", ".jpg", main.cacheDir)
                    if (camFile != null) {
                        this.camFile = camFile
                        // The camera app gets a content URI from the FileProvider authority
                        // "com.qualanor.android.provider" rather than a raw file path; that
                        // authority must match the provider declared for the app.
                        val photoURI = FileProvider.getUriForFile(main,"com.qualanor.android.provider",camFile)
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        }
                        // If no activity can handle image capture, nothing is started and the
                        // chooser simply closes.
                        if (intent.resolveActivity(main.packageManager) != null) {
                            this.startActivityForResult(intent, REQ_CAM)
                        }
                    }
                }
                1 -> {
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "image/*"
                    }
                    this.startActivityForResult(intent, REQ_GALLERY)
                }
            }
        }
        AlertDialog.Builder(main)
            .setItems(R.array.profile_pic, pick)
            .setNegativeButton(R.string.profile_pic_cancel, cancel)
            .show()
    }

    /**
     * Camera results upload camFile only on RESULT_OK. Gallery results need both RESULT_OK and a
     * data URI. The GoodReads result forwards its "grtoken" extra whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            REQ_CAM -> {
                if (resultCode == Activity.RESULT_OK) {
                    this.camFile?.let {
                        uploadPic(it)
                    }
                }
            }
            REQ_GALLERY -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    intent?.data?.let {
                        picSelected(it)
                    }
                }
            }
            REQ_AUTH -> {
                intent?.let {
                    onGoodReadsOauthToken(it.getStringExtra("grtoken"))
                }
            }
        }
    }

    /**
     * Copies the picked image into a new cache JPEG on an AsyncTask thread so decoding and
     * compressing stay off the main thread. Then it uploads that copy from onPostExecute on the
     * main thread.
     */
    fun picSelected(uri: Uri) {
        val act = this.activity as Main
        object : AsyncTask<Uri, Void, File>() {
            override fun doInBackground(vararg uris: Uri?): File? {
                // A finishing activity yields null, and so does any exception while reading or
                // encoding; onPostExecute then uploads nothing.
                if (act.isFinishing) {
                    return null
                }
                try {
                    // create empty temp file
                    val destFile = File.createTempFile("bs_profile_sel_", ".jpg", act.cacheDir)

                    // get data from uri
                    val stream = act.contentResolver.openInputStream(uris[0])

                    // create bitmap from source
                    val bm = BitmapFactory.decodeStream(stream)

                    // fill temp file
                    val fOut = FileOutputStream(destFile)
                    // Re-encoding as JPEG at quality 90 gives uploadPic a file of one known format
                    // whatever the gallery returned.
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut)

                    return destFile
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(result: File?) {
                result?.let { uploadPic(it) }
            }
        }.execute(uri)
    }

    /**
     * Does nothing once the fragment is detached or its activity is finishing. Otherwise it shows
     * progress and hands the file to ProfileSettingsPicReady, which QualaNor().api calls when the
     * API is ready.
     */
    fun uploadPic(file: File) {
        if (activity?.isFinishing ?: true) {
            return
        }

        val act = activity as Main

        progress.visibility = View.VISIBLE

        QualaNor().api(act, ProfileSettingsPicReady(this, act, file))
    }

    /**
     * Sends one named profile field, such as bio or a social link, only when its value differs
     * from oldValue. Because afterUpdate comes first with a default, callers that omit it must
     * name the later arguments.
     */
    fun updateProfile(afterUpdate: Runnable? = null, fieldUpdate: String, newValue: String, oldValue: String) {
        if (newValue == oldValue) {
            return
        }

        if (activity == null) {
            return
        }
        val act = activity as Listing

        val callback = ProfileUpdateCallback(this, act, afterUpdate)
        val post = UserProfileUpdate(fieldUpdate, newValue).toMap()

        progress.visibility = View.VISIBLE

        QualaNor().api(act, ProfileUpdateReady(act, post, callback))
    }

    /**
     * Saves the username field when it differs from the stored username and is not blank.
     * ChangeUsernameCallback receives the new value and the afterUpdate action.
     */
    fun changeUsername(afterUpdate: Runnable? = null) {
        // Hidden at the start of every attempt, so an error shown for an earlier attempt
        // disappears even when nothing is sent.
        username_error_label.visibility = View.GONE

        if (activity == null) {
            return
        }

        val newValue = username.text.toString()
        // Interpolation makes a null username compare as the text "null". A long username left as
        // the shortened text the field shows is unchanged too.
        val uname = "${user.username}"
        if (newValue == uname || uname.length > 14 && newValue == "Slothie-${uname.substring(0, 6)}") {
            return
        }

        if (newValue.isNullOrBlank()) {
            return
        }

        val act = activity as Listing

        val callback = ChangeUsernameCallback(this, act, afterUpdate, newValue)
        // Only the first UserUpdate argument is filled here; updateUsername fills the second and
        // third with the name parts.
        val post = UserUpdate(newValue, null, null, null, null).toMap()

        progress.visibility = View.VISIBLE

        QualaNor().api(act, ChangeUsernameReady(act, post, callback))
    }

    /**
     * Saves the display-name field as first and last name, skipping text that equals the current
     * joined name or is blank.
     */
    fun updateUsername(afterUpdate: Runnable? = null) {
        if (activity == null) {
            return
        }

        val newValue = name.text.toString()
        if (newValue == "${user.first_name} ${user.last_name}") {
            return
        }

        if (newValue.isNullOrBlank()) {
            return
        }

        val act = activity as Listing

        // The trimmed text is split on single spaces: "Ana Maria Lopez" gives first "Ana" and last
        // "Maria Lopez", and a one-word name "Ana" gives first "Ana" and last a single space.
        val names = ArrayList<String>(newValue.trim().split(" "))

        val callback = ProfileUsernameCallback(this, act, afterUpdate)
        // Both parts are passed through escapeJson, so quotes and backslashes in a name arrive
        // escaped in the update map.
        val first = StringEscapeUtils.escapeJson(names.removeAt(0))
        val last = if (names.size > 0) StringEscapeUtils.escapeJson(names.joinToString(separator = " ")) else " "
        val post = UserUpdate(null, first, last, null, null).toMap()

        progress.visibility = View.VISIBLE

        QualaNor().api(act, ProfileUsernameReady(act, post, callback))
    }

    /**
     * Writes the launcher icon to a new PNG in the cache directory on every call and returns a
     * FileProvider URI for it under the authority "<packageName>.provider", so the receiving app
     * can read it.
     */
    fun iconUriForShare(act: Activity): Uri {
        val bm = BitmapFactory.decodeResource(act.resources, R.drawable.ic_launcher)
        val destFile = File.createTempFile("qualanor-", ".png", act.cacheDir)
        val fOut = FileOutputStream(destFile)
        bm.compress(Bitmap.CompressFormat.PNG, 90, fOut)
        return FileProvider.getUriForFile(act, "${act.packageName}.provider", destFile)
    }

    /**
     * Shares a link to this app's store page. The URL is built from the package name, wrapped by
     * dynamicLink with the icon, and sent as text together with the icon as a stream.
     */
    fun shareThisApp() {
        val act = activity ?: return

        val url = "https://play.google.com/store/apps/details?id=${act.packageName}"
        val icon = iconUriForShare(act)
        val dynamicLink = dynamicLink(act, url, act.getString(R.string.dynamic_link_prefix_book), null, icon)

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT, dynamicLink.uri.toString())
        shareIntent.putExtra(Intent.EXTRA_STREAM, icon)

        // A null chooser title leaves the system's default chooser heading.
        act.startActivity(Intent.createChooser(shareIntent, null))
    }

    /**
     * Shows the contact message in a custom TextView rather than setMessage so links inside the
     * string resource can be tapped through LinkMovementMethod.
     */
    fun contactUs() {
        val act = activity ?: return

        // Uses the theme's dialogPreferredPadding so the custom view lines up with normal dialog
        // content, or no padding if the attribute does not resolve.
        val padding = run {
            val value = TypedValue()
            if (act.theme.resolveAttribute(R.attr.dialogPreferredPadding, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, act.resources.displayMetrics)
            } else {
                0
            }
        }

        val msg = TextView(act).apply {
            movementMethod = LinkMovementMethod.getInstance()
            setText(R.string.profile_contact_message)
            setPadding(padding, padding, padding, padding)
        }

        AlertDialog.Builder(act)
            .setTitle(R.string.profile_contact_title)
            .setView(msg)
            .show()
    }

    /**
     * Shows the generic error title and text through GoodReadsImport's own error dialog, with both
     * counts set to 0.
     */
    fun dialogApiError(context: Context) {
        GoodReadsImport(
            context.getString(R.string.error_generic_title),
            context.getString(R.string.error_generic),
            0,
            0
        ).showErrorAPI(context)
    }

    /**
     * Handles the "already authorized?" check: an auth_state of "access" with a non-empty
     * auth_user_id goes straight to importBooks, and any other successful body starts the token
     * request.
     */
    fun goodReadsAuthUserCallback(context: Context): Callback<ApiAuthResponse> {
        return object : Callback<ApiAuthResponse> {
            override fun onResponse(call: Call<ApiAuthResponse>, resp: Response<ApiAuthResponse>) {
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // is token or user auth?
                    if (body.auth_state == "access" &&
                        !body.auth_user_id.isNullOrEmpty()) {
                            importBooks(context)
                    } else {
                        promptForOauth(context)
                    }
                } else {
                    // An unsuccessful or empty response goes through onFailure with the status
                    // code and body in the message, so it is logged under TAG.
                    onFailure(call, Exception("${resp.code()}: $body"))
                    dialogApiError(context)
                }
            }
            override fun onFailure(call: Call<ApiAuthResponse>, t: Throwable) {
                Log.e(TAG, "$t")
                dialogApiError(context)
            }
        }
    }

    /**
     * Entry point of the GoodReads chain: asks the backend whether bsUserId is already authorized
     * and lets goodReadsAuthUserCallback decide the next step.
     */
    fun promptForOauthUser(context: Context) {
        Log.d(TAG, "promptForOauthUser()")
        QualaNor().api(context, object : OnReady<Methods> {
            override fun ready(methods: Methods) {
                methods.goodReadsAuthUser(bsUserId).enqueue(goodReadsAuthUserCallback(context))
            }
        })
    }

    /**
     * First authorization step: posts a GOODREADS "request" for bsUserId, and
     * goodReadsAuthCallback receives the tokens and the authorization URL.
     */
    fun promptForOauth(context: Context) {
        Log.d(TAG, "prompForOauth()")
        QualaNor().api(context, object : OnReady<Methods> {
            override fun ready(methods: Methods) {
                val auth = ApiAuthPost(
                    bsUserId,
                    "GOODREADS",
                    "request"
                )
                methods.goodReadsAuth(auth).enqueue(goodReadsAuthCallback(context))
            }
        })
    }

    fun goodReadsAuthCallback(context: Context): Callback<ApiAuthResponse> {
        return object : Callback<ApiAuthResponse> {
            override fun onResponse(call: Call<ApiAuthResponse>, resp: Response<ApiAuthResponse>) {
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // The two tokens are kept in fields because the next step, generateApiToken,
                    // only runs after the popup returns through onActivityResult.
                    accessToken = body.auth_access_token
                    secretToken = body.auth_token_secret
                    val intent = Intent(context, GoodReadsAuthPopup::class.java)
                        .putExtra("extra_url", body.authorization_url)
                        .putExtra("extra_grcode", REQ_AUTH)
                    // The popup is started from the fragment, so its result arrives in this
                    // fragment's onActivityResult under REQ_AUTH.
                    startActivityForResult(intent, REQ_AUTH)
                } else {
                    onFailure(call, Exception("${resp.code()}: $body"))
                    dialogApiError(context)
                }
            }
            override fun onFailure(call: Call<ApiAuthResponse>, t: Throwable) {
                Log.e(TAG, "$t")
                dialogApiError(context)
            }
        }
    }

    /**
     * Second authorization step: posts a GOODREADS "access" with the stored access and secret
     * tokens; apiTokenCallback then imports or retries.
     */
    fun generateApiToken(context: Context) {
        Log.d(TAG, "generateApiToken()")
        QualaNor().api(context, object : OnReady<Methods> {
            override fun ready(methods: Methods) {
                val auth = ApiAuthPost(
                    bsUserId,
                    "GOODREADS",
                    "access",
                    accessToken,
                    secretToken
                )
                methods.goodReadsAuth(auth).enqueue(apiTokenCallback(context))
            }
        })
    }

    /**
     * Wraps the import progress dialog in ImportCallback so the callback has that dialog and the
     * context.
     */
    fun importCallback(context: Context, dialog: AlertDialog): Callback<GoodReadsImport> {
        return ImportCallback(context, dialog)
    }

    /**
     * Starts the book import for bsUserId. The Retrofit call is created first so the progress
     * dialog gets the same call object before it is enqueued.
     */
    fun importBooks(context: Context) {
        Log.d(TAG, "importBooks()")
        QualaNor().api(context, object : OnReady<Methods> {
            override fun ready(methods: Methods) {
                val call = methods.goodReadsBookImport(bsUserId)
                val progress = GoodReadsImport("", "Starting Importer", 0, 0).showInProgress(context, call)
                call.enqueue(importCallback(context, progress))
            }
        })
    }

    /**
     * Completes the access step. Example: a first 502 clears retryAPI and calls generateApiToken
     * again; a second 502 finds retryAPI false and goes to onFailure, which shows the error and
     * sets retryAPI back to true for a later attempt.
     */
    fun apiTokenCallback(context: Context): Callback<ApiAuthResponse> {
        return object : Callback<ApiAuthResponse> {
            override fun onResponse(call: Call<ApiAuthResponse>, resp: Response<ApiAuthResponse>) {
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // Resetting here lets the next authorization run get its own single retry.
                    retryAPI = true
                    importBooks(context)
                } else if (resp.code() == 502 && retryAPI) {
                    // retry once on a 502
                    retryAPI = false
                    generateApiToken(context)
                } else {
                    // Any other status, or a success with no body, is logged and shown as the
                    // generic error through onFailure.
                    onFailure(call, Exception("${resp.code()}: $body"))
                }
            }
            override fun onFailure(call: Call<ApiAuthResponse>, t: Throwable) {
                Log.e(TAG, "$t")
                retryAPI = true
                dialogApiError(context)
            }
        }
    }

    /**
     * Receives the popup's result; a null token ends the chain, and a missing context skips token
     * generation.
     */
    fun onGoodReadsOauthToken(token: String?) {
        Log.d(TAG, "onGoodReadsOauthToken()")
        if (token != null) {
            oauthToken = token
            context?.let { generateApiToken(it) }
        }
    }

    /**
     * Starts the GoodReads chain with the attached context; it does nothing while the fragment is
     * detached.
     */
    fun goodReads() {
        context?.let { promptForOauthUser(it) }
    }
}

/*
 * Base activity that loads the signed-in user's genres and badges from the API, pushes edits to
 * them back, and requests three recommended lists, each throttled by a timestamp kept in default
 * shared preferences. Every API call goes through QualaNor().api, whose OnReady hands over a
 * Methods instance before a Retrofit request is enqueued. onCreate runs a once-per-process config
 * refresh that leads to updateCheck and createRecommendedLists. logout clears the stored user,
 * that flag and the timestamps, so the next session starts over. While the activity is resumed, a
 * local broadcast receiver turns notification intents into dialogs, and the import dialogs chain
 * loading, request, navigation and retry.
 */
package com.qualanor.android

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualanor.android.book.BookDetail
import com.qualanor.android.login.Facebook
import com.qualanor.android.login.Google
import com.qualanor.android.login.Login
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.AppUpdate
import com.qualanor.android.models.Badge
import com.qualanor.android.models.BadgeUpdate
import com.qualanor.android.models.Book
import com.qualanor.android.models.BookScrapeImport
import com.qualanor.android.models.Genre
import com.qualanor.android.models.GenreUpdate
import com.qualanor.android.models.GoodReadsImport
import com.qualanor.android.models.UserRecommended
import com.qualanor.android.models.UserUpdate
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Open so that other screens share these helpers; onCreate checks for the Login subtype to leave
 * it out of the startup work.
 */
open class Main: AppCompatActivity() {

    companion object {
        /**
         * Process-wide flag shared by every instance, so the config refresh in onCreate runs once
         * until logout sets it back to false.
         */
        var created:Boolean = false;
        /**
         * Recommended list kinds; each name also prefixes its preference timestamp key, for
         * example "upcoming_ts", and its config frequency key "upcoming_frequency".
         */
        val types = arrayOf("personalized", "communityreads", "upcoming")
        val TAG = "Main";
        /**
         * Finds the Main behind a context: either the context itself or the base of a
         * ContextWrapper, one level deep only; a deeper wrapping or any other context yields null.
         */
        fun fromContext(context:Context): Main? {

            if(context is Main) return context;

            if(context is ContextWrapper) if(context.baseContext is Main) return context.baseContext as Main;

            return null;
        }
    }

    lateinit var app:App
    lateinit var firestore:QualaNorFS

    /**
     * Genre id to name for the user, filled by loadUserValues and read by updateGenres, whose keys
     * become the new genre set.
     */
    var user_genres:HashMap<Int, String> = HashMap();
    /**
     * Badge id to name, filled and read the same way as user_genres, by loadUserValues and
     * updateBadges.
     */
    var user_badges:HashMap<Int, String> = HashMap();

    /**
     * Wraps a single-value callback in a Retrofit Callback, so that the caller receives the body
     * on a 2xx response and null otherwise.
     */
    public fun <T> simpleCallback(callback: SingleValueCallback<T>): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, resp: Response<T>) {
            // A non-2xx response is routed into onFailure, so both kinds of error log and report
            // null along the same path.
            if (!resp.isSuccessful) {
                onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                return
            }

            callback.onValue(resp.body())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Log.e(app.TAG, t.toString())

            callback.onValue(null)
        }
    }

    /**
     * Fetches the user by the stored email, stores it on app.BSUser and adds its genres and badges
     * to the two maps, then runs callback. The callback runs on success and on transport failure
     * alike, but not when the activity is finishing.
     */
    open fun loadUserValues(callback: Runnable) {

        val apiCallback = object : Callback<ApiUser> {
            override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                // The response may arrive after the activity has been closed; returning here keeps
                // the callback from touching a dead screen.
                if (isFinishing) return

                if (!resp.isSuccessful) {
                    onFailure(call, Exception("${resp.body()}"))
                } else {
                    val user = resp.body()
                    // A 2xx response with an empty body leaves BSUser and the maps as they were
                    // but still runs the callback.
                    if (user != null) {
                        app.BSUser = user.user
                        // Entries are added, never cleared, so an id already in the map has its
                        // name replaced and ids from earlier loads remain.
                        for(genre: Genre in user.user.genres) {
                            user_genres.put(genre.id, genre.name)
                        }
                        for(badge: Badge in user.user.bookbadges) {
                            user_badges.put(badge.id, badge.name)
                        }
                    }

                    callback.run()
                }
            }

            override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                if (isFinishing) return

                callback.run()
            }
        }

        app.fcm()

        // With no stored email this becomes an empty string, and the request is still sent with
        // it.
        val email = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_user_email), "") ?: ""

        QualaNor().api(this, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.user(email).enqueue(apiCallback)
            }
        })
    }

    /**
     * Replaces the server's genre set in two sequential calls: it deletes the ids the loaded
     * BSUser already has, and only once that call returns does it send the current keys of
     * user_genres.
     */
    public fun updateGenres(callback : SingleValueCallback<Boolean>) {
        QualaNor().api(this, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                val deleteCallback = simpleCallback<Any> (object: SingleValueCallback<Any> {
                    // simpleCallback calls onValue on failure too, so the update step runs whether
                    // or not the delete succeeded.
                    override fun onValue(value:Any?) {

                        val updateCallback = simpleCallback<Any> (object: SingleValueCallback<Any> {
                            override fun onValue(value:Any?) {
                                callback.onValue(true)
                            }
                        })
                        val genreUpdateForm = GenreUpdate(user_genres.keys.toList())

                        api.genresUpdate(app.BSUserId, genreUpdateForm).enqueue(updateCallback)
                    }
                });


                // The delete list comes from BSUser, the last state loaded from the server, rather
                // than from user_genres, which holds the edited state.
                app.BSUser?.let { user ->
                    val deleteUpdateForm = GenreUpdate(user.genres.map { it.id })

                    api.genresDelete(app.BSUserId, deleteUpdateForm).enqueue(deleteCallback)
                }
            }
        })
    }

    /**
     * Works the same way as updateGenres but for badges: it deletes the ids in BSUser.bookbadges,
     * then sends the keys of user_badges.
     */
    public fun updateBadges(callback : SingleValueCallback<Boolean>) {
        QualaNor().api(this, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                val deleteCallback = simpleCallback<Any> (object: SingleValueCallback<Any> {
                    override fun onValue(value:Any?) {

                        val updateCallback = simpleCallback<Any> (object: SingleValueCallback<Any> {
                            override fun onValue(value:Any?) {
                                callback.onValue(true)
                            }
                        })
                        val badgesUpdateForm = BadgeUpdate(user_badges.keys.toList())

                        api.badgesUpdate(app.BSUserId, badgesUpdateForm).enqueue(updateCallback)
                    }
                })

                app.BSUser?.let { user ->
                    val badgesUpdateForm = BadgeUpdate(user.bookbadges.map { it.id })

                    api.badgesDelete(app.BSUserId, badgesUpdateForm).enqueue(deleteCallback)
                }
            }
        })
    }

    /**
     * Sends the onboarding flag to the server as the string "true" or "false"; the result is only
     * logged.
     */
    public fun updateUserOnboarding(onboarding_completed:Boolean) {
        // The local user follows, so createRecommendedLists no longer skips it.
        app.BSUser?.onboarding_completed = onboarding_completed
        QualaNor().api(this, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                val updateCallback = simpleCallback<Any> (object: SingleValueCallback<Any> {
                    override fun onValue(value:Any?) {

                        Log.d("OnboardingLog", "Onboarding Completed " + onboarding_completed)
                    }
                })


                // Only the last UserUpdate field varies here; it carries the flag as text before
                // toMap turns the object into the request map.
                val updateForm = UserUpdate(null, "", "", null, if(onboarding_completed) "true" else "false").toMap()

                api.userUpdate(app.BSUserId, updateForm).enqueue(updateCallback)
            }
        })
    }

    /**
     * Sets every type's timestamp to 0, so shouldUpdateRecommended returns true for all three on
     * the next run.
     */
    public fun resetRecommededListTs() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = preferences.edit()

        for (type in types) {
            editor.putLong("${type}_ts", 0L)
        }

        editor.apply()
    }

    /**
     * True when the type's last creation time is at least the configured number of days ago.
     * Example: with a frequency of 7 and a timestamp from 3 days ago, turnTs is now minus 7 days,
     * so ts is greater and the result is false; a timestamp of 0 always yields true.
     */
    public fun shouldUpdateRecommended(type: String): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        val ts = preferences.getLong("${type}_ts", 0L)
        // The frequency from conf is in days and is converted to milliseconds before being
        // subtracted from the current time.
        val turnTs = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(
            this.app.conf.getLong("${type}_frequency"), TimeUnit.DAYS)

        return ts <= turnTs;
    }

    /**
     * Requests each recommended list type that is due, then runs callback once all three types are
     * accounted for: created, failed or skipped.
     */
    public fun createRecommendedLists(callback: Runnable?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val localUser = app.BSUser;
        // Skips the run while onboarding is unfinished or a run is already marked in progress. A
        // null BSUser does not skip, so the email check below decides.
        if(localUser != null && (!localUser.onboarding_completed || preferences.getBoolean("recommended_lists_creating", false))) {
            callback?.run()
            return;
        }

        val email = preferences.getString(getString(R.string.pref_user_email), "") ?: ""
        if (email.length == 0) {
            callback?.run();

            return
        }

        // In-progress marker kept in preferences; completed() clears it, and while it is set later
        // calls return at once.
        preferences.edit().putBoolean("recommended_lists_creating", true).apply()

        Log.d(app.TAG, "Recommended list creation started")

        // Counts finished types in callbacks running on the main thread; when it reaches
        // types.size, completed() runs exactly once.
        var count = 0
        var error = false

        // Local function that clears the in-progress marker and runs the caller's callback; error
        // is set but not read here.
        fun completed() {
            Log.d(app.TAG, "Recommended list creation finished")

            preferences.edit().putBoolean("recommended_lists_creating", false).apply()

            callback?.run();
        }

        val recommended = UserRecommended(
            app.BSUserId, email)

        fun create(api:QualaNor.Methods, type:String) {
            Log.d(app.TAG, "creating recommended list: $type")

            val callback = object : Callback<Any> {
                override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                    // The error is logged, but execution continues: the timestamp is still
                    // written and count still advances.
                    if (!resp.isSuccessful) {
                        Log.e(app.TAG, "${resp.code()}: ${resp.body()}")
                        error = true
                    }

                    // The timestamp is written even after a non-2xx response, so that type is not
                    // requested again until its frequency elapses.
                    preferences.edit().putLong("${type}_ts", System.currentTimeMillis()).apply()

                    count++

                    if (count == types.size) completed();
                }

                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Log.e(app.TAG, t.toString())

                    error = true

                    // A transport failure writes no timestamp, so the type is asked again on
                    // the next run, but it still counts as finished.
                    count++

                    if (count == types.size) completed();
                }
            }

            api.createRecommendedList(type, recommended).enqueue(callback)
        }

        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                // A type that is not due still counts as finished; if none is due, the third
                // increment here calls completed() at once.
                for (type in types) {
                    if (shouldUpdateRecommended(type)) create(api, type)
                    else {
                        ++count;

                        if(count == types.size) completed();
                    }
                }
            }
        })
    }

    /**
     * The showSnack overloads all end in the four-argument String form; a color argument of 0
     * means the default color.
     */
    public fun showSnack(v: View, text:Int):Snackbar {
        return showSnack(v, getString(text));
    }

    public fun showSnack(v: View, text:String):Snackbar {
        return showSnack(v, text, 0, 0);
    }

    public fun showSnack(v: View, text:Int, textColor:Int, bgColor:Int):Snackbar {
        return showSnack(v, getString(text), textColor, bgColor);
    }

    /**
     * Shows a long Snackbar. textColor and bgColor are color resource ids resolved through
     * resources.getColor. Example: showSnack(v, "Saved") gives white text on primary_dark.
     */
    public fun showSnack(v: View, text:String, textColor:Int, bgColor:Int):Snackbar {
        val snack = Snackbar.make(v, text, Snackbar.LENGTH_LONG);
        val view = snack.view;

        val textColorRes = if (textColor == 0) R.color.white else textColor;
        val bgColorRes = if (bgColor == 0) R.color.primary_dark else bgColor;

        (view.findViewById(R.id.snackbar_text) as TextView).setTextColor(resources.getColor(textColorRes));
        view.setBackgroundColor(resources.getColor(bgColorRes));

        snack.show();

        return snack;
    }

    /**
     * Parses the "force_update" config string as AppUpdate JSON; when the installed versionCode is
     * below new_version, it opens the Update activity with that object as an extra.
     */
    fun updateCheck(){
        val updateData = app.conf.getString("force_update");
        // Gson yields null for a null string, and the let below then does nothing; this parse sits
        // outside the try block.
        val update = Gson().fromJson(updateData, AppUpdate::class.java);
        update?.let {appUpdate ->
            try {
                val updateNeeded = packageManager.getPackageInfo(packageName, 0).versionCode < appUpdate.new_version
                if(updateNeeded) {
                    val intent = Intent(this, Update::class.java);
                    intent.putExtra("extra_update_data", appUpdate);
                    startActivity(intent)
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Turns local notification broadcasts into dialogs. deeplink is shared between the dialog
     * builders and the click listener, which opens it and then clears it.
     */
    val notificationReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        var deeplink: String = ""

        override fun onReceive(context: Context, intent: Intent) {

            // Only the notification-received action is handled; registration in onResume already
            // filters on that action.
            if (context.getString(R.string.action_notification_received) == intent.action) {

                val type = intent.getStringExtra("notification_type");
                // An intent with a notification_type goes to buildCustomPush; without one, a plain
                // alert is built from whichever title, body and link extras are present.
                if(type!=null) {
                    buildCustomPush(context, intent, type);
                } else {
                    val builder = androidx.appcompat.app.AlertDialog.Builder(this@Main)
                        .setIcon(R.drawable.ic_push)
                    intent.getStringExtra("notification_title")?.let {
                        builder.setTitle(Html.fromHtml(it))
                    }
                    intent.getStringExtra("notification_body")?.let {
                        builder.setMessage(Html.fromHtml(emojiParse(it)))
                    }

                    // The See and Dismiss buttons are added only when a link exists; otherwise the
                    // dialog has no buttons.
                    intent.getStringExtra("notification_link")?.let {
                        deeplink = it
                        builder.setPositiveButton(R.string.notification_alert_see, click)
                        builder.setNegativeButton(R.string.notification_alert_dismis, click)
                    }

                    builder.show()
                }

            }
        }


        // Chooses a dialog by type: "import" shows the GoodReadsImport result with the status code
        // (default 200) and the link; "bookclub" shows nothing; any other type shows a generic
        // alert.
        fun buildCustomPush(context: Context, intent: Intent, type:String) {
            val title = intent.getStringExtra("notification_title").orEmpty()
            val message = intent.getStringExtra("notification_body").orEmpty()
            val status = intent.getIntExtra("notification_statuscode", 200)
            val link = intent.getStringExtra("notification_link");
            if(link!=null) this.deeplink = link;

            val total = intent.getIntExtra("notification_total", 0)
            val success = intent.getIntExtra("notification_imported", 0)

            if(type=="import") {
                GoodReadsImport(title, message, success, total).showDialog(this@Main, status, deeplink)
            } else if(type!="bookclub") {
                val builder = androidx.appcompat.app.AlertDialog.Builder(this@Main)
                    .setIcon(R.drawable.ic_push);
                builder.setTitle(Html.fromHtml(title));
                builder.setMessage(Html.fromHtml(emojiParse(message)));

                // Buttons appear only when deeplink is non-empty, that is, when this intent or an
                // earlier one set a link that no click has cleared yet.
                if(!this.deeplink.isEmpty()) {
                    builder.setPositiveButton(R.string.notification_alert_see, click)
                    builder.setNegativeButton(R.string.notification_alert_dismis, click)
                }

                builder.show();
            }
        }

        // Positive opens deeplink through a chooser for ACTION_VIEW; either button then clears
        // deeplink so the next notification starts empty.
        val click = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {

                if(which == DialogInterface.BUTTON_POSITIVE) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
                    startActivity(Intent.createChooser(intent, null))
                }

                deeplink = ""
                dialog.dismiss();
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        app = applicationContext as App;
        firestore = QualaNorFS();

        app.crashlytics.log(this.javaClass.name);

        // Login screens skip the startup work, and the created flag keeps later activities from
        // repeating it.
        if(this !is Login && ! created) {
            created = true;

            // updateCheck and createRecommendedLists read app.conf, so they run inside the refresh
            // callback, after the config has loaded.
            app.refreshConf {
                updateCheck();
                createRecommendedLists(null);
            }
        }

    }

    override fun onResume() {
        super.onResume();

        // Registered while resumed and removed in onPause, so only the screen in the foreground
        // reacts to notifications.
        LocalBroadcastManager.getInstance(this@Main).registerReceiver(notificationReceiver,
            IntentFilter(getString(R.string.action_notification_received))
        );

    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this@Main).unregisterReceiver(notificationReceiver);
    }

    /**
     * Signs out of Google, Facebook and app.auth, then removes the stored identity and token from
     * preferences.
     */
    public fun logout() {

        Google(this).logout();

        Facebook().logout();

        app.auth.signOut();

        PreferenceManager
            .getDefaultSharedPreferences(this)
            .edit()
            .remove(getString(R.string.pref_user_email))
            .remove(getString(R.string.pref_user_name))
            .remove(getString(R.string.pref_user_pic))
            .remove(getString(R.string.api_token_key))
            .remove(getString(R.string.pref_user_id))
            .putBoolean("pref_suggest", false)
            .apply();

        // Clearing created lets the next Main to be created run the startup refresh again, and
        // resetting the timestamps makes every list type due for the next user.
        app.BSUserId = 0;

        created = false;

        resetRecommededListTs();
    }


    /**
     * Loading dialog created in showDialogImport and used by loadingShow and the import callbacks,
     * so showDialogImport must run before importClick.
     */
    lateinit var loadingImport: AlertDialog

    /**
     * Shows the URL import dialog, prefilled when url is given. It also creates a fresh
     * loadingImport on each call, so a retry gets a new spinner.
     */
    public fun showDialogImport(context:Context, url: String?) {
        loadingImport = AlertDialog.Builder(context).create()
        val loadingView = LayoutInflater.from(context).inflate(R.layout.loading_wrap, null)
        loadingImport.setView(loadingView)

        val dialog = AlertDialog.Builder(context).create()
        val scrapView = LayoutInflater.from(context).inflate(R.layout.importer_scrap_book_view, null)

        val textedit_url = scrapView.findViewById<EditText>(R.id.textedit_url)

        if(url!=null) textedit_url.setText(url);
        val dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {

                when(which){
                    DialogInterface.BUTTON_POSITIVE -> {
                        val url = textedit_url.text.trim()
                        // A blank URL after trimming just closes the dialog without a request.
                        if(url.length > 0) { // check if url is not empty
                            importClick(url.toString(), context )
                        }
                    }
                    // Cancelling sends an analytics event with the typed text and the label
                    // "cancel".
                    DialogInterface.BUTTON_NEGATIVE -> {
                        postAnalytics(
                            AnalyticsPost(
                                "Book Import",
                                textedit_url.text.trim().toString(),
                                "click",
                                null,
                                null,
                                "cancel",
                                app.BSUserId),
                            this@Main)
                    }
                }
                di.dismiss()
            }
        }

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.resources.getString(R.string.import_scrap_positive), dialogClickListener)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.resources.getString(R.string.import_scrap_negative), dialogClickListener)
        dialog.setView(scrapView)
        dialog.show()

        // The button exists only after show(), so the color is set afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.resources.getColor(R.color.red))

    }

    /**
     * Shows the loading dialog and posts the URL with the source "goodreads". A returned Book
     * opens its detail page; any failure hides the spinner, logs analytics and offers a retry.
     */
    fun importClick(url: String, context: Context) {
        if(isFinishing) return

        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {

                val callback: Callback<Book> = object: Callback<Book> {
                    override fun onResponse(call: Call<Book>, resp: Response<Book>) {
                        if(isFinishing) return

                        if(!resp.isSuccessful) {
                            // A non-2xx response is routed through onFailure, which hides the
                            // spinner, posts "failed" and shows the retry dialog.
                            onFailure(call, Exception("${resp.code()}: ${resp.errorBody()}"))
                        } else {


                            // A 2xx response with no body only hides the spinner, with no
                            // analytics and no navigation.
                            resp.body()?.let {
                                postAnalytics(
                                    AnalyticsPost(
                                        "Book Import",
                                        null,
                                        "click",
                                        null,
                                        "positive",
                                        "success",
                                        app.BSUserId),
                                    this@Main)

                                successImport(it)
                            }
                        }
                        loadingImport.hide()

                    }

                    override fun onFailure(call: Call<Book>, t: Throwable) {
                        Log.e("SearchLog", "$t")
                        loadingImport.hide()

                        postAnalytics(
                            AnalyticsPost(
                                "Book Import",
                                null,
                                "click",
                                null,
                                "positive",
                                "failed",
                                app.BSUserId),
                            this@Main)

                        // The analytics post above runs even when finishing; only the retry dialog
                        // is skipped.
                        if(isFinishing) return

                        showDialogFail(context, url)
                    }

                }

                loadingShow();

                api.importScrapBook(BookScrapeImport(url, "goodreads")).enqueue(callback)
            }
        })
    }


    /**
     * Starts from the application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
     */
    fun successImport(data:Book) {

        val detailpage = Intent(applicationContext, BookDetail::class.java)
        detailpage.putExtra("id", data.id);
        detailpage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(detailpage)
    }

    /**
     * Failure dialog: Try again reopens showDialogImport prefilled with the same url, and either
     * button dismisses it.
     */
    fun showDialogFail(context: Context, url: String){

        val dialog = AlertDialog.Builder(context).create()

        val dialogClickListener = object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, which: Int) {

                when(which){
                    DialogInterface.BUTTON_POSITIVE -> showDialogImport(context, url)
                }
                di.dismiss()
            }
        }

        dialog.setTitle(R.string.import_scrap_title_failed)
        dialog.setMessage(applicationContext.resources.getString(R.string.import_scrap_message_failed))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, applicationContext.resources.getString(R.string.import_scrap_try_again), dialogClickListener)

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, applicationContext.resources.getString(R.string.import_scrap_negative), dialogClickListener)
        dialog.show()

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.resources.getColor(R.color.red))

    }

    /**
     * Shows loadingImport first, then copies its window attributes and sets the width to 300
     * pixels. Calling it before showDialogImport fails, because loadingImport is still
     * uninitialized.
     */
    fun loadingShow() {
        loadingImport.show()
        val params = WindowManager.LayoutParams()
        params.copyFrom(loadingImport.getWindow()!!.attributes)
        params.width = 300
        loadingImport.getWindow()!!.attributes = params
    }

}

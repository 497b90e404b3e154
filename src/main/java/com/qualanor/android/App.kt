/*
 * Application subclass that sets up shared services at process start and holds app-wide user
 * state. onCreate has to run before the other methods, because it fills prefs, auth, firestore,
 * crashlytics and conf, which they read. The stored user id lives in SharedPreferences and drives
 * the online status that firestore receives on each foreground and background change. Sign-in
 * chains firebaseAuth into firebaseInternalAuth, which stores a fresh ID token and reports success
 * or failure through a Boolean callback. The FCM token is sent to the backend as a user update and
 * cached only after a successful response.
 */
package com.qualanor.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.qualanor.android.models.User
import com.qualanor.android.models.UserUpdate
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registered with ProcessLifecycleOwner in onCreate, so the ON_START and ON_STOP handlers fire for
 * the whole process rather than per activity.
 */
class App : Application(), LifecycleObserver {
    val TAG = "AppLog"

    /**
     * Minimum remote config fetch interval in seconds, so 3600 is one hour.
     */
    val CONF_FETCH_INTERVAL = 3600

    /**
     * Holds a string resource id, not the key itself; getString resolves it before each prefs
     * access.
     */
    val CREATE_COUNT_KEY = R.string.pref_app_create_count

    lateinit var auth: FirebaseAuth
    lateinit var conf: FirebaseRemoteConfig
    lateinit var crashlytics: FirebaseCrashlytics
    lateinit var firestore: QualaNorFS
    lateinit var prefs: SharedPreferences

    /**
     * JvmName renames the property's generated accessors so they don't clash on the JVM with the
     * explicit getBSUser and setBSUser functions.
     */
    @get:JvmName("BSUserProperty") @set:JvmName("BSUserProperty")
    var BSUser: User? = null
    fun getBSUser(): User? {
        return BSUser
    }

    fun setBSUser(user: User?) {
        BSUser = user
    }

    /**
     * Has no backing field; reads and writes go through SharedPreferences, with JvmName avoiding
     * the same accessor clash.
     */
    var BSUserId: Int
        @JvmName("BSUserIdProperty") get() = getBSUserId()
        @JvmName("BSUserIdProperty") set(value) = setBSUserId(value)

    fun getBSUserId(): Int {
        // Returns 0 when no id is stored; the lifecycle handlers treat only ids above 0 as a
        // signed-in user.
        return prefs.getInt(getString(R.string.pref_user_id), 0)
    }

    fun setBSUserId(value: Int) {
        // Checked before the write, so online status is sent only when going from no stored id to
        // an id: 0 to 42 marks 42 online, while 42 to 57 sends nothing.
        if (this.getBSUserId() == 0) firestore.setOnlineUserStatus(true, value)
        prefs.edit().putInt(getString(R.string.pref_user_id), value).apply()
    }

    fun getCreateCount(): Long {
        return prefs.getLong(getString(CREATE_COUNT_KEY), 0)
    }

    fun setCreateCount(value: Long) {}

    override fun onCreate() {
        super.onCreate()

        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Counts process starts, for example a stored 4 becomes 5; apply writes asynchronously.
        prefs.edit().putLong(getString(CREATE_COUNT_KEY), getCreateCount() + 1).apply()

        // Runs before the FirebaseAuth, FirebaseCrashlytics and remote config getInstance calls
        // below, which need an initialized default app.
        FirebaseApp.initializeApp(this)

        Fresco.initialize(this)

        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        auth = FirebaseAuth.getInstance()

        firestore = QualaNorFS()
        crashlytics = FirebaseCrashlytics.getInstance()

        remoteConfig()

        fcm()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        if (getBSUserId() > 0) firestore.setOnlineUserStatus(true, getBSUserId())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        if (getBSUserId() > 0) firestore.setOnlineUserStatus(false, getBSUserId())
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded during startup.
        MultiDex.install(this)
    }

    /**
     * Stores the token together with the current time in milliseconds.
     */
    fun setToken(value: String?) {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString(getString(R.string.api_token_key), value)
                .putLong(getString(R.string.api_token_ts), System.currentTimeMillis())
                .apply()
    }

    /**
     * The callback receives true on failure and false on success; getIdToken(true) forces a new
     * token from the server instead of a cached one.
     */
    fun firebaseInternalAuth(user: FirebaseUser, callback: (Boolean) -> Unit) {
        var listener = OnCompleteListener<GetTokenResult> { task ->
            if (task.isSuccessful && task.result != null) {
                Log.d(TAG, "firebaseAuth idToken refreshed")
                setToken(task.result!!.token)
                callback(false)
            } else {
                Log.w(TAG, "refreshToken:failure ${task.exception}")
                callback(true)
            }
        }

        user.getIdToken(true)?.addOnCompleteListener(listener)
    }

    /**
     * On successful custom-token sign-in, it passes the signed-in user to firebaseInternalAuth, so
     * the callback runs once, after the ID token step. The listener runs on the AsyncTask thread
     * pool, so the callback is not on the main thread.
     */
    fun firebaseAuth(token: String, callback: (Boolean) -> Unit) {
        var listener = OnCompleteListener<AuthResult> { task ->
            if (task.isSuccessful) {
                Log.d(TAG, "firebaseAuth signedIn")
                val user = task.result?.user
                if (user != null) {
                    firebaseInternalAuth(user, callback)
                } else {
                    callback(true)
                }
            } else {
                Log.w(TAG, "signInWithCustomToken:failure ${task.exception}")
                callback(true)
            }
        }

        Log.d(TAG, "firebaseAuth")
        auth
            .signInWithCustomToken(token)
            .addOnCompleteListener(AsyncTask.THREAD_POOL_EXECUTOR, listener)
    }

    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(resources.getColor(R.color.primary))

                builder.build().launchUrl(this@App, uri)
            } else {
                // Sends older versions to the catch block, which also handles any failure while
                // launching the custom tab.
                throw Exception("Unsupported operation")
            }
        } catch (e: Exception) {
            var intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK is needed to start an activity from the Application context. It is set
            // again after createChooser because the chooser is a new Intent.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent = Intent.createChooser(intent, null)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this@App.startActivity(intent)
        }
    }

    fun remoteConfig() {
        conf = FirebaseRemoteConfig.getInstance()

        FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(CONF_FETCH_INTERVAL.toLong())
            .build()

        // The XML defaults serve values until a fetch is activated.
        conf.setDefaultsAsync(R.xml.firebase_rc_defaults)
    }

    /**
     * Waits for initialization, then fetches and activates. The callback runs when activation
     * completes, whether or not it succeeded.
     */
    fun refreshConf(callback: () -> Unit) {
        var innerListener = OnCompleteListener<Boolean> { callback() }

        var listener = OnCompleteListener<FirebaseRemoteConfigInfo> { conf.fetchAndActivate().addOnCompleteListener(innerListener) }

        conf.ensureInitialized().addOnCompleteListener(listener)
    }

    fun fcm() {
        var listener = OnCompleteListener<InstanceIdResult> { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            val token = task.result?.token

            // Continues only when the instance id task succeeded and returned a non-null token.
            token?.let { token ->
                Log.d(TAG, "FCM Token received")

                val fcmKey = getString(R.string.pref_fcm_token)

                val prefs = PreferenceManager.getDefaultSharedPreferences(this@App)

                QualaNor().api(this@App, object : OnReady<QualaNor.Methods> {
                    override fun ready(methods: QualaNor.Methods) {
                        var callback = object : Callback<Any> {
                            override fun onFailure(call: Call<Any>, t: Throwable) {
                                Log.e(TAG, t.toString())
                            }

                            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                                // Non-2xx responses go through onFailure, so they are logged like
                                // network errors and the token is not cached.
                                if (!resp.isSuccessful) onFailure(call, Exception(resp.code().toString() + ": " + resp.body()))
                                else prefs.edit().putString(fcmKey, token).apply()
                            }
                        }

                        var map = UserUpdate(null, "", "", token, null).toMap()
                        // Uses the id that getBSUserId returns at that moment, which is 0 if no
                        // user has been stored yet.
                        methods.userUpdate(getBSUserId(), map).enqueue(callback)
                    }
                })
            }
        }

        FirebaseInstanceId.getInstance()
            .instanceId
            .addOnCompleteListener(listener)
    }
}

/*
 * Runs a Goodreads library import as a started Android service. It chains asynchronous QualaNor
 * API calls and reports each stage in one notification. The service first checks the user, then
 * promptForOauth asks for request tokens, and goodReadsAuthCallback stores them and opens
 * GoodReadsAuthPopup. The popup starts the service again with the OAuth token extra, which leads
 * to generateApiToken, then importBooks; importBooks calls bookCount first while booksToImport is
 * still negative, then sends the import call. Tokens, counters and progress live in mutable fields
 * shared by the callbacks, so the steps must run in this order on the same instance.
 */
package com.qualanor.android.goodreads

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.util.Log

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.models.ApiAuthPost
import com.qualanor.android.models.ApiAuthResponse
import com.qualanor.android.models.BookCountResponse
import com.qualanor.android.models.BookImportResponse
import com.qualanor.android.models.GoodReadsImport
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Service that will handle importing the Goodreads library. The user is
 * asked to authorize QualaNor on Goodreads through OAuth first.
 */
class ImportService : Service() {
    companion object {
        const val TAG = "ImportService"
        const val EXTRA_OAUTH_TOKEN = "extra_oauth_token"
        const val EXTRA_SECRET_TOKEN = "extra_secret_token"
        const val EXTRA_ACCESS_TOKEN = "extra_access_token"

        /**
         * Every notification is posted under this one ID, so each stage replaces the previous
         * notification instead of stacking a new one.
         */
        const val NOTIFICATION_ID = 1001
        /**
         * Added to currentProgress before each stage is shown, so a full run shows 5, 10, 15, 20
         * and 25 before the final 100.
         */
        const val PROGRESS_STEP = 5
    }

    /**
     * Returned from onBind; LocalBinder lets clients in the same process reach this service
     * instance directly.
     */
    val binder = LocalBinder()
    /**
     * Maps a book id to whether its import reported "success"; only importCallbackOld fills it.
     */
    val status = HashMap<Int, Boolean>()
    /**
     * Read from App on every start; any value below 1 is treated as no signed-in user.
     */
    var bsUserId = 0
    /**
     * -1 means the library size has not been fetched yet; importBooks checks for a negative value
     * to decide whether to call bookCount first.
     */
    var booksToImport = -1
    var oauthToken: String? = null
    /**
     * secretToken and accessToken come from the "request" step and are sent back unchanged in the
     * "access" step.
     */
    var secretToken: String? = null
    var accessToken: String? = null
    /**
     * Percent shown on the notification's progress bar, out of a maximum of 100.
     */
    var currentProgress = 0
    /**
     * importCallbackOld moves this forward by booksPerPage after each page, whether the page
     * succeeded or failed.
     */
    var currentBook = 1
    var booksPerPage = 1

    inner class LocalBinder : Binder() {
        val instance: ImportService
            get() = this@ImportService
    }

    /**
     * The same instance handles both starts: the first start without the token extra begins OAuth,
     * and the popup's start with the extra continues the flow using the fields stored earlier.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        bsUserId = (applicationContext as App).getBSUserId()
        checkNotificationChannel()

        // A user id below 1 ends the run with an error before any network call.
        if (bsUserId < 1) {
            invalidUser()
        } else if (intent?.hasExtra(EXTRA_OAUTH_TOKEN) == true) {
            // GoodReadsAuthPopup hands the token back to this running service.
            onGoodReadsOauthToken(intent.getStringExtra(EXTRA_OAUTH_TOKEN))
        } else {
            // There is no token extra, so a fresh authorization handshake begins.
            promptForOauth()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // false asks Android not to remove the notification, so the last result or error stays
        // visible.
        stopForeground(false)
    }

    override fun onBind(intent: Intent?): Binder {
        return binder
    }

    /**
     * Show an error notification for a missing user and stop the service.
     */
    fun invalidUser() {
        // Progress -1 suppresses the progress bar on this error notification.
        notification(
            getString(R.string.goodreads_service_error_title),
            getString(R.string.goodreads_service_error_no_user),
            -1
        )
        stopSelf()
    }

    /**
     * Prompt the user for the oauth token.
     */
    fun promptForOauth() {
        Log.d(TAG, "prompForOauth()")

        // Raising the progress before posting means the first notification already shows 5 of 100.
        currentProgress += PROGRESS_STEP
        notification(R.string.goodreads_service_oauth_start)

        // QualaNor().api hands over Methods through OnReady; the "request" action asks the server
        // for request tokens and an authorization URL.
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(methods: QualaNor.Methods) {
                methods.goodReadsAuth(ApiAuthPost(bsUserId, "GOODREADS", "request"))
                    .enqueue(goodReadsAuthCallback())
            }
        })
    }

    /**
     * Stores the request tokens and opens the Goodreads authorization page.
     */
    fun goodReadsAuthCallback(): Callback<ApiAuthResponse> {
        return object : Callback<ApiAuthResponse> {
            override fun onResponse(call: Call<ApiAuthResponse>, resp: Response<ApiAuthResponse>) {
                val response = resp.body()
                if (resp.isSuccessful && response != null) {
                    // Stored on the instance so generateApiToken can send them back after the user
                    // authorizes.
                    accessToken = response.auth_access_token
                    secretToken = response.auth_token_secret

                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // service context, not an activity.
                    val intent = Intent(this@ImportService, GoodReadsAuthPopup::class.java).apply {
                        putExtra("extra_url", response.authorization_url)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    startActivity(intent)
                } else {
                    // An unsuccessful or empty response goes through onFailure, so there is one
                    // error path; the message combines the HTTP code and the body.
                    onFailure(call, Exception("${resp.code()}: $response"))
                }
            }

            override fun onFailure(call: Call<ApiAuthResponse>, t: Throwable) {
                Log.e(TAG, t.toString())
                // If the throwable has no message, t.message.toString() produces the text "null".
                notification(getString(R.string.goodreads_service_error_title), t.message.toString(), -1)
                stopSelf()
            }
        }
    }

    /**
     * Continues the import with the given OAuth token, or stops the
     * service when it is null.
     */
    fun onGoodReadsOauthToken(token: String?) {
        Log.d(TAG, "onGoodReadsOauthToken()")

        // A null token stops the service without a new notification, so the previous stage's
        // notification stays.
        if (token != null) {
            oauthToken = token
            currentProgress += PROGRESS_STEP
            notification(R.string.goodreads_service_oauth_completed)
            generateApiToken()
        } else {
            stopSelf()
        }
    }

    /**
     * Exchange the request tokens for a Goodreads access token through
     * QualaNor's API.
     */
    fun generateApiToken() {
        Log.d(TAG, "generateApiToken()")

        currentProgress += PROGRESS_STEP
        notification(R.string.goodreads_service_api_token)

        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(methods: QualaNor.Methods) {
                // The "access" action only works if goodReadsAuthCallback has already stored
                // accessToken and secretToken on this instance.
                methods.goodReadsAuth(ApiAuthPost(bsUserId, "GOODREADS", "access", accessToken, secretToken))
                    .enqueue(apiTokenCallback())
            }
        })
    }

    fun apiTokenCallback(): Callback<ApiAuthResponse> {
        return object : Callback<ApiAuthResponse> {
            override fun onResponse(call: Call<ApiAuthResponse>, resp: Response<ApiAuthResponse>) {
                val response = resp.body()
                if (resp.isSuccessful && response != null) {
                    // Only success matters here; since booksToImport is still -1 on a first run,
                    // importBooks detours through bookCount first.
                    importBooks()
                } else {
                    onFailure(call, Exception("${resp.code()}: $response"))
                }
            }

            override fun onFailure(call: Call<ApiAuthResponse>, t: Throwable) {
                Log.e(TAG, t.toString())
                notification(getString(R.string.goodreads_service_error_title), t.message.toString(), -1)
                stopSelf()
            }
        }
    }

    /**
     * Fetch the number of books in the user's Goodreads library.
     */
    fun bookCount(userId: Int) {
        Log.d(TAG, "bookCount($userId)")

        currentProgress += PROGRESS_STEP
        notification(R.string.goodreads_service_book_count)

        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(methods: QualaNor.Methods) {
                methods.goodReadsBookCount(userId).enqueue(bookCountCallback())
            }
        })
    }

    fun bookCountCallback(): Callback<BookCountResponse> {
        return object : Callback<BookCountResponse> {
            override fun onResponse(call: Call<BookCountResponse>, resp: Response<BookCountResponse>) {
                val response = resp.body()
                if (resp.isSuccessful && response != null) {
                    // With the total stored as a non-negative number, the next importBooks call
                    // skips bookCount and starts the import.
                    booksToImport = response.book_total
                    importBooks()
                } else {
                    onFailure(call, Exception("${resp.code()}: $response"))
                }
            }

            override fun onFailure(call: Call<BookCountResponse>, t: Throwable) {
                Log.e(TAG, t.toString())
                notification(getString(R.string.goodreads_service_error_title), t.message.toString(), -1)
                stopSelf()
            }
        }
    }

    /**
     * Counts the library first (bookCountCallback comes back here), then imports it and shows the
     * result.
     */
    fun importBooks() {
        Log.d(TAG, "importBooks()")
        // Trace: booksToImport -1 leads to bookCount, its callback sets a total such as 240, and
        // the second call here continues past this check.
        if (booksToImport < 0) return bookCount(bsUserId)

        currentProgress += PROGRESS_STEP
        // The importing text is formatted with booksToImport, so the user sees the count fetched
        // in the previous step.
        notification(getString(R.string.goodreads_service_notification_title), getString(R.string.goodreads_service_importing, booksToImport), currentProgress)

        // The same OnReady callback, written as a lambda, queues the server-side import for the
        // whole library in one request.
        QualaNor().api(this, OnReady { it.goodReadsBookImport(bsUserId).enqueue(importCallback()) })
    }

    fun importCallback(): Callback<GoodReadsImport> {
        return object : Callback<GoodReadsImport> {
            override fun onResponse(call: Call<GoodReadsImport>, resp: Response<GoodReadsImport>) {
                val body = resp.body()
                if (!resp.isSuccessful || body == null) {
                    onFailure(call, Exception("${resp.code()}: $body"))
                } else {
                    // The title and message come from the server; progress 100 fills the bar
                    // before the service stops.
                    notification(body.title, body.message, 100)
                    stopSelf()
                }
            }

            override fun onFailure(call: Call<GoodReadsImport>, t: Throwable) {
                Log.e(TAG, t.toString())
                notification(getString(R.string.goodreads_service_error_title), t.message.toString(), -1)
                stopSelf()
            }
        }
    }

    /**
     * Records the import status of each book, then moves on to the next page.
     */
    fun importCallbackOld(): Callback<List<BookImportResponse>> {
        return object : Callback<List<BookImportResponse>> {
            override fun onResponse(call: Call<List<BookImportResponse>>, resp: Response<List<BookImportResponse>>) {
                val list = resp.body()
                if (resp.isSuccessful && list != null) {
                    for (response in list) {
                        // A book counts as imported only when its status string is exactly
                        // "success"; every other value records false.
                        status[response.book_id] = response.status == "success"
                    }
                    currentBook += booksPerPage
                    importBooks()
                } else {
                    onFailure(call, Exception("${resp.code()}: $list"))
                }
            }

            override fun onFailure(call: Call<List<BookImportResponse>>, t: Throwable) {
                Log.e(TAG, t.toString())
                // A failed page is skipped rather than ending the run: the page is counted as done
                // and importBooks is called again.
                currentBook += booksPerPage
                importBooks()
            }
        }
    }

    fun checkNotificationChannel() {
        // Notification channels exist only from API 26 on, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = getString(R.string.default_notification_channel_id)

            // Get the Manager class.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Check if the channel exists, create it if not.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                // The channel is created only once; later calls find it by ID and leave it
                // unchanged.
                val channel = NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Helper method for using the default notification title.
     */
    fun notification(@StringRes message: Int) {
        val title = getString(R.string.goodreads_service_notification_title)
        val text = getString(message)

        // Uses the current stage's progress, so callers must raise currentProgress before calling
        // this.
        notification(title, text, currentProgress)
    }

    fun notification(title: String, text: String, progress: Int) {
        // The channel ID is set explicitly so the notification uses the channel that
        // checkNotificationChannel created.
        val notification = NotificationCompat.Builder(this)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_push)
            .setChannelId(getString(R.string.default_notification_channel_id))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setNotificationSilent()

        // No progress bar for negative progress.
        if (progress > -1) {
            // The bar is determinate with a maximum of 100, so progress works as a percentage.
            notification.setProgress(100, progress, false)
        }

        notification.setContentText(text)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notify with the fixed NOTIFICATION_ID updates the existing notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification.build())
    }
}

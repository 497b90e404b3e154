/*
 * Hands out Retrofit endpoint proxies for the QualaNor API and picks the token they send. A caller
 * asks api() for a client. Depending on the stored email, token and token timestamp, api() either
 * returns a client straight away or calls User.create with a callback that runs api() again.
 * retryCount stops that loop from repeating forever. client() puts together the OkHttp stack: one
 * interceptor adds the API key and the optional token, and another records whether the network
 * could be reached in the shared hasInternet flag. The companion holds state shared by the whole
 * process: the base OkHttpClient, one disk cache and that flag.
 */
package com.qualanor.android.services

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.ApiAuthPost
import com.qualanor.android.models.ApiAuthResponse
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.ApiUserCreateToken
import com.qualanor.android.models.Badge
import com.qualanor.android.models.BadgeUpdate
import com.qualanor.android.models.Book
import com.qualanor.android.models.BookBadge
import com.qualanor.android.models.BookCountResponse
import com.qualanor.android.models.BookImportResponse
import com.qualanor.android.models.BookProgress
import com.qualanor.android.models.BookScrapeImport
import com.qualanor.android.models.ClubPoll
import com.qualanor.android.models.ClubPollVote
import com.qualanor.android.models.ClubTrendingBook
import com.qualanor.android.models.CommunityPost
import com.qualanor.android.models.CommunityPostLikeBody
import com.qualanor.android.models.CommunityPostLikeResponse
import com.qualanor.android.models.CommunityPutPost
import com.qualanor.android.models.DiscussionCreate
import com.qualanor.android.models.DiscussionFeed
import com.qualanor.android.models.DiscussionFollow
import com.qualanor.android.models.DiscussionList
import com.qualanor.android.models.DiscussionListExclude
import com.qualanor.android.models.DiscussionPN
import com.qualanor.android.models.EndorsementCreate
import com.qualanor.android.models.Genre
import com.qualanor.android.models.GenreTopUser
import com.qualanor.android.models.GenreUpdate
import com.qualanor.android.models.GoodReadsBookImportBody
import com.qualanor.android.models.GoodReadsImport
import com.qualanor.android.models.ListCreate
import com.qualanor.android.models.Notification
import com.qualanor.android.models.RateSubmit
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.ReviewCreate
import com.qualanor.android.models.Reviews
import com.qualanor.android.models.User
import com.qualanor.android.models.UserAchievement
import com.qualanor.android.models.UserAchievementSet
import com.qualanor.android.models.UserCreate
import com.qualanor.android.models.UserEndorsement
import com.qualanor.android.models.UserFirebaseCreate
import com.qualanor.android.models.UserFirebaseRequest
import com.qualanor.android.models.UserFollow
import com.qualanor.android.models.UserFollower
import com.qualanor.android.models.UserRate
import com.qualanor.android.models.UserRecommended
import com.qualanor.android.models.UserReview
import com.qualanor.android.models.UserTopAuthors
import com.facebook.FacebookSdk
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Builds Retrofit clients for the QualaNor API and decides whether they carry an access token.
 * api() checks the token stored in preferences and asks User.create for a new one when it is
 * missing or older than TOKEN_LIFE.
 */
class QualaNor {

    /**
     * Counts how many times api() has been entered on this instance since the last reset. The
     * callback from createCallback calls api() on this same instance, so each refresh round adds
     * one. For example, if every refresh fails to store a fresh token, the first call makes the
     * count 1, then the callbacks make it 2 and 3, and on the fourth entry the count passes
     * MAX_RETRIES.
     */
    var retryCount = 0

    /**
     * These values are shared by every QualaNor instance, so the flag, the cache and the base
     * client are per process, not per instance.
     */
    companion object {
        /**
         * Tag for every Log.d call in this class and its interceptors.
         */
        const val TAG = "QualaNor"
        /**
         * Name of the request header that carries the API key string resource. TokenInterceptor
         * and AuthInterceptor both add it.
         */
        const val H_ACCESS = "x-api-key"
        /**
         * Name of the request header that carries the stored access token. It is added only when a
         * token is given.
         */
        const val H_ACCESS_TOKEN = "x-access-token"
        /**
         * 15 * 1024 * 1024 = 15,728,640 bytes. The product fits in an Int before it is widened to
         * Long.
         */
        const val CACHE_SIZE = (15 * 1024 * 1024).toLong()
        /**
         * api() gives up refreshing once retryCount is greater than this, so at most three entries
         * can lead to User.create before an untokened client is returned.
         */
        const val MAX_RETRIES = 3

        /**
         * One hour in milliseconds, which is 3,600,000. It is compared against the age of the
         * stored token timestamp.
         */
        val TOKEN_LIFE = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)

        /**
         * Written by ConnectivityInterceptor after every request. It reflects only the most recent
         * outcome in the process, not a live connectivity check.
         */
        var hasInternet = true

        /**
         * Every client here and in MixPanel is built on this one and takes the one disk cache on the
         * cache dir, so they share its connection pool, threads and cache.
         */
        val sharedClient = OkHttpClient()
        /**
         * Created lazily on the first call to cache(context). Later calls get the same instance
         * back whatever context they pass.
         */
        private var cache: Cache? = null
        /**
         * The first context's cacheDir decides where the cache lives. Clients built later reuse
         * that Cache object rather than opening a second one on the same directory.
         */
        fun cache(context: Context) = cache ?: Cache(context.cacheDir, CACHE_SIZE).also { cache = it }
    }

    /**
     * The Boolean passed to the returned lambda is never read. Whatever User.create reports, api()
     * runs again and re-reads preferences, so success is judged only by whether a fresh token and
     * timestamp are now stored.
     */
    fun createCallback(context: Context, onReady: OnReady<Methods>): (Boolean) -> Unit = { apiReady: Boolean ->
        api(context, onReady)
    }

    /**
     * Three outcomes are possible: an untokened client (too many retries, or no stored email), a
     * tokened client (the token exists and is younger than TOKEN_LIFE), or a refresh through
     * User.create. In the refresh branches, onReady is not called here. It is reached only if
     * User.create invokes the callback.
     */
    fun api(context: Context, onReady: OnReady<QualaNor.Methods>) {
        // The count goes up before any check, so even the first call counts as one attempt.
        retryCount++

        if (retryCount > MAX_RETRIES) {
            // Once the retry budget is used up, the caller still gets a working client, just
            // without the token header, rather than waiting on another refresh.
            onReady.ready(client(context, null))
            return
        }

        // Email, token and token timestamp all come from the default shared preferences. Their
        // keys are string resources.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing email falls back to the empty string, which the next check treats as a
        // signed-out user.
        val email = prefs.getString(context.getString(com.qualanor.android.R.string.pref_user_email), "")!!

        // With no email there is nothing to refresh a token with. The caller gets an anonymous
        // client and the retry count is reset.
        if (email.isEmpty()) {
            onReady.ready(client(context, null))
            retryCount = 0
            return
        }

        // A null token sends the flow straight to User.create with the stored email.
        val token = prefs.getString(context.getString(com.qualanor.android.R.string.api_token_key), null)
        // Built before the branch so that both refresh paths hand User.create the same re-entry
        // callback.
        val callback = createCallback(context, onReady)

        if (token != null) {
            // The default of 0 means that a token stored without a timestamp has an age equal to
            // the current epoch time. That is far above TOKEN_LIFE, so such a token is always
            // refreshed.
            val tokenTime = prefs.getLong(context.getString(R.string.api_token_ts), 0)
            val liveTime = System.currentTimeMillis() - tokenTime
            Log.d(TAG, "Token liveTime: $liveTime")

            // The comparison is inclusive. A token stored at time t is reused at t + 3,599,999 ms
            // but refreshed at t + 3,600,000 ms.
            if (liveTime >= TOKEN_LIFE) {
                Log.d(TAG,"Token expired, refreshing token with $email")
                User.create(email, context, callback)
            } else {
                // A usable token ends the attempt, so the count is reset and the next api() call
                // on this instance has the full retry budget again.
                retryCount = 0
                onReady.ready(client(context, token))
            }
        } else {
            Log.d(TAG, "No token, refreshing token with $email")
            User.create(email, context, callback)
        }
    }

    interface Methods {


        /* Used to load BookLists */
        @GET("users/{userId}/userbooklists")
        fun userBookLists(@Path("userId") userId: Int): Call<ArrayList<Recommendation>>

        /* Used to load BookLists */
        @GET("users/{userId}/userbooklists")
        fun userBookListsLoggedUser(@Path("userId") userId: Int,@Query("loggedUser") loggedUser: Int): Call<ArrayList<Recommendation>>

        /* Search Books */
        @GET("books")
        fun searchBooks(@Query("search") query: String, @Query("type") type: String?): Call<ArrayList<Book>>

        /* Search Users */
        @GET("users")
        fun searchUsers(@Query("search") query: String?): Call<ArrayList<User>>

        /* Get User by ID */
        @GET("users/id/{userId}")
        fun getUserId(@Path("userId") userId: Int): Call<ApiUser>

        /**
         * All the ids go in one "ids" query value, so the caller must join them into the single
         * string the server expects.
         */
        @GET("users/retrievebulk")
        fun getListOfUsersByIds(@Query("ids") userIds: String): Call<ArrayList<User>>

        /* Get User */
        @GET("users/{email}")
        fun user(@Path("email") email: String): Call<ApiUser>

        /* create User */
        @POST("users")
        fun userCreate(@Body user: UserCreate): Call<ApiUser>

        /* update User */
        @PUT("users/{userId}")
        fun userUpdate(@Path("userId") userId: Int, @Body user: Map<String, @JvmSuppressWildcards Any?>): Call<Any>

        /* create User with firebase*/
        @POST("users/firebaseCreate")
        fun userFirebaseCreate(@Body user: UserFirebaseRequest): Call<ApiUserCreateToken>

        /* create User with firebase*/
        @POST("users/firebaseCreate")
        fun userFirebaseCreate(@Body user: UserFirebaseCreate): Call<ApiUser>

        /* Get Users suggested users */
        @GET("users/{userId}/suggestedusers")
        fun suggestedUsers(@Path("userId") userId: Int): Call<ArrayList<User>>

        /* Get User's top match users */
        @GET("users/{userId}/topmatchusers")
        fun topMatchUsers(@Path("userId") userId: Int): Call<ArrayList<User>>

        /* Get User's recommended lists */
        @GET("users/{userId}/recommendedbooklists")
        fun recommended(@Path("userId") userId: Int): Call<ArrayList<Recommendation>>

        /* Add book to list */
        @PUT("users/{userId}/userbooklists")
        fun addToList(@Path("userId") userId: Int, @Body bookReq: ListCreate): Call<Any>

        /* Delete book from list */
        @DELETE("userbooklists/{listId}/books/{bookId}")
        fun deleteFromList(@Path("listId") listId: Int, @Path("bookId") bookId: Int): Call<Any>

        /* Get genres */
        @GET("genres")
        fun genres(): Call<ArrayList<Genre>>

        /* Get User's top genres */
        @GET("genres")
        fun genresTopUser(@Query("userId") userId: Int): Call<GenreTopUser>

        /* Update User's genres */
        @POST("users/{userId}/genres")
        fun genresUpdate(@Path("userId") userId: Int, @Body userGenres:GenreUpdate): Call<Any>

        /* Delete User's genres */
        @HTTP(method = "DELETE", path = "users/{userId}/genres", hasBody = true)
        fun genresDelete(@Path("userId") userId: Int, @Body userGenres:GenreUpdate): Call<Any>

        /* Get badges */
        @GET("badges")
        fun badges(): Call<ArrayList<Badge>>

        /* Get Book's badges */
        @GET("books/{bookId}/bookbadges")
        fun bookBadges(@Path("bookId") bookId: Int): Call<ArrayList<BookBadge>>

        /* Update User's book badges */
        @POST("users/{userId}/bookbadges")
        fun badgesUpdate(@Path("userId") userId: Int, @Body userBadges: BadgeUpdate): Call<Any>

        /* Delete User's book badges */
        @HTTP(method = "DELETE", path = "users/{userId}/bookbadges", hasBody = true)
        fun badgesDelete(@Path("userId") userId: Int, @Body userBadges: BadgeUpdate): Call<Any>

        /* Get User's reading status for book */
        @GET("users/{userId}/readingprogress/{bookId}")
        fun readingStatus(@Path("userId") userId: Int, @Path("bookId") bookId: Int): Call<BookProgress>

        /* Update User's reading status for book */
        @PUT("users/{userId}/readingprogress/{bookId}")
        fun updateReadingStatus(@Path("userId") userId: Int, @Path("bookId") bookId: Int, @Body bookProgress: BookProgress): Call<Any>

        /* Import User's GoodReads books */
        @POST("users/{userId}/source/goodreads/importbooks")
        fun goodReadsBookImport(@Path("userId") userId: Int): Call<GoodReadsImport>

        /* Import User's GoodReads books */
        @POST("users/{userId}/source/goodreads/importbooks")
        fun goodReadsBookImportOld(@Path("userId") userId: Int, @Body body: GoodReadsBookImportBody): Call<List<BookImportResponse>>

        /* Get User's GoodReads book total */
        @GET("users/{userId}/source/goodreads/getbooktotal")
        fun goodReadsBookCount(@Path("userId") userId: Int): Call<BookCountResponse>

        @Multipart
        @POST("users/{userId}/source/{source}/importbooks")
        fun importCSVFile(
                @Path("userId") userId: Int,
                @Path("source") source: String,
                @retrofit2.http.Part file: MultipartBody.Part,
                @retrofit2.http.Part format: MultipartBody.Part): Call<GoodReadsImport>

        /* POST GoodReads auth link */
        @POST("authentication/generateToken")
        fun goodReadsAuth(@Body body: ApiAuthPost): Call<ApiAuthResponse>

        /* GET GoodReads verify link */
        @GET("authentication/{userId}/goodreads")
        fun goodReadsAuthUser(@Path("userId") userId: Int): Call<ApiAuthResponse>

        /* Get notifications */
        @GET("notifications/{userId}")
        fun getUserNotifications(@Path("userId") userId: Int): Call<ArrayList<Notification>>

        /* Get discussions */
        @GET("discussions/{type}")
        fun getDiscussion(@Path("type") type: String): Call<List<DiscussionFeed>>

        /* Get discussions */
        @GET("discussions/trending/{userId}")
        fun getDiscussionList(@Path("userId") userId: Int): Call<ArrayList<DiscussionList>>

        /* Get discussions */
        @GET("discussions/home/{userId}")
        fun getHomeDiscussionLists(@Path("userId") userId: Int): Call<ArrayList<DiscussionList>>

        /* Get discussions with exclude */
        @POST("home/discussions/{userId}")
        fun getDiscussionByListType(@Path("userId") userId: Int,
                                    @Query("page") page: Int,
                                    @Query("perPage") perPage: Int,
                                    @Query("listType") listType: String?,
                                    @Body excludeList: DiscussionListExclude): Call<DiscussionList>


        /* Get post */
        @GET("post/{postId}")
        fun getPost(@Path("postId") postId:Int): Call<CommunityPost>

        /* Update post */
        @PUT("discussions/{discussionId}/post")
        fun updatePost(@Path("discussionId") discussionId: Int, @Body post: CommunityPutPost): Call<Any>

        /* Deactivate post */
        @PUT("discussions/{discussionId}/posts/{postId}")
        fun deactivatePost(@Path("discussionId") discussionId: Int, @Path("postId") postId: Int): Call<Any>

        /* Update reply */
        @PUT("discussions/{discussionId}/reply")
        fun updateReply(@Path("discussionId") discussionId: Int, @Body post: CommunityPutPost): Call<Any>

        /* Create Discussion */
        @POST("discussions/book/{bookId}/user/{userId}")
        fun createDiscussion(@Path("bookId") bookId: Int, @Path("userId") userId: Int): Call<DiscussionCreate>

        /* Get discussion follower */
        @GET("discussions/{discussionId}/members")
        fun getDiscussionFollowers(@Path("discussionId") discussionId:Int): Call<ArrayList<User>>

        /* Follow Discussion */
        @POST("discussions/{discussionId}/follow")
        fun followDiscussion(@Path("discussionId") discussionId:Int, @Body follow: DiscussionFollow): Call<Void>

        /* Follow User */
        @POST("usersfollowing")
        fun follow(@Body follow: UserFollow): Call<Void>

        /* Unfollow User */
        @DELETE("usersfollowing/{userId}/delete/{followedId}")
        fun unfollow(@Path("userId") userId:Int, @Path("followedId") followedId:Int): Call<Void>

        /* Unfollow Discussion */
        @DELETE("discussions/{discussionId}/unfollow/{userId}")
        fun unfollowDiscussion(@Path("discussionId") discussionId:Int, @Path("userId") userId:Int): Call<Void>

        /* get User's followers */
        @GET("usersfollowing/{userId}/followers")
        fun followers(@Path("userId") userId: Int): Call<ArrayList<UserFollower>>

        /* get User's following */
        @GET("usersfollowing/{userId}/following")
        fun following(@Path("userId") userId: Int): Call<ArrayList<User>>

        /* Set discussion for notification */
        @POST("broadcast/chat")
        fun sendDiscussionPush(@Body metadata: DiscussionPN): Call<Void>

        /* Update Like/Dislike */
        @PUT("likes/like")
        fun likePost(@Body body: CommunityPostLikeBody): Call<CommunityPostLikeResponse>

        /* Remove like */
        @DELETE("likes/{likeId}")
        fun unlikePost(@Path("likeId") likeId: Int): Call<String>

        /* Get comments */
        @GET("books/{bookId}/reviews")
        fun comments(@Path("bookId") book_id: Int): Call<ArrayList<Reviews>>

        /* Set comment */
        @PUT("users/{userId}/book/{bookId}")
        fun comment(@Path("userId") userId: Int,
                       @Path("bookId") bookId: Int,
                       @Body comment: ReviewCreate): Call<Any>

        /* Get my comment */
        @GET("reviews/{userId}/books/{bookId}")
        fun userComments(@Path("userId") userId: Int,
                            @Path("bookId") bookId: Int): Call<UserReview>

        /* Get my endorsement */
        @GET("users/{userId}/bookendorsements/{bookId}")
        fun myEndorsement(@Path("userId") userId: Int,
                           @Path("bookId") bookId: Int): Call<ArrayList<UserEndorsement>>

        /* Delete my endorsement */
        @HTTP(method = "DELETE", path = "users/{userId}/bookendorsements/{bookId}", hasBody = true)
        fun deleteEndorsement(@Path("userId") userId: Int,
                              @Path("bookId") bookId: Int,
                              @Body review: EndorsementCreate): Call<Any>

        /* Add endorsement */
        @POST("users/{userId}/bookendorsements/{bookId}")
        fun endorseBook(@Path("userId") userId: Int,
                        @Path("bookId") bookId: Int,
                        @Body review: EndorsementCreate): Call<Any>

        /* Book readers */
        @GET("books/{bookId}/readers")
        fun bookReaders(@Path("bookId") bookId: Int): Call<List<User>>

        /* Get my rate */
        @GET("users/{userId}/bookratings/{bookId}")
        fun myRate(@Path("userId") userId: Int,
                                 @Path("bookId") bookId: Int): Call<UserRate>

        /* Set my rate */
        @PUT("users/{userId}/bookratings/{bookId}")
        fun rateBook(@Path("userId") userId: Int,
                       @Path("bookId") bookId: Int,
                       @Body rate: RateSubmit): Call<Any>

        /* get user administrative notifications */
        @GET("user/{userId}/notifications")
        fun userNotifications(@Path("userId") userId: Int): Call<ArrayList<UserFollower>>


        /* Get books by author */
        @GET("books/authors/{authorId}")
        fun booksByAuthorId(@Path("authorId") authorId: Int): Call<ArrayList<Book>>

        /* Get books by genre */
        @GET("books/genres/{genreId}")
        fun booksByGenre(@Path("genreId") genreId: Int): Call<ArrayList<Book>>

        /* Get user curated curatedLists */
        @GET("curatedlists/{userId}")
        fun curatedLists(@Path("userId") userId: Int): Call<ArrayList<Recommendation>>

        /* Get user curated list by id */
        @GET("curatedlists/{listId}/show")
        fun curatedListsById(@Path("listId") listId: Int): Call<Recommendation>

        /* Create recommended list */
        @PUT("recommendedbooklists/{type}")
        fun createRecommendedList(@Path("type") type: String, @Body user: UserRecommended): Call<Any>

        /* tracking route for analytics */
        @POST("/api/analytics")
        fun postAnalytics(@Body body: AnalyticsPost): Call<String>

        /* Import book from scrap URL */
        @POST("books/scrapebook")
        fun importScrapBook(@Body url: BookScrapeImport): Call<Book>

        /* Get book details and user reading status */
        @GET("books/{bookId}/users/{userId}")
        fun book(@Path("bookId") bookId: Int, @Path("userId") userId: Int): Call<Book>

        /* Get common books between 2 users */
        @GET("books/common")
        fun booksInCommon(@Query("user1") userOne: Int,@Query("user2") userTwo: Int): Call<List<Book>>

        /* Update profile pic */
        @Multipart
        @POST("users/{userId}/photo")
        fun updatePic(@Path("userId") userId: Int, @Part file: MultipartBody.Part): Call<Any>

        /* Get user's achievements */
        @GET("achievements/{userId}")
        fun achievements(@Path("userId") userId: Int): Call<List<UserAchievement>>

        /**
         * Sends a UserAchievementSet for the given user. The response is read as a generic Gson
         * value.
         */
        @PUT("achievements/{userId}")
        fun achievementSet(@Path("userId") userId: Int, @Body achivement: UserAchievementSet): Call<Any>

        /**
         * Only the path and the interceptor headers go with this request. No user id is sent, so
         * any per-user answer depends on the token header.
         */
        @GET("bookclubpoll/currentpoll")
        fun clubCurrentPoll(): Call<ClubPoll>

        /**
         * The poll id goes in the path and the suggestion goes in the ClubPollVote body.
         */
        @POST("bookclubpoll/{pollId}/suggest")
        fun clubVote(@Path("pollId") pollId: Int, @Body vote: ClubPollVote): Call<Any>

        /**
         * The no-cache request header makes OkHttp's cache check with the server before using a
         * stored copy. Without it, the shared disk cache could return stale vote lists. Elements
         * come back as generic Gson values.
         */
        @GET("bookclubpoll/currentuservotes")
        @Headers("Cache-Control: no-cache")
        fun clubVotes(): Call<List<Any>>

        /**
         * No parameters are sent, so the result is the same list for any caller holding the same
         * headers.
         */
        @GET("bookclubs/trending")
        fun clubTrending(): Call<List<ClubTrendingBook>>

        /**
         * Year and user id go in the path, and top is sent as a query parameter.
         */
        @GET("yearinreview/{year}/users/{userId}/authors")
        fun getUserTopAuthors(@Path("year") year: Int,@Path("userId") userId: Int,@Query("top") top: Int): Call<ArrayList<UserTopAuthors>>


    }

    /**
     * Adds only the API key header, not the token, and logs the request URL first. addHeader
     * appends, so a header of the same name already on the request is kept alongside this one.
     */
    class AuthInterceptor(val key: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // The request is rebuilt with its own URL, so only the headers change.
            val original = chain.request()
            val originalHttpUrl = original.url()

            Log.d(TAG, originalHttpUrl.toString())

            val requestBuilder = original.newBuilder()
            requestBuilder.addHeader(H_ACCESS, key)

            return chain.proceed(requestBuilder.url(originalHttpUrl).build())
        }
    }

    /**
     * The token is captured when the client is built. A null token means the request goes out with
     * just the API key.
     */
    class TokenInterceptor(val token: String?, val apiKey: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {

            // newBuilder copies the original request. The added headers join the ones the request
            // already had.
            val original = chain.request()
            val originalHttpUrl = original.url()
            val requestBuilder = original.newBuilder()
            requestBuilder.addHeader(H_ACCESS, apiKey)

            if (token != null) {
                requestBuilder.addHeader(H_ACCESS_TOKEN, token)
            }

            // Builds the request once to log it and again to send it. The two builds are
            // identical.
            Log.d(TAG, requestBuilder.url(originalHttpUrl).build().toString())

            return chain.proceed(requestBuilder.url(originalHttpUrl).build())
        }
    }

    /**
     * Runs after TokenInterceptor, in the order client() adds them. It sits outside OkHttp's cache
     * layer, so a response served from the disk cache also sets hasInternet to true.
     */
    class ConnectivityInterceptor: Interceptor {

        /**
         * Any response, including HTTP error codes, counts as reachable because only I/O failures
         * throw here. Timeouts are IOExceptions too, so they clear the flag.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            try {
                val response = chain.proceed(chain.request())
                hasInternet = true
                return response
            } catch (e: IOException) {
                e.printStackTrace()
                hasInternet = false
                // Rethrown so that the Call still fails as usual. The interceptor only records the
                // outcome.
                throw e
            }
        }
    }

    /**
     * Every call builds a new OkHttpClient (on the shared one) and Retrofit instance. The token is
     * fixed inside TokenInterceptor when the client is built, so a refreshed token only takes
     * effect on a client built afterwards.
     */
    fun client(context: Context, token: String?): Methods {
       // The cast throws ClassCastException if the Facebook SDK's application context is not an
       // App.
       val application = FacebookSdk.getApplicationContext() as App

        // newBuilder keeps sharedClient's connection pool and dispatcher but gives this client its
        // own 60-second connect, read and write timeouts, the process-wide cache and these two
        // interceptors. Interceptors run in the order they are added.
        val httpClient = sharedClient.newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cache(cache(context))
                .addInterceptor(TokenInterceptor(token,context.getString(R.string.qualanor_api_key)))
                .addInterceptor(ConnectivityInterceptor())
                .build()

        // The base URL comes from a string resource and must end in "/", or Retrofit.Builder
        // rejects it. The scalars converter is registered before Gson so that String and primitive
        // bodies are not parsed as JSON.
        val retrofit = Retrofit.Builder()
                .baseUrl(context.getString(R.string.qualanor_api_url))
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

        // Returns a proxy whose functions build Calls against this client. A caller that holds on
        // to it keeps the token it was built with.
        return retrofit.create(Methods::class.java)
    }
}

/*
 * Builds Retrofit clients for the Feedly cloud API, whose requests carry an OAuth token read from
 * the app's configuration. The constructor reads the token, the cache directory and the base URL
 * once, and each api() call uses them to build a new OkHttp client and a Retrofit proxy.
 * TokenInterceptor adds the Authorization header to every outgoing request. Methods declares the
 * two GET endpoints that callers run through the returned proxy.
 */
package com.qualanor.android.services

import android.content.Context
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.models.FeedlyCollection
import com.qualanor.android.models.FeedlyStream
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class Feedly(context: Context) {

    /**
     * The cast requires the application context to be App, or it throws ClassCastException; the
     * token is captured once and is not re-read by later api() calls.
     */
    val token: String = (context.applicationContext as App).conf.getString("feedly_token")
    val cacheDir: File = context.cacheDir
    val baseUrl: String = context.getString(R.string.feedly_api_url)

    companion object {
        const val BASE_URL = "https://cloud.feedly.com/v3/"
        // 7 × 1024 × 1024 = 7,340,032 bytes for the HTTP response cache.
        const val CACHE_SIZE = (7 * 1024 * 1024).toLong()
    }

    /**
     * Copies each request with an "Authorization: OAuth <token>" header added, because OkHttp
     * requests are immutable.
     */
    class TokenInterceptor(val token: String): Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val request = original.newBuilder()
                .addHeader("Authorization", "OAuth $token")
                .build()
            return chain.proceed(request)
        }
    }

    /**
     * Each call creates a separate OkHttpClient, with 60-second connect, read and write timeouts
     * and its own Cache object over the same directory, then returns a Gson-backed proxy for
     * Methods.
     */
    fun api(): Methods {
        val client = OkHttpClient()
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .cache(Cache(cacheDir, CACHE_SIZE))
            .addInterceptor(TokenInterceptor(token))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(Methods::class.java)
    }

    interface Methods {
        @GET("collections")
        fun collections(): Call<ArrayList<FeedlyCollection>>

        @GET("streams/contents")
        fun stream(
            @Query("streamId") streamId: String,
            @Query("continuation") continuation: String = ""
        ): Call<FeedlyStream>
    }
}

/*
 * Sends analytics records to a PUT endpoint through Retrofit. Callers get the service either
 * directly via api() or via a Boolean-taking lambda from createCallback; both build a client and
 * pass it to an OnReady synchronously. The client derives from QualaNor.sharedClient and adds two
 * interceptors. TokenInterceptor attaches the API key and content type. ConnectivityInterceptor
 * then records in QualaNor.hasInternet whether the last network attempt succeeded.
 */
package com.qualanor.android.services

import android.content.Context
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.models.MixPanelStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.PUT

class MixPanel(context: Context) {

    companion object {
        const val CACHE_SIZE = 15 * 1024 * 1024L // 15mb
        const val MAX_RETRIES = 3

        const val H_ACCESS = "x-api-key"
        const val CONTENT_TYPE = "Content-Type"
        const val TAG = "MixPanel"
        /**
         * One hour in milliseconds: 3,600,000.
         */
        val TOKEN_LIFE = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)

        var hasInternet = true
    }

    var retryCount = 0
    /**
     * Read once from the App configuration and passed as the token to client() by api(); the cast
     * requires the application context to be App.
     */
    val key: String = (context.applicationContext as App).conf.getString("aws_analytics_api_key")

    val content_type: String = "application/x-amz-json-1.0"

    // Expose the API with a callback.
    fun createCallback(context: Context,onReady: OnReady<in Methods>): ((Boolean) -> Unit) = { api(context,onReady) }
    /**
     * Builds a fresh client (on QualaNor's shared one) on every call and hands it to onReady
     * synchronously. The Boolean passed to the lambda from createCallback is ignored.
     */
    fun api(context: Context,onReady: OnReady<in Methods>) = onReady.ready(client(context,key, content_type))

    /**
     * Sets QualaNor.hasInternet to true when a response arrives. On IOException it sets it to
     * false and rethrows, so the caller still receives the failure.
     */
    class ConnectivityInterceptor: Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            return try {
                val response: Response = chain.proceed(chain.request())
                QualaNor.hasInternet = true
                response
            } catch (e: IOException) {
                e.printStackTrace()
                QualaNor.hasInternet = false
                throw e
            }
        }
    }

    /**
     * Both headers are added only when token is non-null; a null token sends the request without
     * the key and without the content type.
     */
    class TokenInterceptor(val token: String?, val contentType: String?): Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()

            // okhttp does not let you mutate the original request by adding / removing /
            // replacing headers… you must create a new Request.Builder instance.
            val request = original
                .newBuilder()

            val originalUrl = original.url()

            // add api keys to AWS Request
            token?.let {
                request.addHeader(H_ACCESS, token)
                request.addHeader(CONTENT_TYPE, contentType)
            }

            return chain.proceed(request.url(originalUrl).build())
        }
    }

    // CLIENT, using okhttp3
    fun client(context: Context, token: String?, contentType: String?): Methods {

        // newBuilder() on the shared client keeps its connection pool and dispatcher while
        // overriding timeouts and cache here. Interceptors run in the order added, so the
        // connectivity check sees the request after the key headers are attached.
        val client = QualaNor.sharedClient
            .newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .cache(QualaNor.cache(context))
            .addInterceptor(TokenInterceptor(token, contentType))
            .addInterceptor(ConnectivityInterceptor())
            .build()


        val retrofit = Retrofit.Builder()
            .baseUrl(context.getString(R.string.mixpanel_api_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(Methods::class.java)
    }

    interface Methods {

        /**
         * The body is serialized by Gson; the response is typed as Any, so callers get whatever
         * Gson parses.
         */
        @PUT("analytics")
        fun recMixPanel(@Body mxp: MixPanelStream): Call<Any>
    }

}

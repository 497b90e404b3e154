/*
 * Shows one Feedly stream in a list. onCreateView binds the progress and recycler views.
 * onActivityCreated reads the stream id and optional thumbnail from the arguments, sets up the
 * recycler and calls refresh. refresh shows progress and enqueues the request. Its callback hides
 * progress, then either fills in missing visuals and passes the stream to ui, or logs the failure.
 * ui decodes the related feeds from a JSON argument and installs a FeedlyStreamAdapter wired to
 * FeedlyItemClick. The host activity must be a Listing.
 */
package com.qualanor.android.listing

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.models.FeedlyFeed
import com.qualanor.android.models.FeedlyStream
import com.qualanor.android.services.Feedly
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedlyStreamFragment : Fragment() {
    /**
     * Set in onCreateView; refresh and the callback use them, so they must run after it.
     */
    lateinit var progress: View
    lateinit var recycler: RecyclerView

    /**
     * Fallback image applied to stream entries that arrive without a visual.
     */
    var collectionThumb: String? = null
    lateinit var streamId: String

    companion object {
        const val TAG = "StreamDetail"

        const val ARG_STREAM = "stream"
        const val ARG_ELEMENTS = "elements"
        const val ARG_COLLECTION_TITLE = "collection_title"
        const val ARG_COLLECTION_THUMB = "collection_thumb"
    }

    override fun onCreateView(li: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = li.inflate(R.layout.feedly_stream_detail, container, false)
        progress = v.findViewById(R.id.progress)
        recycler = v.findViewById(R.id.recycler)

        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without an id, it logs, navigates back and returns before any fetch, leaving streamId
        // unset.
        streamId = arguments?.getString(ARG_STREAM) ?: run {
            Log.e(TAG, "Can't show a stream detail without id")
            activity!!.onBackPressed()
            return
        }

        arguments?.getString(ARG_COLLECTION_THUMB)?.let { collectionThumb = it }
        recycler.setHasFixedSize(true)

        recycler.layoutManager = LinearLayoutManager(activity)
        refresh()
    }

    fun refresh() {
        progress.visibility = View.VISIBLE
        // Captured for the callback; the cast fails if the host is not a Listing.
        val act = activity as Listing

        val callback = object : Callback<FeedlyStream> {
            override fun onResponse(call: Call<FeedlyStream>, resp: Response<FeedlyStream>) {
                // Responses arriving while the activity is finishing are ignored, and no views are
                // touched.
                if (act.isFinishing) return
                progress.visibility = View.GONE

                if (!resp.isSuccessful) {
                    // Non-success codes go through onFailure with the code and body in the
                    // message.
                    onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    return
                }

                // Only entries with a null visual get the thumbnail. For example, with 3 entries
                // of which 1 lacks a visual, only that one changes. A null body is treated as a
                // failure.
                resp.body()?.let { payload ->
                    collectionThumb?.let { assignedThumb ->
                        payload.items.forEach { item ->
                            if (item.visual == null) {
                                item.visual = FeedlyStream.Visual(assignedThumb)
                            }
                        }
                    }

                    ui(payload)
                } ?: onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
            }

            // Failure only logs at debug level and hides progress; any existing adapter stays in
            // place.
            override fun onFailure(call: Call<FeedlyStream>, t: Throwable) {
                if (act.isFinishing) return
                Log.d(TAG, t.toString())
                progress.visibility = View.GONE
            }
        }

        Feedly(act).api().stream(streamId).enqueue(callback)
    }

    fun ui(stream: FeedlyStream) {
        @Suppress("NAME_SHADOWING")
        val activity = activity

        if (activity != null) {
            // A missing argument, a null parse result or any parse exception all yield an empty
            // list, which drops the feeds strip.
            val relatedFeeds: List<FeedlyFeed> = arguments?.getString(ARG_ELEMENTS)?.let { json ->
                try {
                    val type = object : TypeToken<List<FeedlyFeed>>() {}.type
                    val elements = Gson().fromJson<List<FeedlyFeed>>(json, type)
                    return@let elements ?: listOf()
                } catch (ex: Exception) {
                    listOf()
                }
            } ?: listOf()

            val collectionTitle = arguments?.getString(ARG_COLLECTION_TITLE) ?: ""
            recycler.adapter = FeedlyStreamAdapter(stream, relatedFeeds, collectionTitle,
                FeedlyItemClick(activity as Listing))
        }
    }

}

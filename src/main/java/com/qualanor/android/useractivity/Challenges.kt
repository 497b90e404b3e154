/*
 * Shows the user's challenges as a checklist sorted by title, or an empty-results error when there
 * are none, and writes back the toggled ones when the screen pauses. Views are looked up in
 * onCreateView and filled in onActivityCreated. The adapter built there owns the map of toggles,
 * which onPause sends and clears. Each toggle becomes its own request, and its callback puts a
 * failed one back into that same map for the next pause.
 */
package com.qualanor.android.useractivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.UserAchievement
import com.qualanor.android.models.UserAchievementSet
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * User Activity | Challenges
 */
class Challenges : Fragment() {

    lateinit var recycler: RecyclerView
    lateinit var error: ErrorView
    var elements: List<UserAchievement> = emptyList()
    /**
     * Stays null when there are no elements, so onPause then finds no map and sends nothing.
     */
    var adapter: ChallengesAdapter? = null

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.useractivity_challenges, container, false)
        recycler = view.findViewById(R.id.recycler)
        error = view.findViewById(R.id.error)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recycler.setHasFixedSize(true)
        // This call and the adapter below need the fragment to be attached to an activity at this
        // point.
        recycler.layoutManager = LinearLayoutManager(activity!!)

        if (elements.size < 1) {
            error.icon(R.drawable.no_results).text(R.string.error_no_results).show()
        } else {
            // Sorting makes a new list, so elements keeps its own order; the adapter shows this
            // sorted list below its month label.
            val list = elements.sortedBy { it.title }
            adapter = ChallengesAdapter(activity!!, list)
            recycler.adapter = adapter
        }
    }

    /**
     * Sends the challenges the user toggled to the server.
     */
    override fun onPause() {
        super.onPause()

        // When no activity is attached at pause, nothing is sent and the toggles stay in the map
        // until a later pause.
        activity?.let { activity ->
            val bsUserId = (activity.applicationContext as App).BSUserId

            // A toggle that was not stored goes back into the map, unless toggled again since, so
            // the next pause sends it again.
            val callback = { uaId: Int, completed: Boolean ->
                object : Callback<Any> {
                    override fun onFailure(call: Call<Any>, err: Throwable) {
                        adapter?.modifiedChallenges?.run { if (uaId !in this) put(uaId, completed) }
                    }
                    override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                        // A response with an error status takes the same path as a network
                        // failure, so its toggle is put back too.
                        if (!resp.isSuccessful) onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                    }
                }
            }

            QualaNor().api(activity, object : OnReady<QualaNor.Methods> {
                override fun ready(methods: QualaNor.Methods) {
                    // The map is read when ready runs, so it holds whatever was toggled up to that
                    // moment.
                    adapter?.modifiedChallenges?.let { modifiedChallenges ->

                        modifiedChallenges.forEach { (uaId, completed) ->
                            methods.achievementSet(bsUserId, UserAchievementSet(uaId, completed)).enqueue(callback(uaId, completed))
                        }

                        // Cleared right after enqueueing, so each toggle is sent at most once per
                        // pause; the callback puts back one that was not stored.
                        modifiedChallenges.clear()
                    }
                }
            })
        }
    }
}

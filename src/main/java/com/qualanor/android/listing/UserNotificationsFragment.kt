/*
 * Loads the current user's notifications from the remote API and shows them in a list.
 * onCreateView binds the recycler, loading indicator and error view, onActivityCreated adds a
 * linear layout manager, shows the loading indicator and calls refresh. refresh takes the user id
 * from the host activity, waits for QualaNor to hand over its API object, and enqueues the request
 * with a Retrofit callback. A successful response replaces the adapter, while any failure shows
 * the no-internet error.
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
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.Notification
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserNotificationsFragment : Fragment() {

    companion object {
        const val TAG = "UserNotificationsLog"
    }

    /**
     * Assigned in onCreateView and used by refresh's callback, so refresh must not run before the
     * view exists.
     */
    lateinit var recycler : RecyclerView
    lateinit var loading : BSLoading
    lateinit var error : ErrorView

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.user_notifications, container, false)
        recycler = view.findViewById(R.id.recycler)
        recycler.setHasFixedSize(true)
        loading = view.findViewById(R.id.loading)
        error = view.findViewById(R.id.error)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        recycler.layoutManager = LinearLayoutManager(activity)
        loading.show()
        refresh()
    }

    fun refresh()
    {
        val callback = object : Callback<ArrayList<Notification>> {

            override fun onFailure(call: Call<ArrayList<Notification>>, t: Throwable) {
                Log.e(TAG, t.toString())
                loading.hide()
                error.icon(R.drawable.no_internet)
                        .text(R.string.error_no_internet)
                        .show()
            }

            override fun onResponse(call: Call<ArrayList<Notification>>, resp: Response<ArrayList<Notification>>) {
                val activity = activity
                // The response is dropped once the fragment has no activity or it is finishing,
                // and the loading indicator stays as it was.
                if (activity == null || activity.isFinishing) return
                // Non-2xx responses go through onFailure, so HTTP errors show the same no-internet
                // error as network failures.
                if (resp.isSuccessful.not()) {
                    onFailure(call, Exception(resp.toString()))
                    return
                }
                // A null body becomes an empty list, so a successful response always installs an
                // adapter.
                val results = resp.body() ?: ArrayList()
                recycler.adapter = UserNotificationsAdapter(results)
                loading.hide()
            }
        }

        // With no activity nothing is requested, and the cast needs the host to be Main.
        val activity = activity ?: return;
        val bsUserId = (activity as Main).app.getBSUserId();

        QualaNor().api(activity, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                // The request is only sent once QualaNor calls ready.
                api.getUserNotifications(bsUserId).enqueue(callback)
            }
        })

    }

}

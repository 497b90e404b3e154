/*
 * Shows a list of users that is handed over through default shared preferences rather than
 * fragment arguments. Only a title, an analytics body and an empty-state message come in as
 * arguments. onActivityCreated reads and then removes the serialized user list and the
 * online-status map, so each payload is consumed once. When the user list is null, the keys of the
 * online map, which are User JSON, are decoded into one-entry maps of user to online flag. If both
 * lists are empty an error view with a share action appears; otherwise adapter() binds either
 * plain users or those pairs.
 */
package com.qualanor.android.listing

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.ErrorView
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.User
import com.qualanor.android.saveToPrefs
import com.qualanor.android.shareThisApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class UserSearchFragment : Fragment()
{
    companion object
    {
        const val TAG = "UserSearchFragment"
        const val ARG_USERS = "users"
        const val ARG_LIST_TITLE = "list_title"
        const val ARG_ANALYTICS = "analytics_body"
        const val ARG_EMPTY_MESSAGE = "empty_message"
        const val ARG_USERS_ONLINE = "users_online"
        // Lives in the companion, so every instance shares it. It is only overwritten when the
        // argument is present, so otherwise the last value stays.
        var analyticsBody: AnalyticsPost? = null;
    }

    lateinit var recycler: RecyclerView
    lateinit var title: TextView
    lateinit var error: ErrorView
    var users: ArrayList<User> = ArrayList<User>()
    /**
     * Keys are User objects serialized as JSON, and values are their online flags, as decoded.
     */
    var usersOnline: Map<String, Boolean> = mapOf()
    /**
     * Each element is a single-entry map from a decoded User to its online flag.
     */
    var mapOnlineUsers: ArrayList<Map<User, Boolean>> = ArrayList<Map<User, Boolean>>()

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.user_search_fragment, container, false)
        recycler = view.findViewById(R.id.recycler)
        error = view.findViewById(R.id.error)
        title = view.findViewById(R.id.title)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        // 0 means no title. Any other value is used as a string resource id.
        val listTitle: Int = arguments?.getInt(ARG_LIST_TITLE, 0) ?: 0
        if (listTitle != 0) {
            title.typeface = Typefaces.get(activity!!, "OpenSans-Regular.ttf")
            title.setText(listTitle)
            title.visibility = View.VISIBLE
        } else {
            title.visibility = View.GONE
        }

        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(activity)

        arguments?.getParcelable<AnalyticsPost>(ARG_ANALYTICS)?.let { analyticsBody = it }

        activity?.let { activity ->
            run {
                val key = ARG_USERS
                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                val usersSerial: String? = prefs.getString(key, "")
                // The key is removed right after reading, so a recreated fragment finds nothing
                // under it.
                prefs.edit().remove(key).apply()
                val type = object : TypeToken<ArrayList<User>>() {}.type
                users = Gson().fromJson<ArrayList<User>>(usersSerial, type)
            }

            val keyOnlineUsers = ARG_USERS_ONLINE
            val onlineUsersPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val onlineUsersSerial: String? = onlineUsersPrefs.getString(keyOnlineUsers, "")
            onlineUsersPrefs.edit().remove(keyOnlineUsers).apply()
            val type = object : TypeToken<Map<String, Boolean>>() {}.type
            usersOnline = Gson().fromJson<Map<String, Boolean>>(onlineUsersSerial, type)

            // The online map is only used when no user list was decoded. It is then passed back to
            // saveToPrefs under the key just removed.
            if(usersOnline != null && users == null){
                saveToPrefs(activity.applicationContext, ARG_USERS_ONLINE, usersOnline)
                mapOnlineUsers.clear()
                // A key that fails to parse as a User is logged and skipped, so mapOnlineUsers can
                // end up shorter than usersOnline.
                for (user in usersOnline) {
                    if(user.key != null){
                        try {
                            mapOnlineUsers.add(
                                hashMapOf(Gson().fromJson(user.key, User::class.java) to user.value)
                            )
                        }catch (e: Exception){
                            Log.d(TAG, e.message)
                        }
                    }
                }
            }

            // The empty state is shown only when both the plain users and the decoded online pairs
            // are empty or null.
            if(users?.isEmpty() ?: true && mapOnlineUsers?.isEmpty() ?: true)
            {
                val msg: String = arguments?.getString(ARG_EMPTY_MESSAGE, activity.getString(R.string.error_no_results))
                        ?: activity.getString(R.string.error_no_results)

                // The icon is picked by comparing text. A caller that passes the no-internet
                // string gets the no-internet icon, and any other message gets no-results.
                val icon = if (msg == activity.getString(R.string.error_no_internet))
                {
                    R.drawable.no_internet
                }
                else
                {
                    R.drawable.no_results
                }

                error.action(activity.getString(R.string.profile_share_action), object : View.OnClickListener
                {
                    override fun onClick(v: View)
                    {
                        shareThisApp(activity);
                    }
                })
                error.icon(icon)
                        .text(msg)
                        .show()
                // Returning here leaves the recycler without an adapter.
                return
            }

            recycler.adapter = adapter(analyticsBody);
        }
    }

    /**
     * The users and mapOnlineUsers fields are read on every call rather than copied. This means
     * the adapter reflects whatever those fields hold when it counts or binds.
     */
    fun adapter(analyticsBody: AnalyticsPost?): RecyclerView.Adapter<UserVH> {
        return object : RecyclerView.Adapter<UserVH>() {

            override fun getItemCount(): Int {
                return when {
                    // For example, 3 users gives a count of 3 whatever mapOnlineUsers holds. An
                    // empty user list with 2 decoded pairs gives 2.
                    users != null && users.size > 0 -> users.size
                    else -> mapOnlineUsers.size
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserVH {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.user, parent, false)
                return UserVH(view, analyticsBody)
            }

            override fun onBindViewHolder(holder: UserVH, pos: Int) {
                // The first branch follows the same non-empty-users test as getItemCount, so pos
                // indexes the list that was counted.
                when {
                    users != null && users.size > 0 -> {
                        holder.bind(users.get(pos))
                    }

                    usersOnline != null && mapOnlineUsers.size > 0 -> {
                        holder.bind(mapOnlineUsers.get(pos))
                    }
                    else -> {
                        holder.bind(users.get(pos))
                    }
                }
            }
        }
    }
}

/*
 * Shows one user's profile with their book lists. Once the activity exists, it reads an email
 * and/or a positive user id from the arguments, shows the loading view and asks QualaNor for an
 * api object. It then fetches the user on the UI thread. A usable user response goes to ui, which
 * fires two more requests and fills the list only after both have answered. Failed or empty user
 * responses hide the loading view and show the no-internet error.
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
import com.qualanor.android.SingleValueCallback
import com.qualanor.android.common.BSLoading
import com.qualanor.android.common.ErrorView
import com.qualanor.android.emojiParse
import com.qualanor.android.models.ApiUser
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.User
import com.qualanor.android.recommendationSort
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserDetailFragment : Fragment() {

    lateinit var recycler: RecyclerView
    lateinit var loading: BSLoading
    lateinit var error: ErrorView

    companion object {
        const val TAG = "UserDetailFragmentLog"

        const val ARG_USER_EMAIL = "email"
        const val ARG_USER_ID = "userId"
    }

    /**
     * Binds the three views that the later callbacks write to, so the layout must contain
     * recycler, loading and error.
     */
    override fun onCreateView(li: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return li.inflate(R.layout.user_detail, container, false)
                .also {
                    recycler = it.findViewById(R.id.recycler)
                    loading = it.findViewById(R.id.loading)
                    error = it.findViewById(R.id.error)
                }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Fails with ClassCastException unless the host activity is Main, whose app and
        // simpleCallback members ui relies on.
        val act = activity as Main

        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(act)

        arguments
                ?.getString(ARG_USER_EMAIL)
                ?.let {
                    loading.show()
                    fetchUser(it, act)
                }

        // getInt gives 0 for a missing key, which takeIf drops. If both an email and an id are
        // passed, both fetches run and the later one's adapter replaces the earlier one.
        arguments?.getInt(ARG_USER_ID)
                ?.takeIf { it > 0 }
                ?.let {
                    loading.show()
                    fetchUserId(it, act)
                }
    }

    fun fetchUserId(id: Int, act: Main) {
        QualaNor().api(act, object: OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                // With the fragment detached, activity is null and no request is enqueued.
                activity?.runOnUiThread {
                    api.getUserId(id).enqueue(object : Callback<ApiUser> {
                        override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                            // Returns when the activity is null or finishing, since null != false
                            // is true as well.
                            if (activity?.isFinishing != false) return

                            if (!resp.isSuccessful)
                                // Non-2xx responses go through this callback's own onFailure, so
                                // the user sees the same error, with the status code logged.
                                onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            else
                                resp.body()
                                    ?.let {
                                        ui(api, it.user, act)
                                    }
                                    ?: onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                        }

                        // Every failure path ends here: network error, HTTP error or empty body.
                        override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                            Log.e(TAG, t.toString())
                            loading.hide()
                            error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
                        }
                    })
                }
            }
        })
    }

    /**
     * Same flow as fetchUserId, but looks the user up by email through api.user.
     */
    fun fetchUser(email: String, act: Main) {
        QualaNor().api(act, object : OnReady<QualaNor.Methods> {

            override fun ready(api: QualaNor.Methods) {
                activity?.runOnUiThread {
                    api.user(email).enqueue(object : Callback<ApiUser> {

                        override fun onResponse(call: Call<ApiUser>, resp: Response<ApiUser>) {
                            if (activity?.isFinishing != false) return

                            if (!resp.isSuccessful)
                                onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                            else
                                resp.body()
                                    ?.let {
                                        ui(api, it.user, act)
                                    }
                                    ?: onFailure(call, Exception("${resp.code()}: ${resp.body()}"))
                        }

                        override fun onFailure(call: Call<ApiUser>, t: Throwable) {
                            Log.e(TAG, t.toString())
                            loading.hide()
                            error.icon(R.drawable.no_internet).text(R.string.error_no_internet).show()
                        }
                    })
                }
            }
        })
    }

    /**
     * Loads the viewed user's recommendation lists and the books they share with the logged-in
     * user (act.app.BSUserId), then builds UserDetailAdapter from both.
     */
    fun ui(api: QualaNor.Methods, user: User, act: Main) {
        var sortedLists: List<Recommendation> = emptyList()
        var booksInCommon: List<Book> = emptyList()

        // The adapter is built once both requests below have answered
        var callbackCount = 0
        // Each request calls this once, and the adapter is built on the second call, whichever
        // request answers last. The captured vars are read at that moment, so both results are in
        // place.
        val callback = {
            callbackCount += 1
            if (callbackCount > 1) {
                UserDetailAdapter(user).apply {
                    // The books-in-common section is left out when users view their own profile.
                    if (act.app.BSUserId != user.id) booksInCommon(booksInCommon)
                    userLists(sortedLists)
                }.let {
                    recycler.adapter = it
                    loading.hide()
                }
            }
        }

        val recommendationCallback = act.simpleCallback(object : SingleValueCallback<ArrayList<Recommendation>> {
            override fun onValue(lists: ArrayList<Recommendation>?) {
                if (activity?.isFinishing != false) return

                // Drops "not for me" lists and orders the rest by the given type order. A null
                // response gives an empty list.
                sortedLists = recommendationSort(arrayOf("recommended", "read", "TBR", "reading"), true,
                        lists?.filter { it.type != "not for me" } ?: arrayListOf())
                        .also {
                            // Only the first "recommended" list is renamed, to the recommended
                            // label followed by the user's full name, run through emojiParse.
                            it.find { it.type == "recommended" }
                                    ?.title = emojiParse("${getString(R.string.user_detail_recommended)} ${user.first_name} ${user.last_name}")
                        }

                callback()
            }
        })

        api.userBookListsLoggedUser(user.id, act.app.BSUserId).enqueue(recommendationCallback)

        api.booksInCommon(act.app.BSUserId, user.id).enqueue(
                act.simpleCallback(object : SingleValueCallback<List<Book>> {
                    override fun onValue(books: List<Book>?) {
                        if (activity?.isFinishing != false) return

                        // A null body leaves booksInCommon empty. apply changes the same Book
                        // objects, so pub_date is cleared on the response's instances.
                        books?.apply {
                            booksInCommon = map {
                                it.apply {
                                    pub_date = null
                                }
                            }
                        }

                        callback()
                    }
                })
        )
    }
}

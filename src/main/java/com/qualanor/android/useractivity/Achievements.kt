/*
 * Fragment that lists user achievements through AchievementsAdapter. It can also open the detail
 * dialog of one achievement whose id is passed in its arguments.
 */
package com.qualanor.android.useractivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.UserAchievement

class Achievements : Fragment() {

    /**
     * Assigned in onCreateView, which runs before onActivityCreated uses it.
     */
    lateinit var recycler: RecyclerView
    /**
     * The adapter copies this list into its own rows when created, so changes made after
     * onActivityCreated do not reach the screen.
     */
    var elements: List<UserAchievement> = emptyList()

    companion object {
        const val ARG_SELECTED = "arg_selected"
    }

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = li.inflate(R.layout.useractivity_achievements, container, false)
        recycler = view.findViewById(R.id.recycler)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = LinearLayoutManager(activity)
        // activity!! throws if the fragment is not attached.
        recycler.adapter = AchievementsAdapter(activity!!,elements)

        // open the dialog of the preselected achievement, if any
        val selected = arguments?.getInt(ARG_SELECTED) ?: 0
        if (selected > 0) {
            // Only the first achievement with a matching id opens; no match does nothing.
            elements.find { it.id == selected }?.showDialog(activity!!)
        }
    }
}

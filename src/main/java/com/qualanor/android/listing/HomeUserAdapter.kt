/*
 * Shows one user card per entry in users and passes the Main activity to each holder when it
 * binds.
 */
package com.qualanor.android.listing

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.User

class HomeUserAdapter(val users: ArrayList<User>, val act: Main) : RecyclerView.Adapter<UserTeaserVH>() {
    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserTeaserVH {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_card_user_item, parent, false)
        return UserTeaserVH(view)
    }

    /**
     * pos runs from 0 to users.size - 1, which matches getItemCount.
     */
    override fun onBindViewHolder(holder: UserTeaserVH, pos: Int) {
        holder.bind(users.get(pos), act)
    }
}

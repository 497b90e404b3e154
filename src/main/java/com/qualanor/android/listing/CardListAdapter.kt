/*
 * Builds a flat, fixed list of rows for a genre browser from a GenreTopUser. The user's top genres
 * come first, then all genres. Each section gets a label row followed by card rows of two genres
 * each, and an empty section is left out. The view type of each row decides which holder is
 * inflated and how its content is cast when bound.
 */
package com.qualanor.android.listing

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.models.Genre
import com.qualanor.android.models.GenreTopUser
import com.qualanor.android.useractivity.AchievementsLabelVH

class CardListAdapter(context: Context, genresItems : GenreTopUser) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var userId = 0
        private set

    val VIEW_LABEL = 1
    val VIEW_CARD_ROW = 2

    val items = ArrayList<Item>()

    /**
     * content is a String for a label or a List<Genre> for a card row. topGenre marks the user's
     * top-genre section.
     */
    data class Item(val viewType: Int, val content: Any, val topGenre: Boolean)

    init {

        val genres = genresItems.genres
        val userGenres = genresItems.userGenres

        fun addGenres(sectionGenres: List<Genre>, resId: Int, isUserGenres : Boolean) {
            items.add( Item (VIEW_LABEL, context.getString(resId), isUserGenres))
            // Example: five genres give three card rows of sizes 2, 2 and 1, so the last row can
            // hold a single genre.
            sectionGenres.chunked(2).forEach {
                items.add( Item ( VIEW_CARD_ROW, it, isUserGenres))
            }
        }

        if (userGenres.size > 0) {
            addGenres(userGenres, R.string.search_tab_top_genre, true)
        }
        if (genres.size > 0) {
            addGenres(genres, R.string.search_tab_browse_all, false)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        fun inflate(layoutId: Int) = inflater.inflate(layoutId, parent, false)
        // Any view type other than VIEW_LABEL gets a card row holder.
        return if (viewType == VIEW_LABEL) {
            AchievementsLabelVH(inflate(R.layout.profile_label))
        } else {
            CardsRowVH(inflate(R.layout.useractivity_badge_row))
        }
    }

    /**
     * The cast is unchecked because content is Any. It holds because card rows are only built from
     * chunked genre lists in init.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        when (getItemViewType(pos)) {
            VIEW_LABEL -> {
                (holder as AchievementsLabelVH).bind(items[pos].content as String)
            }
            VIEW_CARD_ROW -> {
                (holder as CardsRowVH).bind(items[pos].content as List<Genre>, items[pos].topGenre)
            }
        }
    }
}

/*
 * Shows a vertical list built from fragment arguments: parallel lists of texts, links and images,
 * or GenreTopUser data, which switches the list to CardListAdapter. onCreateView only finds the
 * views; onActivityCreated reads the arguments, picks the adapter and decides whether the error
 * view shows. The inline adapter draws plain text rows, or image cards when any image is given. A
 * row with a link opens it with ACTION_VIEW. The argument keys are in the companion object.
 */
package com.qualanor.android.common

import android.content.Intent
import android.graphics.PointF
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.R
import com.qualanor.android.Main
import com.qualanor.android.Typefaces
import com.qualanor.android.listing.CardListAdapter
import com.qualanor.android.listing.ErrorVH
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.GenreTopUser
import com.qualanor.android.postAnalytics
import com.qualanor.android.services.QualaNor
import com.facebook.drawee.view.SimpleDraweeView

class ListTextFragment : Fragment() {
    lateinit var recycler : RecyclerView
    lateinit var error    : ErrorView
    lateinit var title    : TextView
    var userId : Int  = 0
    /**
     * texts, links and images are matched by position, and texts alone sets the item count.
     */
    var texts : ArrayList<String> = ArrayList()
    var links : ArrayList<String> = ArrayList()
    var images : ArrayList<String> = ArrayList();
    /**
     * Starts with empty lists, so the genre adapter is used only if a GenreTopUser argument with
     * at least one genre arrives.
     */
    var genres = GenreTopUser(ArrayList(), ArrayList())

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var v = li.inflate(R.layout.list_text_fragment, container, false)
        recycler = v.findViewById<RecyclerView>(R.id.recycler)
        error    = v.findViewById<ErrorView>(R.id.error)
        title    = v.findViewById<TextView>(R.id.title)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        var suggest = false
        var muteError = false
        arguments?.apply {
            getStringArrayList(ARG_TEXTS)?.let {
                texts = it
            }
            getStringArrayList(ARG_LINKS)?.let {
                links = it
            }
            getStringArrayList(ARG_IMAGES)?.let {
                images = it
            }
            getParcelable<GenreTopUser>(ARG_GENRE_TOP_USER)?.let {
                // Adding an entry to texts keeps texts.size above zero, so the empty-list messages
                // below are not shown for genre data.
                texts.add("genres")
                genres = it
            }
            muteError = getBoolean(ARG_MUTE_ERROR, false)
            suggest   = getBoolean(ARG_SHOW_SUGGEST, false)
        }

        recycler.layoutManager = LinearLayoutManager(activity)

        // CardListAdapter is set only when there is at least one genre and the fragment still has
        // a context; with no context, no adapter is set.
        if(genres.genres.size > 0) {
            val ctx = context
            if(ctx != null) {
                title.text = getString(R.string.search_tab_authors_title)
                recycler.adapter = CardListAdapter(ctx, genres)
            }
        }
        else recycler.adapter = adapter(suggest);

        // With no texts and errors not muted, the message is the no-results one, or the
        // empty-collection one when suggest is on. Either is replaced by the no-internet text and
        // icon when QualaNor.hasInternet is false.
        if(texts.size < 1 && !muteError && !suggest) {
            var text = getString(R.string.error_no_results)
            var icon = R.drawable.no_results
            if(!QualaNor.hasInternet) {
                text = getString(R.string.error_no_internet)
                icon = R.drawable.no_internet
            }
            error.icon(icon).text(text).show()
        }
        // Empty list while suggestions are enabled
        else if(texts.size < 1 && !muteError && suggest) {
            var text = getString(R.string.listing_toolbar_my_empty)
            var icon = R.drawable.hoarder
            if(!QualaNor.hasInternet) {
                text = getString(R.string.error_no_internet)
                icon = R.drawable.no_internet
            }
            error.icon(icon).text(text).show()
        }
        else {
            // Reached whenever there are texts or errors are muted.
            error.hide()
        }
    }

    /**
     * Row count is texts.size. The card or text layout is picked by whether images has any
     * entries, and the same check is made again at bind time so the holder cast matches.
     */
    fun adapter(showSuggest: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder> {
        return object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            final var type_text = 0
            final val type_suggest = 1
            override fun getItemCount(): Int = texts.size

            override fun getItemViewType(pos : Int): Int = type_text;

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                var inflater = LayoutInflater.from(parent.context)
                if (viewType == type_text) {
                    return if(images.size > 0) {
                            VHCards(inflater.inflate(R.layout.list_card_item, parent, false))
                        } else {
                            VH(inflater.inflate(R.layout.list_text_item, parent, false))
                        }
                } else {
                    return ErrorVH(inflater.inflate(R.layout.user_error, parent, false))
                }
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
                if(getItemViewType(pos) == type_text) {
                    var link : String? = null
                    try {
                        // If links is shorter than texts, the lookup throws, the error is printed,
                        // and link stays null, so that row gets no click handler.
                        link = links.get(pos)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // When images is non-empty it needs an entry at every pos, since
                    // images.get(pos) is not guarded.
                    if(images.size > 0) (holder as VHCards).bind(texts.get(pos), images.get(pos), link)
                    else (holder as VH).bind(texts.get(pos), link)
                } else {
                    var emptyText = holder.itemView.context.getString(R.string.listing_toolbar_my_empty)
                    (holder as ErrorVH).apply {
                        layout_error.setPadding(0, 300, 0, 0)
                        bind(R.drawable.hoarder, emptyText)
                    }
                }
            }
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text = v.findViewById<TextView>(R.id.text)
        init {
            text.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        }

        fun bind(message: String, link: String?) {
            text.text = message
            if(link != null) {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        view!!.context.startActivity(intent)
                    }
                })
            } else {
                // Clearing the listener stops a recycled row from still opening the previous row's
                // link.
                itemView.setOnClickListener(null)
            }
        }
    }

    class VHCards(v: View) : RecyclerView.ViewHolder(v) {
        val card_text = v.findViewById<TextView>(R.id.card_text)
        val card_image = v.findViewById<SimpleDraweeView>(R.id.card_image)
        val viewCard = v.findViewById<CardView>(R.id.view_card)
        /**
         * Point (0,0) is the image's top-left corner, used by Fresco as the focus when the scale
         * type crops.
         */
        val focusPoint = PointF(0.0f, 0.0f)

        init {
            card_text.typeface = Typefaces.get(v.context, "OpenSans-Bold.ttf")
            // setTextSize(float) takes sp, so 8 is scaled by density again: on a density-2 screen
            // this sets 16 sp.
            card_text.textSize = 8 * card_text.context.resources.displayMetrics.density
            card_image.hierarchy.setActualImageFocusPoint(focusPoint)
            viewCard.visibility = View.VISIBLE
        }

        fun bind(message: String, image: String?, link: String?) {
            card_text.text = message
            if(image != null) {
                card_image.setImageURI(image)
            }
            if(link != null) {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The hosting context is expected to be Main
                        var activity = view!!.context as Main
                        // Analytics is sent only when splitting on '/' gives more than five parts.
                        // The label is segments[4] + ": " + segments[5]; a link with six parts
                        // yields indexes 0 to 5.
                        var segments = link.split('/')
                        if(segments.size > 5) {
                            postAnalytics(AnalyticsPost("Search Activity", segments[4] + ": " + segments[5],
                                "click", "author_card",
                                null, null, activity.app.BSUserId), activity)
                        }

                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        view!!.context.startActivity(intent)
                    }
                })
            } else {
                itemView.setOnClickListener(null)
            }
        }
    }

    /**
     * Argument keys read in onActivityCreated: string lists go under the texts, links and images
     * keys, booleans under the mute and suggest keys, and a parcelable GenreTopUser under the last
     * key.
     */
    companion object {
        const val ARG_TEXTS = "arg_texts"
        const val ARG_LINKS = "arg_links"
        const val ARG_IMAGES = "arg_image"
        const val ARG_MUTE_ERROR = "arg_mute_error"
        const val ARG_SHOW_SUGGEST = "arg_show_suggest"
        const val ARG_GENRE_TOP_USER = "arg_genre_top_user"
    }
}

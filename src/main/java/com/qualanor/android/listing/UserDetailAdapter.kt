/*
 * Builds the scrolling profile screen for one user. Each entry in items pairs a view type with its
 * content; getItemViewType reads that type, onCreateViewHolder turns it into a holder class, and
 * onBindViewHolder casts the content to match. The constructor puts the profile header at position
 * 0. booksInCommon puts an info row at position 1, and userLists appends rows after it, so either
 * can be called first.
 */
package com.qualanor.android.listing

import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.qualanor.android.App
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.LabelVH
import com.qualanor.android.common.ListVH
import com.qualanor.android.common.ReadingStatusPopup
import com.qualanor.android.common.UserFollowButton
import com.qualanor.android.common.VerticalListPopup
import com.qualanor.android.emojiParse
import com.qualanor.android.saveToPrefs
import com.qualanor.android.models.Book
import com.qualanor.android.models.Recommendation
import com.qualanor.android.models.User

class UserDetailAdapter(val user: User): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are adapter view-type ids; the same values drive both holder creation and binding. Any
     * id not matched in onCreateViewHolder falls through to ListVH.
     */
    val VIEW_TOP                = 0
    val VIEW_LABEL              = 1
    val VIEW_LIST               = 2
    val VIEW_ERROR              = 3
    val VIEW_INFO               = 4
    val items = ArrayList<Item>()

    init{
        items.add(Item(VIEW_TOP, user))
    }

    /**
     * The expected content depends on viewType: a User for top, a Recommendation for label and
     * list rows, a List of Book for info, and null for the error row. A mismatch fails at the
     * casts in onBindViewHolder.
     */
    data class Item(val viewType: Int,
                    val content: Any?)

    class InfoVH(v: View): RecyclerView.ViewHolder(v){

        val common = v.findViewById<TextView>(R.id.common)

        init {
            common.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        }

        fun bind(booksInCommon: List<Book>){
            val matches = booksInCommon.size
            // The plural form is chosen by matches, and the same count is formatted into the
            // string.
            val mstr = common.context.resources.getQuantityString(R.plurals.user_books_in_common, matches, matches)
            val spanStr = SpannableString(mstr)
            // clen is the digit count of the number, for example 12 books gives 2. The spans below
            // colour and enlarge only the first clen characters, so they line up with the number
            // only when the plural text starts with it.
            val clen = booksInCommon.size.toString().length
            spanStr.setSpan(ForegroundColorSpan(common.context.resources.getColor(R.color.purple)), 0, clen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            spanStr.setSpan(RelativeSizeSpan(1.1f), 0, clen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            common.text = spanStr
            // The listener is replaced on every bind so that it uses the current list. The list is
            // saved to prefs under "books" before the popup activity is started.
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View) {
                    saveToPrefs(v.context, "books", booksInCommon)
                    v.context.startActivity(Intent(v.context, VerticalListPopup::class.java).apply{
                        putExtra("title", v.context.getString(R.string.user_book_matches_list_title))
                    })
                }
            })
        }

    }

    /**
     * This first runs ProfileTopVH's bind, then adds the follow button and the social icons.
     */
    class TopVH(v: View): ProfileTopVH(v){

        val follow = v.findViewById<UserFollowButton>(R.id.follow)
        init{
            follow.typeface = Typefaces.get(v.context, "OpenSans-Light.ttf")
        }
        val social_layout = v.findViewById<LinearLayout>(R.id.social_profiles)
        val website = v.findViewById<ImageView>(R.id.website)
        val twitter = v.findViewById<ImageView>(R.id.twitter)
        val instagram = v.findViewById<ImageView>(R.id.instagram)
        val youtube = v.findViewById<ImageView>(R.id.youtube)

        override fun bind(user: User){
            super.bind(user)

            val app = itemView.context.applicationContext as App
            // The id is compared with the signed-in user's id from App. On your own profile the
            // follow button is hidden and the social row's start margin is set to 0.
            if(app.BSUserId == user.id){ // dont show follow button on own profile
                val lp = social_layout.layoutParams as ViewGroup.MarginLayoutParams
                lp.marginStart = 0
                social_layout.layoutParams = lp
                follow.visibility = View.GONE
            }else {
                follow.followedId = user.id
                follow.visibility = View.VISIBLE
            }
            // Icons are only ever made visible here, never hidden. With null social data, or an
            // empty field, each icon keeps the visibility set by the layout.
            val social = user.social_media
            if(social != null){
                if(social.instagram.isNotEmpty()){
                    instagram.visibility = View.VISIBLE
                    instagram.setOnClickListener(socialMediaClick(app, social.instagram))
                }
                if(social.website.isNotEmpty()){
                    website.visibility = View.VISIBLE
                    website.setOnClickListener(socialMediaClick(app, social.website))
                }
                if(social.twitter.isNotEmpty()){
                    twitter.visibility = View.VISIBLE
                    twitter.setOnClickListener(socialMediaClick(app, social.twitter))
                }
                if(social.youtube.isNotEmpty()){
                    youtube.visibility = View.VISIBLE
                    youtube.setOnClickListener(socialMediaClick(app, social.youtube))
                }
            }

        }

        /**
         * Each returned listener opens the given string through app.openUrl.
         */
        fun socialMediaClick(app: App, value: String): View.OnClickListener{
            return object: View.OnClickListener{
                override fun onClick(v: View) {
                    app.openUrl(value)
                }
            }
        }
    }

    override fun getItemCount(): Int{
        return items.size
    }

    override fun getItemViewType(pos: Int): Int {
        return items[pos].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if(viewType == VIEW_TOP){
            TopVH(inflater.inflate(R.layout.user_detail_top, parent, false))
        }else if(viewType == VIEW_LABEL){
            LabelVH(inflater.inflate(R.layout.explore_label, parent, false))
        }else if(viewType == VIEW_ERROR){
            ErrorVH(inflater.inflate(R.layout.user_error, parent, false))
        }else if(viewType == VIEW_INFO){
            InfoVH(inflater.inflate(R.layout.user_info, parent, false))
        }else{
            ListVH(inflater.inflate(R.layout.explore_list, parent, false))
        }
    }

    /**
     * For any type other than "read", this returns a listener that opens ReadingStatusPopup with
     * the tapped Book and this profile's user id. For "read" it returns null. The tapped view's
     * tag must hold a Book, or the cast fails.
     */
    fun bookClickOverride(rec: Recommendation) : View.OnClickListener? {
        return if(rec.type != "read"){
            object: View.OnClickListener{
                override fun onClick(v: View) {
                    val book = v.tag as Book
                    val intent = Intent(v.context, ReadingStatusPopup::class.java)
                    intent.putExtra("book", book)
                    intent.putExtra("user", user.id)
                    v.context.startActivity(intent)
                }
            }
        }else null
    }

    /**
     * Each branch casts the holder and the content to the types that onCreateViewHolder and the
     * Item rules pair with that view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int){
        val viewType = getItemViewType(pos)
        if(viewType == VIEW_TOP){
            val data = items[pos].content
            (holder as TopVH).bind(data as User)
        }else if(viewType == VIEW_LABEL){
            val data = items[pos].content
            (holder as LabelVH).bind(data as Recommendation)
        }else if(viewType == VIEW_LIST){
            val vh = holder as ListVH
            val data = items[pos].content as Recommendation
            // fromView is set before bind so the list holder already has it while it binds.
            vh.fromView = "public_profile"
            vh.bind(data.books)
        }else if(viewType == VIEW_ERROR){
            val msg = holder.itemView.context.getString(R.string.user_detail_no_recommendations)
            // The user's first and last name go before the message, and the combined text goes
            // through emojiParse.
            val text = user.first_name + " " + user.last_name + " " + msg
            (holder as ErrorVH).bind(R.drawable.nothing_to_see, emojiParse(text))
        }else if(viewType == VIEW_INFO){
            val data = items[pos].content
            (holder as InfoVH).bind(data as List<Book>)
        }
    }

    /**
     * The info row only ever sits at position 1, right under the header. With only the header
     * present (size 1), it is appended as row 1.
     */
    fun booksInCommon(books: List<Book>){
        val row = Item(VIEW_INFO, books)
        if(items.size > 1){
            // this is a refresh situation, potentially.
            // replace the item or add at position 1
            if(items[1].viewType == VIEW_INFO){
                items[1] = row
                notifyItemChanged(1)
            }else{
                items.add(1, row)
                notifyItemInserted(1)
            }
        }else{
            items.add(row)
            notifyItemInserted(items.size - 1)
        }
    }

    fun userLists(lists: List<Recommendation>){
        // Recommendations with no books are dropped. Each remaining one adds a label row followed
        // by a list row, for example 3 recommendations give 6 new rows.
        var filtered = lists.filter{it.books.isNotEmpty()}
        if(filtered.isNotEmpty()){
            for(rec in filtered.iterator()){
                val itemLabel = Item(VIEW_LABEL, rec)
                items.add(itemLabel)
                val itemList = Item(VIEW_LIST, rec)
                items.add(itemList)
            }
        }else{
            items.add(Item(VIEW_ERROR, null)) // shows this user doesn't have any lists
        }
        // Every row is redrawn because a variable number of rows was appended at the end.
        notifyDataSetChanged()
    }


}

/*
 * Shows a swipeable pager of book detail pages, one per book id taken from the launching intent,
 * with toolbar buttons for close, favorite and share that act on the page currently shown. refresh
 * rebuilds the pager from the intent extras, and onPause/onResume rerun it on return while keeping
 * the current position. A favorite tap asks for confirmation, hides the heart button, then calls
 * favoriteOn or favoriteOff. When the API replies, they show the button again and update the book
 * on every BookDetailFragment showing that id.
 */
package com.qualanor.android.book

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.common.BSToolbar
import com.qualanor.android.common.StatelessFragmentPagerAdapter
import com.qualanor.android.models.ListCreate
import com.qualanor.android.models.Recommendation
import com.qualanor.android.recordToMixPanel
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady
import com.qualanor.android.share

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookDetail : Main() {

    lateinit var pager: ViewPager
    lateinit var toolbar: BSToolbar
    var sharing = false
    var shouldRefresh = false

    val bookList: ArrayList<Int> = ArrayList()
    /**
     * Share text per book id; the share button does nothing for a page whose id has no entry here.
     */
    val bookShares: HashMap<Int, String> = HashMap()
    /**
     * Image to pass along with the share text; the value may be null.
     */
    val bookImageShares: HashMap<Int, String?> = HashMap()
    /**
     * Page index to restore on the next refresh; -1 means none, so refresh opens the page of
     * EXTRA_ID instead.
     */
    var initialPagerPos = -1

    companion object {
        const val TAG = "BookDetailLog"
        const val EXTRA_LIST = "list"
        const val EXTRA_ID = "id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);

        setContentView(R.layout.book)

        toolbar = findViewById(R.id.toolbar)
        toolbar.close(View.OnClickListener { finish() })

        toolbar.favorite(View.OnClickListener { favoriteClicked(it.isSelected) })

        // Shares the book on the page shown, not the one the activity was opened with.
        toolbar.share(View.OnClickListener { v ->
            bookList[pager.currentItem].let { id: Int ->
                bookShares[id]?.let {
                    recordToMixPanel("Share Book", it, "button", "share", "book_detail", "thirdparty_sharing", v.context, app.BSUserId)
                    share(v.context, it, bookImageShares[id])
                }
            }
        })

        pager = findViewById(R.id.pager)

        refresh()
    }

    override fun onPause() {
        super.onPause()

        // While sharing is true, leaving the screen does not schedule a rebuild.
        if (sharing) return

        shouldRefresh = true
    }

    override fun onResume() {
        super.onResume()

        // Cleared on return so the next ordinary pause schedules a refresh again.
        if (sharing) sharing = false

        if (shouldRefresh) {
            // Saved before refresh replaces the adapter, so the user lands back on the same page.
            initialPagerPos = pager.currentItem
            shouldRefresh = false
            refresh()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    fun refresh() {
        // Defaults to 0 when absent; with no list extra, bookList becomes [0], which
        // favoriteClicked then ignores.
        val id = intent.getIntExtra(EXTRA_ID, 0)
        bookList.clear()
        val list = intent.getIntegerArrayListExtra(EXTRA_LIST)

        when (list) {
            null -> bookList.add(id)
            else -> bookList.addAll(list)
        }

        // A fresh adapter each time, so every page fragment is rebuilt and reloads its book.
        pager.adapter = adapter(id, bookList)
        if (initialPagerPos > -1) {
            pager.setCurrentItem(initialPagerPos, false)
        } else {
            // For example, list [5, 9, 12] and id 9 open page 1; if id is not in the list, indexOf
            // gives -1.
            pager.setCurrentItem(bookList.indexOf(id), false)
        }
    }

    fun adapter(bookId: Int, bookList: ArrayList<Int>) =
        object : StatelessFragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = bookList.size
            override fun getItem(pos: Int): BookDetailFragment =
                BookDetailFragment().apply {
                    arguments = Bundle().apply {
                        // The book id is the only argument each page receives.
                        putInt("book_id", bookList[pos])
                    }
                }
            // Tells the fragment it is the page in front; ViewPager may call this more than once
            // for the same position.
            override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
                super.setPrimaryItem(container, position, obj)
                (obj as BookDetailFragment).primaryItem()
            }
        }

    fun favoriteOn(userId: Int, bookId: Int) {
        // Adds just this one book to the user's recommended list.
        val body = ListCreate.recommended(arrayOf(bookId))
        val callback = object : Callback<Any> {
            override fun onFailure(call: Call<Any>, t: Throwable) {
                Log.d(TAG, t.toString())
                // On failure the button comes back but keeps its old selected state.
                toolbar.favorite.visibility = View.VISIBLE
            }
            override fun onResponse(call: Call<Any>, resp: Response<Any>) {
                // A non-2xx reply is handled the same way as a network failure.
                if (!resp.isSuccessful) { this.onFailure(call, Exception("${resp.code()}: ${resp.body()}")); return }
                toolbar.favorite.visibility = View.VISIBLE
                toolbar.favorite.isSelected = true
                // Every fragment for this id is updated, which covers the same book appearing more
                // than once in bookList.
                pages(bookId).forEach { it.book?.recommended = true }
            }
        }
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.addToList(userId, body).enqueue(callback)
            }
        })
    }

    fun favoriteOff(userId: Int, bookId: Int) {
        QualaNor().api(this, object : OnReady<QualaNor.Methods> {
            override fun ready(api: QualaNor.Methods) {
                api.userBookLists(userId).enqueue(object : Callback<ArrayList<Recommendation>> {
                    override fun onFailure(call: Call<ArrayList<Recommendation>>, t: Throwable) {
                        Log.d(TAG, t.toString())
                        toolbar.favorite.visibility = View.VISIBLE
                    }
                    override fun onResponse(call: Call<ArrayList<Recommendation>>, resp: Response<ArrayList<Recommendation>>) {
                        if (!resp.isSuccessful) { this.onFailure(call, Exception("${resp.code()}: ${resp.body()}")); return }

                        // ids of the user's "recommended" lists that contain this book
                        val lists: List<Int> = resp.body()
                            ?.filter { it.type == "recommended" }
                            ?.filter { rec: Recommendation ->
                                rec.books.map { book -> book.id }.contains(bookId)
                            }
                            ?.map { rec: Recommendation -> rec.id } ?: emptyList()

                        // Delete replies are ignored, and the heart is cleared below without
                        // waiting for them or checking whether they succeed.
                        val deleteCallback = object : Callback<Any> {
                            override fun onFailure(call: Call<Any>, t: Throwable) {}
                            override fun onResponse(call: Call<Any>, resp: Response<Any>) {}
                        }
                        // One delete per matching list; when no list matches, only the local state
                        // changes.
                        lists.forEach { id: Int ->
                            api.deleteFromList(id, bookId).enqueue(deleteCallback)
                        }

                        toolbar.favorite.isSelected = false
                        // book_status is cleared only when it was "recommended", so any other
                        // status stays.
                        pages(bookId).forEach { it.book?.run { recommended = false; if (book_status == "recommended") book_status = null } }
                        toolbar.favorite.visibility = View.VISIBLE
                    }
                })
            }
        })
    }

    /** The pages showing bookId, whose heart state is kept in step with the server's. */
    fun pages(bookId: Int) = supportFragmentManager.fragments.filterIsInstance<BookDetailFragment>().filter { it.bookId == bookId }

    fun favoriteClicked(selected: Boolean) {
        // The book on the page shown, which after a swipe is not the one EXTRA_ID opened.
        val id = bookList[pager.currentItem]
        // Skips placeholder ids such as the default 0 from refresh.
        if (id < 1) return
        val callback = Runnable {
            // Hidden while the request runs so it cannot be tapped again; every reply path in
            // favoriteOn and favoriteOff makes it visible again.
            toolbar.favorite.visibility = View.INVISIBLE
            val userId = this.app.BSUserId
            // selected means the book is already a favorite, so confirming removes it.
            if (selected) favoriteOff(userId, id)
            else favoriteOn(userId, id)
        }
        val click = DialogInterface.OnClickListener { dialog, button ->
            dialog.dismiss()
            // The negative button only dismisses the dialog.
            if (button == DialogInterface.BUTTON_POSITIVE) callback.run()
        }
        val builder = AlertDialog.Builder(this)
        // The selected state picks between the "off" and "on" wording; both buttons share the same
        // listener.
        when (selected) {
            true -> builder.setTitle(R.string.book_favorite_off_title)
                .setMessage(R.string.book_favorite_off_msg)
                .setPositiveButton(R.string.book_favorite_off_yes, click)
                .setNegativeButton(R.string.book_favorite_off_no, click)
            else -> builder.setTitle(R.string.book_favorite_on_title)
                .setMessage(R.string.book_favorite_on_msg)
                .setPositiveButton(R.string.book_favorite_on_yes, click)
                .setNegativeButton(R.string.book_favorite_on_no, click)
        }
        builder.show()
    }
}

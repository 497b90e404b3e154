/*
 * Provides a text button that either creates a discussion for a book or opens the existing one,
 * with the selected state deciding which. onClick branches on isSelected. When unselected it sends
 * createDiscussion, and on success flips to selected, stores the new discussion, flags it as
 * spoiler-accepted and opens the chat. When selected it goes through openDiscussion, which shows a
 * spoiler dialog unless that discussion's preference flag is already set. Hosts are expected to
 * assign book, and discussion if one exists, before a tap, and the view's context is cast to Main.
 */
package com.qualanor.android.common

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.preference.PreferenceManager
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.qualanor.android.App
import com.qualanor.android.Main
import com.qualanor.android.R
import com.qualanor.android.models.AnalyticsPost
import com.qualanor.android.models.Book
import com.qualanor.android.models.Discussion
import com.qualanor.android.models.DiscussionBookDetail
import com.qualanor.android.models.DiscussionCreate
import com.qualanor.android.postAnalytics
import com.qualanor.android.services.QualaNor
import com.qualanor.android.services.OnReady

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateDiscussionButton: AppCompatTextView, View.OnClickListener {

  companion object {
    const val TAG = "DiscussionCreateBCButton"
  }

  var book: Book? = null
  var discussion: DiscussionBookDetail? = null
  var fail: (() -> Unit)? = null
  var success: (() -> Unit)? = null
  /**
   * Invoked right after a create request is queued, before any response; success and fail run from
   * the response callback.
   */
  var click: (() -> Unit)? = null
  /**
   * Assigning created only forwards the value to isSelected, which relabels the button.
   */
  var created = false
    set(value) {
      isSelected = value
    }

  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)

    setOnClickListener(this)
  }

  /**
   * Both states use the same padding, rounded to whole pixels with +0.5: at density 2.0,
   * 7*2+0.5=14.5 gives 14 px and 15*2+0.5=30.5 gives 30 px. Selecting shows the join label, and
   * deselecting shows the create label and clears the compound drawables.
   */
  override fun setSelected(selected: Boolean) {
    super.setSelected(selected)
    val scale = resources.displayMetrics.density
    if(selected) {
      val endDrawablePadding = (7 * scale + 0.5f).toInt()
      val paddingEnds = (15 * scale + 0.5f).toInt()

      setText(R.string.book_detail_joinbc)
      setPaddingRelative(paddingEnds, endDrawablePadding, paddingEnds, endDrawablePadding)
    }
    else {
      val endDrawablePadding = (7 * scale + 0.5f).toInt()
      val paddingEnds = (15 * scale + 0.5f).toInt()

      setText(R.string.book_detail_createbc)
      setPaddingRelative(paddingEnds, endDrawablePadding, paddingEnds, endDrawablePadding)
      setCompoundDrawables(null, null,null, null)
    }
  }

  /**
   * With no book the intent carries no extras; the discussion extra is added only when both book
   * and discussion are set, with user_follow above zero turned into a boolean.
   */
  fun chatIntent(context: Context): Intent {
    val intent = Intent(context, ChatViewPopUp::class.java)
    book?.let { b ->
      intent.putExtra("title", b.title)
      intent.putExtra("book", b)
      discussion?.let { disc ->
        intent.putExtra(
          "discussion",
          Discussion(disc.id, null, disc.user_follow > 0, true, null, null, 0)
        )
      }
    }

    return intent
  }

  fun openDiscussion(v: View) {
    // The "open" event is logged only when both discussion and book are set.
    discussion?.let { d ->
      book?.let { b ->
        postAnalytics(AnalyticsPost(
          "BookClub Activity",
          "bookclub_id: ${d.id}, book_id: ${b.id}",
          "click",
          "book_detail",
          null,
          "open",
          (this.context as Main).app.BSUserId
        ), context as Main)
      }
    }

    fun spoilerDialog(): AlertDialog.Builder {
      val backAction: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          discussion?.let { d ->
            book?.let { b ->
              postAnalytics(AnalyticsPost(
                "BookClub Activity",
                "bookclub_id: ${d.id}, book_id: ${b.id}",
                "click",
                "book_detail",
                "back",
                "spoiler_alert",
                (v.context as Main).app.BSUserId
              ), v.context as Main)
            }
          }

          dialog.dismiss()
        }
      }

      val proceedAction: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
          //open discussion
          discussion?.let { d ->
            PreferenceManager.getDefaultSharedPreferences(v.context).edit()
              .putBoolean("spoiler_discussion_" + d.id, true)
              .commit()
            book?.let { b ->
              postAnalytics(AnalyticsPost(
                "BookClub Activity",
                "bookclub_id: ${d.id}, book_id: ${b.id}",
                "click",
                "book_detail",
                "proceed",
                "spoiler_alert",
                (v.context as Main).app.BSUserId
              ), v.context as Main)
            }

            PreferenceManager.getDefaultSharedPreferences(v.context).edit()
              .putBoolean("spoiler_discussion_" + d.id, true)
              .commit()

            v.context.startActivity(chatIntent(v.context))
            dialog.dismiss()
          }
        }
      }

      return AlertDialog.Builder(v.context)
        .setMessage(R.string.home_spoiler_alert_message)
        .setTitle(R.string.home_spoiler_alert_title)
        .setPositiveButton(R.string.home_spoiler_alert_positive, proceedAction)
        .setNegativeButton(R.string.home_spoiler_alert_negative, backAction)
    }

    // The flag key is "spoiler_discussion_" plus the discussion id. Once it is true the chat opens
    // directly; otherwise, including when no discussion is set, the dialog asks first.
    discussion?.let { d ->
      if(PreferenceManager.getDefaultSharedPreferences(v.context)
          .getBoolean("spoiler_discussion_" + d.id, false)
      ) {
        v.context.startActivity(chatIntent(v.context))
      }
      else{
        spoilerDialog().show()
      }
    } ?: spoilerDialog().show()
  }

  override fun onClick(v: View) {
    // The selected state means a discussion already exists for this button.
    if(isSelected){
      openDiscussion(v)
    }
    else{
      // Read up front so that the success path logs the same user id that was sent with the
      // request.
      val userId = (v.context as Main).app.BSUserId

      // Without a book a tap on the unselected button does nothing.
      book?.let{ b ->
        val callback = object : Callback<DiscussionCreate> {

          override fun onResponse(call: Call<DiscussionCreate>, resp: Response<DiscussionCreate>) {
            // An unsuccessful HTTP status goes through the same recovery as a network error, with
            // the status code and body in the exception message.
            if (!resp.isSuccessful) {
              onFailure(
                call, Exception(
                  "" + resp.code() + ": " + resp.body()
                )
              )
              return
            }

            resp.body()?.let { newDiscussion ->
              isSelected = !isSelected
              isEnabled = true
              setOnClickListener(this@CreateDiscussionButton)

              // A user_follow of 1 makes chatIntent mark the new discussion as followed.
              discussion = DiscussionBookDetail(newDiscussion.discussion_id, 1)

              //mark them for spoilers as they created it
              PreferenceManager.getDefaultSharedPreferences(v.context).edit()
                .putBoolean("spoiler_discussion_" + newDiscussion.discussion_id, true)
                .commit()

              postAnalytics(AnalyticsPost(
                "BookClub Activity",
                "bookclub_id: ${newDiscussion.discussion_id}, book_id: ${b.id}",
                "click",
                "book_detail",
                null,
                "create",
                userId
              ), v.context as Main)

              v.context.startActivity(chatIntent(v.context))

              success?.let { f ->
                f()
              }
            }
          }

          override fun onFailure(call: Call<DiscussionCreate>, t: Throwable) {
            isEnabled = true
            isSelected = isSelected // puts back the label that "..." replaced
            setOnClickListener(this@CreateDiscussionButton)
            // The snack bar is shown only when a Main can be obtained from the context.
            Main.fromContext(context)?.let { main ->

              main.showSnack(this@CreateDiscussionButton, R.string.user_detail_follow_error)
            }

            fail?.let { f ->
              f()
            }
          }
        }

        // Disabled with placeholder text while the request is pending, so further taps are
        // ignored.
        isEnabled = false
        text = "..."

        // The request runs against the application context, so it does not depend on the activity.
        QualaNor().api(v.context.applicationContext as App, object : OnReady<QualaNor.Methods> {
          override fun ready(apiMethods: QualaNor.Methods) {
            apiMethods.createDiscussion(b.id, userId).enqueue(
              callback
            )
          }
        })

        click?.let { c ->
          c()
        }
      }
    }
  }
}

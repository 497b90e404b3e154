package com.qualanor.android.listing

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.preference.PreferenceManager
import android.text.TextPaint
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.qualanor.android.R
import com.qualanor.android.models.Notification
import com.qualanor.android.randomUserPicPlaceholder

class UserNotificationsAdapter(val notifications: ArrayList<Notification>) : RecyclerView.Adapter<NotificationVH>() {

    /**
     * Preferences key holding the comma-joined list of read notification keys.
     */
    val PREF_READED_KEY = "user_following_readed"

    override fun getItemCount() = notifications.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationVH {
        return NotificationVH(LayoutInflater.from(parent.context).inflate(R.layout.notification, parent, false))
    }

    override fun onBindViewHolder(holder: NotificationVH, pos: Int) {
        notifications[pos].also { notification ->
            holder.itemView.context.also { _ ->
                holder.pic.visibility = View.VISIBLE
                // Visibility is reset above because holders are recycled. A null avatar hides the
                // picture, and an empty one gets a placeholder. The trailing () invokes the lambda
                // given after ?:.
                notification.avatar?.also {
                    if (it.isNotEmpty())
                        holder.pic.setImageURI(notification.avatar)
                    else
                        randomUserPicPlaceholder(holder.pic)
                } ?: {
                    holder.pic.visibility = View.GONE
                }()
            }
            holder.text.text = notification.description
            holder.date.text = notification.readableDate()

            // The row is marked read as soon as it is shown, so a later bind shows a total of 0.
            followerReadedKey(notification).let { key ->
                if (readed(holder.itemView.context, key)) holder.indicator.setTotal(0)
                else {
                    holder.indicator.setTotal(1)
                    markReaded(holder.itemView.context, key)
                }
            }

            holder.itemView.setOnClickListener { v ->
                val url = notification.section?.let {
                    notification.type?.let {
                        notification.push_id?.toInt()?.let {
                            "qualanor://section/${notification.section}?type=${notification.type}&id=${notification.push_id}"
                        } ?: "qualanor://section/${notification.section}?type=${notification.type}"
                    } ?: "qualanor://section/${notification.section}"
                } ?: ""

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                v.context.startActivity(Intent.createChooser(intent, null))
            }
        }
    }

    /**
     * Joins id and created_at with a space, e.g. id 7 gives "7 <created_at>".
     */
    fun followerReadedKey(notification: Notification) = "${notification.id} ${notification.created_at}"

    /**
     * Reads the stored list, appends the key only if it is absent, and writes the list back
     * asynchronously with apply.
     */
    fun markReaded(context: Context, key: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .let { sp ->
                    val read = (sp.getString(PREF_READED_KEY, "")?.split(",") ?: arrayListOf()).toMutableList()

                    if (!read.contains(key)) {
                        read.add(key)

                        sp.edit()
                                .putString(PREF_READED_KEY, read.joinToString(","))
                                .apply()
                    }
                }
    }

    /**
     * True only when the exact key is one of the comma-separated entries. With nothing stored the
     * split yields a single empty entry.
     */
    fun readed(context: Context, key: String) = PreferenceManager.getDefaultSharedPreferences(context)
            .let { sp ->
                sp.getString(PREF_READED_KEY, "")?.split(",")?.contains(key) ?: false
            }

    class CustomTypefaceSpan(family: String, val type: Typeface?) : TypefaceSpan(family) {
        override fun updateDrawState(ds: TextPaint) {
            applyCustomTypeFace(ds)
        }

        override fun updateMeasureState(paint: TextPaint) {
            applyCustomTypeFace(paint)
        }

        fun applyCustomTypeFace(paint: Paint) {
            paint.typeface = type
        }
    }
}

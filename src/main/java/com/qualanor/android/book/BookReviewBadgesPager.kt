/*
 * A ViewPager that can run a callback after a touch is released, without changing how the pager
 * intercepts touches.
 */
package com.qualanor.android.book

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class BookReviewBadgesPager : ViewPager {
    var clickListener: Runnable? = null

    constructor(context: Context): super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                this.clickListener?.let {
                    // run the click listener shortly after the touch is released
                    this.postDelayed(it, 100)
                }
            }
        }

        // Each ACTION_UP seen here posts the callback 100 ms later, yet ViewPager's own
        // interception result is returned, so paging is unchanged.
        return super.onInterceptTouchEvent(event)
    }
}

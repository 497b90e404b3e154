package com.qualanor.android.common

import com.qualanor.android.R
import com.qualanor.android.listing.UserNotificationsFragment

/**
 * The user's notifications, opened from the toolbar bell.
 */
class UserNotificationPopup : SingleFragmentPopup() {

  override fun fragment(): UserNotificationsFragment = UserNotificationsFragment()

  override fun title(): String = getString(R.string.profile_notifications_toolbar)
}

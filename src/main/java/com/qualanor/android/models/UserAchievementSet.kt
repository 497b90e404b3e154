/*
 * Pairs an achievement id with its completion flag, stored as 1 or 0.
 */
package com.qualanor.android.models

class UserAchievementSet(val achievementId: Int, isCompleted: Boolean) {
  val completed = if (isCompleted) 1 else 0
}

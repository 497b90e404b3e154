/*
 * Builds the pages of the UserActivity pager from one achievement list. Position 0 gets an
 * Achievements page with the book and reading entries and the selected id, and any other position
 * gets a Challenges page with the challenge entries.
 */
package com.qualanor.android.useractivity

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.qualanor.android.common.StatelessFragmentPagerAdapter
import com.qualanor.android.models.UserAchievement

class UserActivityAdapter(val context: Context, fm: FragmentManager, val achievements: List<UserAchievement>) : StatelessFragmentPagerAdapter(fm) {
  var selectedAchievement: Int = 0

  override fun getItem(position: Int): Fragment {
    return when(position) {
      0 -> {
        val achievementsPage = Achievements()
        achievementsPage.elements = achievements.filter { it.type in arrayOf("book", "reading") }
        val args = Bundle()
        // The caller must set selectedAchievement before the pager first asks for this page,
        // because the value is copied into the page's arguments only at that point.
        args.putInt("arg_selected", selectedAchievement)
        achievementsPage.arguments = args
        achievementsPage
      }

      else -> {
        val challengesPage = Challenges()
        challengesPage.elements = achievements.filter { it.type == "challenge" }
        challengesPage
      }
    }
  }

  override fun getCount(): Int {
    return 1
  }
}

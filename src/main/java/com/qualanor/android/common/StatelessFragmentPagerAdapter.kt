package com.qualanor.android.common

import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * A FragmentStatePagerAdapter that saves no state: after a recreation its pages are built anew
 * from getItem instead of being restored.
 */
abstract class StatelessFragmentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun saveState(): Parcelable? = null
}

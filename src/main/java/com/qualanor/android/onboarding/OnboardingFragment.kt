/*
 * Serves as the base for the onboarding step fragments. It inflates a shared layout holding a
 * pager, title, subtitle, page indicator and spinner, and each subclass supplies the pager adapter
 * and the texts. onCreateView binds the lateinit views. onActivityCreated then installs adapter()
 * and sets fonts and texts, so subclasses must call super before they use pager.
 */
package com.qualanor.android.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.qualanor.android.common.Indicator

abstract class OnboardingFragment : Fragment() {

    lateinit var pager: ViewPager
    lateinit var title: TextView
    lateinit var subtitle: TextView
    lateinit var indicator: Indicator
    lateinit var progress: View

    override fun onCreateView(li: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = li.inflate(R.layout.onboarding_fragment, container, false)
        pager = view.findViewById(R.id.pager)
        title = view.findViewById(R.id.title)
        subtitle = view.findViewById(R.id.subtitle)
        indicator = view.findViewById(R.id.indicator)
        progress = view.findViewById(R.id.progress)
        return view
    }

    abstract fun adapter(): FragmentPagerAdapter

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // adapter() runs once per activity creation, before the body of any subclass override that
        // calls super first.
        pager.adapter = adapter()

        activity?.let {
            title.typeface = Typefaces.get(it, "OpenSans-Regular.ttf")
            subtitle.typeface = Typefaces.get(it, "OpenSans-Regular.ttf")
        }

        title.text = title()
        subtitle.text = subtitle()
    }

    abstract fun title(): String

    abstract fun subtitle(): String

    /**
     * Must be called after onCreateView, since progress is lateinit and unset before then.
     */
    fun loading(on: Boolean) {
        progress.visibility = if (on) View.VISIBLE else View.GONE
    }

    companion object {

        const val TAG = "OnboardingFragmentLog"
    }
}

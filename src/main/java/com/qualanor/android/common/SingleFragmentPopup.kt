/*
 * Base screen for popups that show one fragment. onCreate sets the layout, wires the toolbar's
 * close action to finish and sets the title from title(). It then calls content(), which puts the
 * subclass's fragment() into the container.
 */
package com.qualanor.android.common

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.qualanor.android.Main
import com.qualanor.android.R

abstract class SingleFragmentPopup : Main() {

    lateinit var toolbar: BSToolbar

    lateinit var progress: View

    abstract fun fragment(): Fragment

    abstract fun title(): String?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.single_fragment)

        toolbar = findViewById(R.id.toolbar)
        toolbar.close(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        toolbar.setTitle(title())

        progress = findViewById<View>(R.id.progress)

        content()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    open fun content() {
        // Each call builds a new fragment through fragment(). commitAllowingStateLoss lets the
        // commit go through even after state has been saved.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment())
                .commitAllowingStateLoss()
    }

}

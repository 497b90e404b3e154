/*
 * Shows an app update prompt whose title, message and link come from an AppUpdate passed in
 * EXTRA_DATA. The update button hands the link to App.openUrl. When the update is forced, the
 * not-now button is hidden and the back key is ignored, which leaves no button or back press that
 * closes the screen.
 */
package com.qualanor.android

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.qualanor.android.models.AppUpdate

class Update : AppCompatActivity(), View.OnClickListener  {
    companion object {
        const val EXTRA_DATA = "extra_update_data"
    }

    lateinit var updateData : AppUpdate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update)

        // The activity must be started with EXTRA_DATA set; without it, this line throws.
        updateData = intent?.getParcelableExtra<AppUpdate>(EXTRA_DATA)!!

        bind()
    }

    fun bind() {
        findViewById<TextView>(R.id.title).apply {
            typeface = Typefaces.get(this@Update, "OpenSans-Regular.ttf")
            text = updateData.alert_title
        }

        findViewById<TextView>(R.id.content).apply {
            typeface = Typefaces.get(this@Update, "OpenSans-Light.ttf")
            text = updateData.alert_message
        }

        findViewById<TextView>(R.id.update).apply {
            typeface = Typefaces.get(this@Update, "OpenSans-Light.ttf")
            // The tag carries the link for onClick to read back.
            tag = updateData.alert_url
            setOnClickListener(this@Update)
            isSelected = true
        }

        val vis = if (updateData.force) {View.GONE} else {View.VISIBLE}

        findViewById<TextView>(R.id.not_now).apply {
            typeface = Typefaces.get(this@Update, "OpenSans-Light.ttf")
            setOnClickListener(this@Update)
            visibility = vis
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.not_now -> {
                finish()
            }
            R.id.update -> {
                val app = applicationContext as App
                app.openUrl(v.tag as String)
            }
        }
    }

    override fun onBackPressed() {
        // With a forced update, back does nothing, matching the hidden not-now button.
        if (!updateData.force) {
            super.onBackPressed()
        }
    }
}

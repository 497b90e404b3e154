/*
 * Loading overlay that shows a random quote from a remote config JSON array, with the author split
 * off after an en dash. Construction inflates the layout, sets the fonts and fills in a first
 * quote. show() picks a new quote and opens the view with a circular reveal on Lollipop and later,
 * or a fade before that; hide() runs the reverse and ends at GONE. Both do their work inside
 * post() and skip it if the view is detached by then.
 */
package com.qualanor.android.common

import android.animation.Animator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.qualanor.android.R
import com.qualanor.android.Typefaces
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONArray
import org.json.JSONException
import java.util.Random

class BSLoading : RelativeLayout {

  lateinit var text: TextView
  lateinit var author: TextView

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    main()
  }

  fun main() {
    // Inflate the layout.
    val inflater = LayoutInflater.from(context)
    val root = inflater.inflate(R.layout.loading_view, this, false)

    text = root.findViewById(R.id.text)
    text.typeface = Typefaces.get(context, "OpenSans-Bold.ttf")

    author = root.findViewById(R.id.author)
    author.typeface = Typefaces.get(context, "OpenSans-Light.ttf")

    addView(root)

    // setOnClickListener makes the view clickable even with a null listener, so the overlay takes
    // taps instead of passing them to views beneath it.
    setOnClickListener(null)

    quotes()
  }

  fun quotes() {
    try {
      // An empty or malformed value makes JSONArray throw JSONException, which hides both text
      // views in the catch block below.
      val quotes = FirebaseRemoteConfig.getInstance().getString("bookish_quotes")
      val json = JSONArray(quotes)
      val quote = json.getString(Random().nextInt(json.length()))

      // 0 Quote
      // 1 Author
      val materials = quote.split("–").map { it.trim() }

      text.text = "\"" + materials[0] + "\""
      text.visibility = View.VISIBLE

      if (materials.size > 1) {
        author.text = materials[1]
        author.visibility = View.VISIBLE
      } else {
        author.visibility = View.GONE
      }
    } catch (e: JSONException) {
      e.printStackTrace()
      text.visibility = View.GONE
      author.visibility = View.GONE
    }
  }

  fun circularReveal(inverse: Boolean): Animator {
    // From the centre, a radius of max(width, height) reaches every corner, e.g. a 1080x1920 view
    // grows from (540, 960) out to a radius of 1920.
    val initial = if (inverse) Math.max(width, height) else 0
    val final = if (inverse) 0 else Math.max(width, height)
    // Needs API 21, so show() and hide() call it only on Lollipop and later; a zero width or
    // height gives a zero radius.
    val reveal = ViewAnimationUtils.createCircularReveal(this, width / 2, height / 2, initial.toFloat(), final.toFloat())

    if (inverse) {
      reveal.interpolator = AccelerateInterpolator()
    } else {
      reveal.interpolator = DecelerateInterpolator()
    }
    
    reveal.duration = 500
    return reveal
  }

  fun show() {
    // INVISIBLE keeps the view in layout, so it has a size when the posted block builds the
    // reveal, yet it stays unseen.
    visibility = View.INVISIBLE
    post {
      // Ensure the view is still valid before showing.
      if (ViewCompat.isAttachedToWindow(this).not()) return@post

      quotes()

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator) {
            // Made visible only as the circle starts growing, so the full view never flashes
            // before the reveal.
            visibility = View.VISIBLE
          }

          override fun onAnimationEnd(animation: Animator) {
            // Do nothing.
          }

          override fun onAnimationCancel(animation: Animator) {
            // Do nothing.
          }

          override fun onAnimationRepeat(animation: Animator) {
            // Do nothing.
          }
        }

        val animator = circularReveal(false)
        animator.addListener(listener)
        animator.start()
      } else {
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(200).start()
      }
    }
  }

  fun hide() {
    post {
      // Ensure the view is still valid before hiding.
      if (ViewCompat.isAttachedToWindow(this).not()) return@post

      val listener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
          // Do nothing.
        }

        override fun onAnimationEnd(animation: Animator) {
          visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
          // Do nothing.
        }

        override fun onAnimationRepeat(animation: Animator) {
          // Do nothing.
        }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val animator = circularReveal(true)
        animator.addListener(listener)
        animator.start()
      } else {
        animate().alpha(0f).setDuration(200).setListener(listener).start()
      }
    }
  }
}

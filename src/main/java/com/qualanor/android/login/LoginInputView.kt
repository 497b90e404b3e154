/*
 * A compound login field that reads an icon, a placeholder and a password flag from XML
 * attributes, then inflates the login_input layout and sets up its icon and text box from them.
 * The init block must read the attributes before it calls main(), because main() chooses icon
 * visibility, hint and input type from those fields. Changing the fields later does not change the
 * view that was already built. value reads and writes the text of the inner EditText.
 */
package com.qualanor.android.login

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.qualanor.android.R
import com.qualanor.android.Typefaces

class LoginInputView(context: Context, attrs: AttributeSet?, defStyle: Int) : LinearLayout(context, attrs, defStyle) {
    var icon: Drawable? = null
    var placeholder: String? = null
    var isPassword: Boolean = false

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {

        val arr = context.theme.obtainStyledAttributes(
                attrs, R.styleable.LoginInputView, 0, 0)

        try {
            this.icon = arr.getDrawable(R.styleable.LoginInputView_icon)
            this.placeholder = arr.getString(R.styleable.LoginInputView_placeholder)
            this.isPassword = arr.getBoolean(R.styleable.LoginInputView_isPassword, false)
        } finally {
            // Recycling in finally releases the typed array even if one of the reads throws.
            arr.recycle()
        }

        main()
    }

    lateinit var input: EditText

    /**
     * This works only after main() has assigned input; because input is lateinit, any earlier
     * access throws.
     */
    var value: String
        get() = input.text.toString()
        set(valueToSet) {
            this.input.setText(valueToSet)
        }

    fun main() {
        // The layout is inflated with attachToRoot set to false, then attached explicitly by the
        // addView call at the end of main().
        val view = LayoutInflater.from(context).inflate(R.layout.login_input, this, false)
        val iconView = view.findViewById<ImageView>(R.id.icon)
        if (icon != null) {
            iconView.setImageDrawable(icon)
        } else {
            // GONE rather than INVISIBLE, so a missing icon takes up no space in the row.
            iconView.visibility = View.GONE
        }

        input = view.findViewById(R.id.input)
        if (placeholder != null) {
            input.hint = placeholder
        }
        // The password variation masks the typed text, and every other field gets the
        // email-address keyboard.
        if (isPassword) {
            input.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        } else {
            input.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        }
        val tf = Typefaces.get(context, "OpenSans-Light.ttf")
        input.typeface = tf
        addView(view)
    }

}

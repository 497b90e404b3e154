/*
 * Closes the dialog whenever any of its buttons is pressed, whichever button it was.
 */
package com.qualanor.android.listing

import android.content.DialogInterface

class ProfileSettingsCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

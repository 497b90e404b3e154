/*
 * Hosts a ComPostEditFragment, copying the post, the reply, the discussion id and a reply flag
 * from the intent into its arguments under different key names. The title is empty.
 */
package com.qualanor.android.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.qualanor.android.community.ComPostEditFragment

class CommunityEditPost: SingleFragmentPopup()
{
    companion object
    {
        const val EXTRA_REPLY_POST = "isReply"
        const val EXTRA_REPLY = "reply"
        const val EXTRA_POST = "post"
        const val EXTRA_DISC = "discussion"
    }

    override fun fragment(): Fragment
    {
        val fragment = ComPostEditFragment()
        val args = Bundle()
        args.putParcelable("postId", intent.getParcelableExtra(EXTRA_POST))
        args.putParcelable("replyId", intent.getParcelableExtra(EXTRA_REPLY))
        // When the extras are absent, the discussion id defaults to 1 and the reply flag to 0. The
        // flag is passed as an int, not a boolean.
        args.putInt("discId", intent.getIntExtra(EXTRA_DISC, 1))
        args.putInt("isReply", intent.getIntExtra(EXTRA_REPLY_POST, 0))
        fragment.arguments = args
        return fragment
    }

    override fun title(): String? = ""
}

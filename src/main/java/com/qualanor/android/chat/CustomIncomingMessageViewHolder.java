/*
 * Binds incoming message rows through the library's holder, then rewrites the time label.
 */
package com.qualanor.android.chat;

import android.view.View;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;

class CustomIncomingMessageViewHolder extends MessagesListAdapter.IncomingMessageViewHolder<IMessage> {

    public CustomIncomingMessageViewHolder(View itemView) {
        super(itemView);
    }


    @Override
    public void onBind(IMessage message) {
        super.onBind(message);
        // Runs after super.onBind, so the id and phrase are prefixed to whatever text the base
        // bind left in time.
        time.setText(message.getId() + " vamos gente " + time.getText());
    }

}

/*
 * Binds outgoing message rows through the library's holder, then prefixes the time label with the
 * message id.
 */
package com.qualanor.android.chat;

import android.view.View;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;
import tz.co.hosannahighertech.messagekit.messages.MessagesListAdapter;

class CustomOutcomingMessageViewHolder extends MessagesListAdapter.OutcomingMessageViewHolder<IMessage> {

    public CustomOutcomingMessageViewHolder(View itemView) {
        super(itemView);
    }


    @Override
    public void onBind(IMessage message) {
        super.onBind(message);
        // Reads time after super.onBind; for example, id 7 and label text 12:30 become "7 12:30".
        time.setText(message.getId() + " " + time.getText());
    }
}

// Stand-in for the chat UI library's message model (tz.co.hosannahighertech.messagekit): a message
// shown by MessagesListAdapter, written from the app's callers.
package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}

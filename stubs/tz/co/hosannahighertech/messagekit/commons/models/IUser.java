// Stand-in for the chat UI library's user model (tz.co.hosannahighertech.messagekit): the author of
// a message, written from the app's callers.
package tz.co.hosannahighertech.messagekit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}

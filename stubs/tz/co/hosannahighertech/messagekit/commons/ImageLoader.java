// Stand-in for the chat UI library's image loader hook (tz.co.hosannahighertech.messagekit): the app
// loads avatars into the holders' image views through it.
package tz.co.hosannahighertech.messagekit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}

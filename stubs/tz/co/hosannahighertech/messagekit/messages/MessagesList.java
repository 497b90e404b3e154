// Stand-in for the chat UI library's message list (tz.co.hosannahighertech.messagekit): a RecyclerView
// laid out bottom-up, newest message at the bottom, that asks its adapter for older messages when
// scrolled near the oldest one.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

public class MessagesList extends RecyclerView {

    /** How close (in items) to the oldest item the list must come to ask for more. */
    private static final int LOAD_MORE_THRESHOLD = 5;

    public MessagesList(Context context) {
        this(context, null);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public <MESSAGE extends IMessage> void setAdapter(final MessagesListAdapter<MESSAGE> adapter) {
        final LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        setLayoutManager(layoutManager);
        super.setAdapter(adapter);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                int total = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                if (total > 0 && lastVisible != NO_POSITION
                        && lastVisible + LOAD_MORE_THRESHOLD >= total - 1) {
                    // Posted: the listener may add items, which a scroll callback must not do.
                    post(adapter::onNearOldest);
                }
            }
        });
    }
}

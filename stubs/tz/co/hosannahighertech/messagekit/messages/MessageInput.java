// Stand-in for the chat UI library's input bar (tz.co.hosannahighertech.messagekit): a text field and
// a "Send" button built in code; a submit the listener accepts clears the field.
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {

    /** Gets the typed text on send; returns true when it was taken, which clears the field. */
    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    private final EditText input;
    private InputListener inputListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        input = new EditText(context);
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(v -> submit());
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    private void submit() {
        CharSequence text = input.getText();
        if (inputListener == null || TextUtils.getTrimmedLength(text) == 0) return;
        if (inputListener.onSubmit(text)) {
            input.setText("");
        }
    }
}

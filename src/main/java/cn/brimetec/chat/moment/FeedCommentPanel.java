/*
 * Comment entry panel: the send button trims the text and, if anything is left, hands it to the
 * fragment given to init and clears the field, while the keyboard callbacks toggle the cursor.
 * init must run before the first send, since fragment is null until then.
 */
package cn.brimetec.chat.moment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.widget.InputAwareLayout;

/**
 * The comment input: a text field and a send button; the cursor shows while the keyboard is up.
 */
public class FeedCommentPanel extends LinearLayout {
    public EditText editText;
    private FeedCommentFragment fragment;

    public FeedCommentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both ids must exist in the inflated layout, or these lookups give null.
        editText = findViewById(R.id.commentEditText);
        findViewById(R.id.sendButton).setOnClickListener(v -> send());
    }

    public void init(FeedCommentFragment fragment, InputAwareLayout inputAwareLayout) {
        this.fragment = fragment;
    }

    private void send() {
        String text = editText.getText().toString().trim();
        // Whitespace-only text sends nothing and is left in the field.
        if (text.isEmpty()) {
            return;
        }
        fragment.sendComment(text);
        // Cleared only after the text has been handed to the fragment.
        editText.setText("");
    }

    public void onKeyboardShown() {
        editText.setCursorVisible(true);
    }

    public void onKeyboardHidden() {
        editText.setCursorVisible(false);
    }
}

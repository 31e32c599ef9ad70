/*
 * Shows a comment input panel for one feed and sends the typed text to the host activity, either
 * as a comment on the feed or as a reply to one comment. The feed and comment ids come from the
 * fragment arguments in onCreate. onCreateView inflates the layout, registers the fragment for
 * keyboard shown and hidden events, and wires the panel and its EditText. onActivityCreated opens
 * the keyboard and loads the panel's remembered vertical position from default shared preferences.
 * On the first keyboard show with no remembered position, the position is measured and saved.
 */
package cn.brimetec.chat.moment;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.widget.InputAwareLayout;
import cn.brimetec.chat.kit.widget.KeyboardAwareLayout;

public class FeedCommentFragment extends Fragment implements KeyboardAwareLayout.OnKeyboardShownListener, KeyboardAwareLayout.OnKeyboardHiddenListener {
    /**
     * Both ids are 0 when absent from the arguments; a commentId of 0 means the text is a
     * top-level comment, not a reply.
     */
    private long feedId;
    private long commentId;

    private InputAwareLayout inputAwareLayout;
    private FeedCommentPanel commentPanel;
    private EditText commentEditText;

    /**
     * Panel's y offset in the window with the keyboard open; 0 means not yet measured, which
     * triggers a measurement on the next keyboard show.
     */
    private int commentPanelTop = 0;

    /**
     * Stores the y coordinate both in the field and under "commentPanelTop" in default
     * preferences, so later instances start with a known value and skip measuring.
     */
    private void saveCommentPanelTop() {
        int[] loc = new int[2];
        commentPanel.getLocationInWindow(loc);
        commentPanelTop = loc[1];

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("commentPanelTop", loc[1]).apply();
    }

    public void sendComment(String comment) {
        // The host must be a FeedDetailActivity, or this cast throws.
        FeedDetailActivity activity = (FeedDetailActivity) getActivity();
        if (activity == null)
            return;

        // For example, feedId 5 with commentId 0 calls commentFeed(5, text), and feedId 5 with
        // commentId 9 calls replyComment(5, 9, text); a feedId of 0 or less sends nothing.
        if (feedId > 0 && commentId == 0) {
            activity.commentFeed(feedId, comment);
        } else if (feedId > 0 && commentId > 0) {
            // 返信
            activity.replyComment(feedId, commentId, comment);
        }
    }

    public void hideInput() {
        inputAwareLayout.hideSoftKeyboard(commentEditText, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so inputAwareLayout and commentEditText are already assigned
        // here.
        inputAwareLayout.showSoftKeyboard(commentEditText);
        commentPanelTop = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("commentPanelTop", 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            feedId = bundle.getLong("feedId", 0);
            commentId = bundle.getLong("commentId", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);
        inputAwareLayout = view.findViewById(R.id.rootInputAwareLayout);
        inputAwareLayout.addOnKeyboardShownListener(this);
        inputAwareLayout.addOnKeyboardHiddenListener(this);

        commentPanel = view.findViewById(R.id.commentPanelRelativeLayout);
        commentPanel.init(this, inputAwareLayout);

        commentEditText = commentPanel.editText;
        return view;
    }

    @Override
    public void onKeyboardShown() {
        commentPanel.onKeyboardShown();
        // Once a positive position is known, it is not measured again.
        if (commentPanelTop > 0) {
            return;
        }
        // Posting delays the measurement until the panel has been laid out above the keyboard, so
        // the window location reflects the shown-keyboard position.
        commentPanel.post(this::saveCommentPanelTop);
    }

    @Override
    public void onKeyboardHidden() {
        commentPanel.onKeyboardHidden();
    }
}

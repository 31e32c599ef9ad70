/*
 * Hosts FeedCommentFragment as the whole content, passing it feedId and commentId from the intent,
 * both 0 when absent. The two posting methods send through MomentClient and hide the fragment's
 * input once the callback delivers the comment.
 */
package cn.brimetec.chat.moment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import cn.wildfirechat.moment.MomentClient;

/**
 * Shows a feed's comment input; the intent's feedId and commentId (0 for the feed itself) go to
 * FeedCommentFragment.
 */
public class FeedDetailActivity extends FragmentActivity {
    private FeedCommentFragment commentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentFragment = new FeedCommentFragment();
        Bundle args = new Bundle();
        args.putLong("feedId", getIntent().getLongExtra("feedId", 0));
        args.putLong("commentId", getIntent().getLongExtra("commentId", 0));
        commentFragment.setArguments(args);
        // commitNow attaches the fragment before onCreate returns, so commentFragment is usable
        // right away.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, commentFragment).commitNow();
    }

    public void commentFeed(long feedId, String text) {
        // Passing 0 as the comment id posts a top-level comment rather than a reply.
        MomentClient.getInstance().postComment(feedId, 0, text, comment -> commentFragment.hideInput());
    }

    public void replyComment(long feedId, long commentId, String text) {
        MomentClient.getInstance().postComment(feedId, commentId, text, comment -> commentFragment.hideInput());
    }
}

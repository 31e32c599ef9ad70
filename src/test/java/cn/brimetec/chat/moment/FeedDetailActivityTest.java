/*
 * Robolectric tests that drive FeedDetailActivity through its real layout: open builds it with
 * feedId and commentId extras, and send types into the comment field, clicks send and drains the
 * main looper so the posting callback runs. One test checks what MomentClient stores for comments
 * and replies; the other resizes the root layout to mimic the keyboard and checks the cursor and a
 * saved panel top.
 */
package cn.brimetec.chat.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import cn.brimetec.chat.kit.R;
import cn.wildfirechat.moment.MomentClient;
import cn.wildfirechat.remote.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedDetailActivityTest {
    static FeedDetailActivity open(long feedId, long commentId) {
        Intent intent = new Intent().putExtra("feedId", feedId).putExtra("commentId", commentId);
        // setup runs the activity through create, start and resume, so the fragment's views exist
        // on return.
        return Robolectric.buildActivity(FeedDetailActivity.class, intent).setup().get();
    }

    static void send(FeedDetailActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.commentEditText)).setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        // Runs queued main-thread work, such as the postComment callback, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commentsAndReplies() {
        // The signed-in uid is expected as the sender of each posted comment.
        ChatManager.getInstance().signIn("alice", "127.0.0.1");
        send(open(5, 0), "nice photo");
        MomentClient.Comment comment = MomentClient.getInstance().getComments(5).get(0);
        assertEquals("nice photo", comment.text);
        assertEquals("alice", comment.sender);
        assertEquals(0, comment.replyTo);

        // Opening with the first comment's id makes the next send a reply whose replyTo is that
        // id.
        FeedDetailActivity reply = open(5, comment.id);
        send(reply, "thanks");
        assertEquals(comment.id, MomentClient.getInstance().getComments(5).get(1).replyTo);
        // The field is expected to be empty after a sent reply.
        assertEquals("", ((EditText) reply.findViewById(R.id.commentEditText)).getText().toString());
        // A whitespace-only send and a send for feed 0 are both expected to store nothing, which
        // the size and emptiness checks below confirm.
        send(reply, "  ");
        send(open(0, 0), "lost");
        assertEquals(2, MomentClient.getInstance().getComments(5).size());
        assertTrue(MomentClient.getInstance().getComments(0).isEmpty());
    }

    @Test
    public void keyboardReachesThePanelAndTheTopIsSavedOnce() {
        FeedDetailActivity activity = open(6, 0);
        android.view.View root = activity.findViewById(R.id.rootInputAwareLayout);
        EditText editText = activity.findViewById(R.id.commentEditText);
        // A first layout at 800 then 400 is expected to count as the keyboard appearing, which
        // makes the cursor visible.
        root.layout(0, 0, 480, 800);
        root.layout(0, 0, 480, 400);
        assertTrue(editText.isCursorVisible());
        shadowOf(Looper.getMainLooper()).idle();
        // After the keyboard shows, a positive commentPanelTop is expected in the default shared
        // preferences.
        int top = PreferenceManager.getDefaultSharedPreferences(activity).getInt("commentPanelTop", 0);
        assertTrue(top > 0);
        // Growing back to 800 counts as the keyboard hiding and hides the cursor.
        root.layout(0, 0, 480, 800);
        assertFalse(editText.isCursorVisible());
        // A second shrink, to 300, must leave the first saved top unchanged.
        root.layout(0, 0, 480, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(top, PreferenceManager.getDefaultSharedPreferences(activity).getInt("commentPanelTop", 0));
    }
}

/*
 * A runnable walkthrough that prints what the push-to-talk client, a call message and several
 * moments screens do under Robolectric. alice talks in group team for about 0.3 s with a fake
 * microphone. The messages she sent are then replayed as if bob sent them, so the listener prints
 * what it hears, and the client is destroyed. Next it round-trips an AnswerCallMessage, lists a
 * feed and a comment in a RecyclerView and loads three local images into a NineGridView. Finally
 * it drives the visible-scope screen through the contact picker and back, then posts a comment
 * from the feed detail screen, printing results instead of asserting them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.brimetec.chat.kit.R;
import cn.brimetec.chat.kit.contact.pick.PickContactActivity;
import cn.brimetec.chat.moment.FeedDetailActivity;
import cn.brimetec.chat.moment.FeedVisibleScopeActivity;
import cn.brimetec.chat.moment.ImageGridAdapter;
import cn.brimetec.chat.moment.MomentsAdapter;
import cn.brimetec.chat.moment.third.widgets.NineGridView;

import cn.wildfirechat.avenginekit.message.AnswerCallMessage;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.moment.MomentClient;
import cn.wildfirechat.ptt.PttCallback;
import cn.wildfirechat.ptt.PttClient;
import cn.wildfirechat.ptt.PttListener;
import cn.wildfirechat.moment.message.CommentContent;
import cn.wildfirechat.moment.message.FeedContent;
import cn.wildfirechat.remote.ChatManager;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;

/** The README's example: run with `mvn -B test -Dtest=Example`. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Idles the main looper every 10 ms until the wall-clock time has passed, always at least
     * once; unlike a wait on a condition, it never returns early and never fails.
     */
    static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        ChatManager im = ChatManager.getInstance();
        im.signIn("alice", "127.0.0.1");
        GroupInfo group = new GroupInfo();
        group.target = "team";
        group.extra = "{}";
        List<GroupMember> members = new ArrayList<>();
        // Members are added without a type, unlike in PttClientTest.
        for (String id : Arrays.asList("alice", "bob")) {
            GroupMember member = new GroupMember();
            member.memberId = id;
            members.add(member);
        }
        im.addGroup(group, members);
        Conversation team = new Conversation(Conversation.ConversationType.Group, "team", 0);

        // n counts samples across reads, so each 20 ms read continues the 400 Hz sine where the
        // previous read stopped; at 8000 Hz, a read of 160 samples covers exactly eight cycles.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, n++) {
                    audio[offset + i] = (short) (8000 * Math.sin(n * 2 * Math.PI * 400 / 8000));
                }
                return size;
            }
        });
        PttClient client = PttClient.getInstance();
        client.init(RuntimeEnvironment.getApplication());
        client.setPttListener(new PttListener() {
            public void onSpeakStart(Conversation c, String sender) {
                System.out.println("heard: " + sender + " starts speaking in " + c.target);
            }

            public void onSpeakEnd(Conversation c, String sender) {
                System.out.println("heard: " + sender + " stops speaking");
            }

            public void onSpeakUpdate(Conversation c, String sender, String audio) {
            }

            public void onSpeakProgress(Conversation c, String sender, int level) {
                System.out.println("heard: " + sender + " at level " + level);
            }
        });

        System.out.println("alice talks in " + team.target + " for 0.3 s");
        client.startTalking(team, new PttCallback() {
            public void onStartFailed(Conversation c, int error) {
                System.out.println("talk refused: " + error);
            }

            public void onTalkingStart(Conversation c) {
                System.out.println("talking started");
            }

            public void onTalkingEnd(Conversation c, int result) {
                System.out.println("talking ended: " + result);
            }
        });
        // Lets the recorder run for about 300 ms of real time while main-thread work is processed,
        // then releases the turn and idles again so its end is reported.
        idle(300);
        client.releaseTalking(team);
        idle(300);
        // Advances the looper clock 50 ms so delayed work finishes before the sent log is copied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A snapshot is iterated, so anything appended to the log while contents are replayed
        // below does not change the loop.
        List<ChatMessage> sent = new ArrayList<>(im.getSentMessages());
        for (ChatMessage message : sent) {
            System.out.println("sent: " + message.content.getClass().getSimpleName()
                    + ", payload type " + message.content.encode().type);
        }

        System.out.println("bob sends the same messages back to alice");
        // Each sent content is re-encoded and delivered as bob's, with 500 ms of idling in between
        // so the listener's output for one message appears before the next.
        for (ChatMessage message : sent) {
            im.receive(team, "bob", message.content.encode(), System.currentTimeMillis());
            idle(500);
        }
        client.destroy();

        // Encodes an answer and decodes it into an empty instance; the printed getters show which
        // constructor values came through.
        AnswerCallMessage answer = new AnswerCallMessage("call-1", true, 42);
        AnswerCallMessage decoded = new AnswerCallMessage();
        decoded.decode(answer.encode());
        System.out.println("call content: " + decoded.getSummary(null) + " " + decoded.getCallId()
                + " audioOnly=" + decoded.isAudioOnly() + " invite=" + decoded.getInviteMsgUid());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MomentsAdapter moments = new MomentsAdapter();
        List<ChatMessage> feed = new ArrayList<>();
        // Two rows, a feed and a comment, each wrapped in a ChatMessage because the adapter takes
        // a list of messages.
        for (MessageContent2 content : Arrays.asList(new FeedContent(1, "first feed"), new CommentContent(1, 2, "a comment"))) {
            ChatMessage message = new ChatMessage();
            message.content = content;
            feed.add(message);
        }
        moments.setMoments(feed);
        moments.setOnMomentClickListener(new MomentsAdapter.OnMomentClickListener() {
            public void onMomentClick(long feedId) {
                System.out.println("clicked feed " + feedId);
            }

            public void onCommentClick(long feedId, long commentId) {
                System.out.println("clicked comment " + commentId + " of feed " + feedId);
            }
        });
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(moments);
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out its rows before they are read.
        idle(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without summaryTextView is printed by casting the row itself to TextView, so
            // such a row must be a TextView. Each row is also clicked, so the listener above can
            // print.
            TextView summary = list.getChildAt(i).findViewById(R.id.summaryTextView);
            System.out.println("row " + i + ": " + (summary != null ? summary.getText() : ((TextView) list.getChildAt(i)).getText()));
            list.getChildAt(i).performClick();
        }

        NineGridView grid = new NineGridView(activity);
        activity.setContentView(grid);
        ImageGridAdapter images = new ImageGridAdapter(activity, new RequestOptions(), new DrawableTransitionOptions());
        List<String> paths = new ArrayList<>();
        // Three copies of a bundled drawable become real PNG files in the cache, so the adapter
        // gets local paths; REPLACE_EXISTING lets reruns overwrite them.
        for (int i = 0; i < 3; i++) {
            File file = new File(activity.getCacheDir(), "photo" + i + ".png");
            try (InputStream in = activity.getResources().openRawResource(R.drawable.multiple_chat_placeholder)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            paths.add(file.getAbsolutePath());
        }
        images.setImageUrls(paths, false);
        grid.setAdapter(images);
        // A full second of idling gives image loading time to finish before each cell's drawable
        // is printed; every grid child is cast to ImageView.
        idle(1000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("cell " + i + ": " + images.getItem(i) + ", drawable "
                    + ((ImageView) grid.getChildAt(i)).getDrawable());
        }

        // bob becomes a contact so the picker has a row to choose.
        im.addContact(new UserInfo("bob", "Bob"));
        Intent scopeIntent = new Intent().putExtra(FeedVisibleScopeActivity.EXTRA_MODE, FeedVisibleScopeActivity.MODE_ALL);
        FeedVisibleScopeActivity scope = Robolectric.buildActivity(FeedVisibleScopeActivity.class, scopeIntent).setup().get();
        // Clicking mode2Row starts the contact picker for a result; its intent is captured and
        // used to build the picker itself.
        scope.findViewById(R.id.mode2Row).performClick();
        Intent pickIntent = shadowOf(scope).getNextStartedActivityForResult().intent;
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, pickIntent).setup().get();
        ListView contacts = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Picks the first contact and confirms through menu item 1. The picker's result code and
        // intent are then handed back to the scope screen by hand with receiveResult.
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        picker.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(scope).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Pressing back makes the scope screen set its result, from which the mode and the first
        // chosen user are printed.
        scope.onBackPressed();
        List<UserInfo> visibleTo = shadowOf(scope).getResultIntent().getParcelableArrayListExtra("users");
        System.out.println("visible scope: mode " + shadowOf(scope).getResultIntent().getIntExtra("mode", -1)
                + ", users " + visibleTo.get(0).uid);

        // The detail screen is opened for feed 1. Typing a comment and clicking send should add it
        // to MomentClient's comments for that feed, which are listed after a short idle.
        FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class,
                new Intent().putExtra("feedId", 1L)).setup().get();
        ((EditText) detail.findViewById(R.id.commentEditText)).setText("great!");
        detail.findViewById(R.id.sendButton).performClick();
        idle(100);
        for (MomentClient.Comment comment : MomentClient.getInstance().getComments(1)) {
            System.out.println("comment " + comment.id + " on feed " + comment.feedId + " by " + comment.sender + ": " + comment.text);
        }
    }
}

// Stand-in for the moments server: each feed's comments kept in memory, answers on the main thread.
package cn.wildfirechat.moment;

import android.os.Handler;
import android.os.Looper;

import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MomentClient {
    public static class Comment {
        public long id;
        public long feedId;
        public long replyTo;
        public String sender;
        public String text;
    }

    public interface PostCallback {
        void onSuccess(Comment comment);
    }

    private static final MomentClient INSTANCE = new MomentClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, List<Comment>> comments = new HashMap<>();
    private long nextId = 1;

    public static MomentClient getInstance() {
        return INSTANCE;
    }

    public synchronized void postComment(long feedId, long replyTo, String text, PostCallback callback) {
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.feedId = feedId;
        comment.replyTo = replyTo;
        comment.sender = ChatManager.getInstance().E5();
        comment.text = text;
        comments.computeIfAbsent(feedId, id -> new ArrayList<>()).add(comment);
        // In this stub the post never fails and the answer comes at once, while the real client
        // waits for the moments server's reply.
        mainHandler.post(() -> callback.onSuccess(comment));
    }

    public synchronized List<Comment> getComments(long feedId) {
        return new ArrayList<>(comments.getOrDefault(feedId, new ArrayList<>()));
    }
}

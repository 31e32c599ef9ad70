// Stand-in for the moments SDK's comment content: the feed, the comment's id and its text.
package cn.wildfirechat.moment.message;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessagePayload;

public class CommentContent extends MessageContent2 {
    private long feedId;
    private long commentId;
    private String text;

    public CommentContent() {
    }

    public CommentContent(long feedId, long commentId, String text) {
        this.feedId = feedId;
        this.commentId = commentId;
        this.text = text;
    }

    public long getFeedId() {
        return feedId;
    }

    public long getCommentId() {
        return commentId;
    }

    @Override
    public void decode(MessagePayload payload) {
        // In this stub only the text is read back, and the inherited encode never writes it, so
        // neither id is restored by decoding.
        text = payload.searchableContent;
    }

    @Override
    public String getSummary(ChatMessage message) {
        return text;
    }
}

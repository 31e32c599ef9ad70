// Stand-in for the moments SDK's feed content: a feed's id and its text.
package cn.wildfirechat.moment.message;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessagePayload;

public class FeedContent extends MessageContent2 {
    private long feedId;
    private String text;

    public FeedContent() {
    }

    public FeedContent(long feedId, String text) {
        this.feedId = feedId;
        this.text = text;
    }

    public long getFeedId() {
        return feedId;
    }

    @Override
    public void decode(MessagePayload payload) {
        // In this stub only the text is read back, so after decoding the feed id stays 0.
        text = payload.searchableContent;
    }

    @Override
    public String getSummary(ChatMessage message) {
        return text;
    }
}

// Stand-in for the IM client's message.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.c_2;
import cn.wildfirechat.model.Conversation;

public class ChatMessage {
    public long messageUid;
    public Conversation conversation;
    public String sender;
    public MessageContent2 content;
    public c_2 direction;
    public long serverTime;
}

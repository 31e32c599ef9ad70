/*
 * Declares a message body with no fields of its own: decode ignores the payload and getSummary
 * returns null, so only base class content is carried.
 */
package cn.wildfirechat.ptt.message;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessagePayload;

public class PttNoopMessage extends MessageContent2 { // 内部没有自定义数据，只需包含基类的内容
    public PttNoopMessage() { }
    @Override
    public void decode(MessagePayload payload) {
    }
    @Override
    public String getSummary(ChatMessage message) {
        return null;
    }
}

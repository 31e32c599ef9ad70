// Stand-in for the IM client's listener type e4.
package cn.wildfirechat.remote;

import cn.wildfirechat.message.ChatMessage;

import java.util.List;

public interface e4 {
    void onReceiveMessage(List<ChatMessage> messages, boolean hasMore);
}

/*
 * Receives the events of one recording attempt. Implementers must supply only the three abstract
 * methods. The defaults ignore errors and amplitude, give priority 0, and build outgoing audio
 * content as an x_2 from the base64 payload.
 */
package cn.wildfirechat.ptt;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.x_2;
import cn.wildfirechat.model.Conversation;

public interface PttCallback {

    default void onError(int errorCode) {

    }

    /**
     * Mean absolute level of each 20 ms of recorded audio, from 0 to 32768.
     */
    default void onAmplitude(int amplitude) {

    }
    
    default MessageContent createMessage(String audioBase64) {
        return new x_2(audioBase64);
    }

    default int getPriority(Conversation conversation) {
        return 0;
    }

    void onStartFailed(Conversation conversation, int error);

    void onTalkingStart(Conversation conversation);

    void onTalkingEnd(Conversation conversation, int result);
}

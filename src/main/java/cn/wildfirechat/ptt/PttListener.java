/*
 * Receives remote-speaker events. PttClientImpl calls onSpeakStart and onSpeakEnd, while
 * onSpeakProgress has an empty default so implementers may skip it.
 */
package cn.wildfirechat.ptt;

import cn.wildfirechat.model.Conversation;

public interface PttListener {
    void onSpeakStart(Conversation conversation, String sender);
    void onSpeakEnd(Conversation conversation, String sender);
    void onSpeakUpdate(Conversation conversation, String sender, String audioBase64);
    default void onSpeakProgress(Conversation conversation, String sender, int current) {}
}

/*
 * Binds one PttAudioPlayer to a conversation, a sender target and a rank, and records when audio
 * last arrived. feedAudio passes chunks to the player and stamps lastActiveTime. stop ends
 * playback, sets that time to 0 and drops the player, so feedAudio and setPaused must only be
 * called before stop.
 */
package cn.wildfirechat.ptt.play;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.ptt.PttClient;
import cn.wildfirechat.ptt.PttListener;

public class PttPlaySession {
    private Conversation conversation;
    private String target;
    private int rank;
    private PttAudioPlayer player;
    private long lastActiveTime;

    /**
     * Same as the full constructor, with rank 0.
     */
    public PttPlaySession(Conversation conversation, String target, PttListener listener) {
        this(conversation, target, 0, listener);
    }

    public void stop() {
        if (player != null) {
            player.stopPlayback();
            // After stop, getLastActiveTime reports 0.
            lastActiveTime = 0;
            player = null;
        }
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setPaused(boolean paused) {
        player.setPaused(paused);
    }

    public void feedAudio(byte[] audio) {
        player.enqueue(audio);
        // Stamped after each chunk, so getLastActiveTime gives the wall time of the most recent
        // audio.
        lastActiveTime = System.currentTimeMillis();
    }

    public int getRank() {
        return rank;
    }

    public String getTarget() {
        return target;
    }

    public PttPlaySession(Conversation conversation, String target, int rank, PttListener listener) {
        this.conversation = conversation;
        this.target = target;
        this.rank = rank;
        this.player = new PttAudioPlayer(conversation, target, listener);
        // The player's initial paused state is the value isConversationPttEnabled returns for this
        // conversation.
        boolean paused = PttClient.getInstance().isConversationPttEnabled(conversation);
        this.player.setPaused(paused);

        this.lastActiveTime = System.currentTimeMillis();
    }
}

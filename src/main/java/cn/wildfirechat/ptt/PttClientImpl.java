/*
 * Manages playback of remote speakers and the single local recording for PttClient. In
 * multi-stream mode, each conversation maps sender ids to their own PttPlaySession, created on a
 * start notice or on first audio. A session is removed on an ack or after 2000 ms without
 * activity. In single-stream mode, one currentPlayer is kept and a strictly higher rank replaces
 * it. startRecord creates at most one PttRecordingSession and wraps the caller's callback so its
 * events arrive on the main handler. init must run before any other method.
 */
package cn.wildfirechat.ptt;

import android.content.Context;
import android.util.Log;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.ptt.message.PttAudioMessage;
import cn.wildfirechat.ptt.message.PttProgressMessage;
import cn.wildfirechat.ptt.play.PttPlaySession;
import cn.wildfirechat.ptt.record.PttRecordingSession;
import cn.wildfirechat.remote.ChatManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PTT对讲客户端内部实现类
 * 负责管理音频录制和播放的具体实现
 */
class PttClientImpl {
    /** 日志标签 */
    private static final String LOG_TAG = "PTTClientImpl";
    
    /** 应用上下文 */
    private Context appContext;
    
    /** 会话与播放器的映射关系 */
    private Map<Conversation, Map<String, PttPlaySession>> playersByConversation;
    
    /**
     * Used only while PttClient.singleStreamMode is set; holds the one remote speaker being
     * played.
     */
    private PttPlaySession currentPlayer;
    
    /** 录制会话 */
    PttRecordingSession recorder;
    
    /** PTT监听器 */
    private PttListener listener;

    /**
     * 停止所有播放器
     */
    private void stopAllPlayers() {
        // Stops every session but leaves the map entries in place, so getTalkers still lists those
        // senders until checkTimeouts or onRemoteEnd removes them.
        for (Map.Entry<Conversation, Map<String, PttPlaySession>> entry :
            playersByConversation.entrySet()
        ) {
            if (entry.getValue() != null) {
                for (Map.Entry<String, PttPlaySession> playerEntry : entry
                    .getValue()
                    .entrySet()
                ) {
                    if (playerEntry.getValue() != null) {
                        playerEntry.getValue().stop();
                    }
                }
            }
        }
        if (currentPlayer != null) {
            currentPlayer.stop();
        }
    }

    /**
     * Creates the conversation's inner map and the sender's session on demand, returning true only
     * when a new session was made.
     */
    private boolean ensurePlayer(
        Conversation conversation,
        String target
    ) {
        Map<String, PttPlaySession> players = playersByConversation.get(
            conversation
        );
        if (players == null) {
            players = new ConcurrentHashMap<>();
            playersByConversation.put(conversation, players);
        }
        PttPlaySession player = players.get(target);
        if (player == null) {
            player = new PttPlaySession(conversation, target, listener);
            players.put(target, player);
            return true;
        }
        return false;
    }

    void stopRecord() {
        Log.d(LOG_TAG, "stopRecord");
        if (recorder != null) {
            recorder.stopRecording();
        }
    }

    /**
     * 停止所有录制和播放
     */
    void stopAll() {
        stopAllPlayers();
        stopRecord();
    }

    /**
     * 播放音频消息
     * @param message 音频消息
     */
    void playAudio(ChatMessage message) {
        // The caller has already checked that message.content is a PttAudioMessage.
        PttAudioMessage audioMsg = (PttAudioMessage) message.content;
        Conversation conversation = message.conversation;
        String target = message.sender;
        // Multi-stream: each sender has its own session, so several can play at once.
        if (!PttClient.singleStreamMode) {
            ensurePlayer(conversation, target);
            Map<String, PttPlaySession> players =
                playersByConversation.get(conversation);
            PttPlaySession player = players.get(target);
            player.feedAudio(audioMsg.getAudioData());
        } else {
            // Single-stream: a strictly higher rank stops the current session and replaces it,
            // while an equal or lower rank keeps it. Audio is fed only when the current session
            // belongs to this sender and conversation. Example: A plays at rank 2; B at rank 2 is
            // dropped, while B at rank 3 replaces A.
            int rank = audioMsg.getDuration();
            if (currentPlayer != null) {
                if (rank > currentPlayer.getRank()) {
                    currentPlayer.stop();
                    currentPlayer = new PttPlaySession(conversation, target, rank, listener);
                }
            } else {
                currentPlayer = new PttPlaySession(conversation, target, rank, listener);
            }

            if (currentPlayer.getConversation().equals(message.conversation) && currentPlayer.getTarget().equals(message.sender)) {
                currentPlayer.feedAudio(audioMsg.getAudioData());
            }
        }
    }

    /**
     * 获取指定会话的说话人列表
     * @param conversation 会话对象
     * @return 说话人ID列表
     */
    List<String> getTalkers(Conversation conversation) {
        // Returns a new list of the sender ids with sessions in this conversation, empty when none
        // exist. Changing the list does not affect the map.
        List<String> result = new ArrayList<>();
        Map<String, PttPlaySession> map = playersByConversation.get(
            conversation
        );
        if (map != null) {
            for (Map.Entry<String, PttPlaySession> entry : map.entrySet()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * 检查所有会话的超时状态
     */
    void checkTimeouts() {
        final long currentTime = System.currentTimeMillis();
        if (!PttClient.singleStreamMode) {
            for (Map.Entry<
                    Conversation,
                    Map<String, PttPlaySession>
                > conversationEntry : playersByConversation.entrySet()) {
                Conversation conv = conversationEntry.getKey();
                if (conversationEntry.getValue() == null) {
                    continue;
                }
                Iterator<Map.Entry<String, PttPlaySession>> playerIterator =
                    conversationEntry.getValue().entrySet().iterator();
                while (playerIterator.hasNext()) {
                    Map.Entry<String, PttPlaySession> playerEntry =
                        playerIterator.next();
                    String username = playerEntry.getKey();
                    PttPlaySession player = playerEntry.getValue();
                    // A session whose last activity time is positive and at least 2000 ms old is
                    // ended. The listener hears onSpeakEnd, the session stops, and it is removed
                    // through the iterator. Example: last active at 10000 ms and checked at 12000
                    // ms, it is ended; checked at 11999 ms, it stays. A time of 0 or less is never
                    // expired here.
                    if (player.getLastActiveTime() > 0) {
                        if (
                            currentTime - player.getLastActiveTime() >= 2000
                        ) {
                            if (listener != null) {
                                listener.onSpeakEnd(conv, username);
                            }
                            player.stop();
                            playerIterator.remove();
                        }
                    }
                }
            }
        } else {
            // Applies the same 2000 ms rule to the single currentPlayer, which is then cleared so
            // the next speaker creates a new session.
            if (currentPlayer != null && currentPlayer.getLastActiveTime() > 0 && (currentTime - currentPlayer.getLastActiveTime() >= 2000)) {
                currentPlayer.stop();
                if (listener != null) {
                    listener.onSpeakEnd(currentPlayer.getConversation(), currentPlayer.getTarget());
                }
                currentPlayer = null;
            }
        }
    }

    /**
     * 初始化Client
     * @param context 应用上下文
     */
    void init(Context context) {
        appContext = context;
        // Both map levels are ConcurrentHashMap, so checkTimeouts can remove entries through its
        // iterator while they are being iterated.
        playersByConversation = new ConcurrentHashMap<>();
    }

    /**
     * 处理远程音频结束事件
     * @param message 音频结束消息
     */
    void onRemoteEnd(ChatMessage message) {
        // Only the sending member's session is stopped and removed; if none exists, no onSpeakEnd
        // is sent.
        if (!PttClient.singleStreamMode) {
            Map<String, PttPlaySession> playerMap =
                playersByConversation.get(message.conversation);
            if (playerMap != null) {
                PttPlaySession player = playerMap.get(message.sender);
                if (player != null) {
                    player.stop();
                    playerMap.remove(message.sender); 
                    if (listener != null) {
                        listener.onSpeakEnd(message.conversation, message.sender);
                    }
                }
            }
        } else {
            // In single-stream mode, an ack from anyone other than the current speaker is ignored.
            if (currentPlayer != null && currentPlayer.getConversation().equals(message.conversation) && currentPlayer.getTarget().equals(message.sender)) {
                currentPlayer.stop();
                currentPlayer = null;
                if (listener != null) {
                    listener.onSpeakEnd(message.conversation, message.sender);
                }
            }
        }
    }

    /**
     * 开始录制音频
     * @param conversation 会话对象
     * @param duration 录制时长
     * @param stream 是否流式传输
     * @param rank 录制优先级
     * @param callback 回调接口
     */
    void startRecord(
        Conversation conversation,
        long duration,
        boolean stream,
        int rank,
        PttCallback callback
    ) {
        // A null conversation returns without any callback.
        if (conversation == null) {
            return;
        }

        // A second recording is refused with ERROR_CHANNEL_BUSY while recorder is set; only
        // notifyTalkingEnd clears it.
        if (this.recorder != null) {
            if (callback != null) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_CHANNEL_BUSY);
            }
            return;
        }
        Log.d(LOG_TAG, "startRecord");
        // The wrapper posts error, amplitude, start and end events to the main handler.
        // createMessage runs directly in whatever thread calls it, and onStartFailed is dropped.
        this.recorder = new PttRecordingSession(
            appContext,
            conversation,
            duration,
            stream,
            rank,
            new PttCallback() {
                private static void notifyError(
                    PttCallback callback,
                    int errorCode
                ) {
                    callback.onError(errorCode);
                }

                private static void notifyTalkingStart(
                    PttCallback callback,
                    Conversation conversation
                ) {
                    Log.d(LOG_TAG, "onTalkingStart");
                    callback.onTalkingStart(conversation);
                }

                private void notifyTalkingEnd(
                    PttCallback callback,
                    Conversation conversation,
                    int duration
                ) {
                    Log.d(LOG_TAG, "onTalkingEnd");
                    // An end event that arrives while recorder is null is ignored. Otherwise the
                    // session is stopped and recorder is cleared, so startRecord and
                    // PttClient.startTalking accept a new attempt, and only then is the caller
                    // told.
                    if (recorder != null) {
                        recorder.stopRecording();
                        recorder = null;
                        callback.onTalkingEnd(conversation, duration);
                    }
                }

                @Override
                public void onError(int errorCode) {
                    ChatManager.getInstance().getMainHandler().post(() -> {
                        notifyError(callback, errorCode);
                    });
                }

                @Override
                public void onAmplitude(int amplitude) {
                    ChatManager.getInstance().getMainHandler().post(() -> {
                        callback.onAmplitude(amplitude);
                    });
                }

                @Override
                public void onStartFailed(
                    Conversation conversation,
                    int error
                ) {}

                @Override
                public MessageContent createMessage(String audioBase64) {
                    return callback.createMessage(audioBase64);
                }

                @Override
                public void onTalkingStart(Conversation conversation) {
                    ChatManager.getInstance().getMainHandler().post(() -> {
                        notifyTalkingStart(callback, conversation);
                    });
                }

                @Override
                public void onTalkingEnd(
                    Conversation conversation,
                    int duration
                ) {
                    ChatManager.getInstance().getMainHandler().post(() -> {
                        notifyTalkingEnd(callback, conversation, duration);
                    });
                }
            }
        );
        // recorder is assigned before startRecording runs, so events the session raises already
        // see it set.
        this.recorder.startRecording();
    }

    /**
     * 设置会话播放状态
     * @param conversation 会话对象
     */
    void setConversationEnabled(
        Conversation conversation,
        boolean paused
    ) {
        // The flag goes to setPaused on every session in the conversation; the single-stream
        // currentPlayer is not touched.
        Map<String, PttPlaySession> playerMap =
            playersByConversation.get(conversation);
        if (playerMap != null) {
            for (Map.Entry<String, PttPlaySession> entry : playerMap.entrySet()) {
                if (entry.getValue() != null) {
                    entry.getValue().setPaused(paused);
                }
            }
        }
    }

    /**
     * 设置PTT监听器
     * @param listener 监听器实例
     */
    void setListener(PttListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前正在录制的会话
     * @return 正在录制的会话对象
     */
    Conversation getTalkingConversation() {
        if (recorder != null) {
            return recorder.getConversation();
        }
        return null;
    }

    /**
     * 处理远程开始事件
     * @param message 远程开始消息
     */
    void onRemoteStart(ChatMessage message) {
        Conversation conversation = message.conversation;
        String target = message.sender;
        // Creating the session on the start notice makes the sender count as a talker in
        // getTalkers before any audio arrives.
        if (!PttClient.singleStreamMode) {
            ensurePlayer(conversation, target);
        } else {
            // The rank is the progress value, which the sender filled from its getPriority.
            // Replacement follows the same strictly-higher rule as playAudio.
            int rank = ((PttProgressMessage)message.content).getProgress();
            if (currentPlayer != null) {
                if (rank > currentPlayer.getRank()) {
                    currentPlayer.stop();
                    currentPlayer = new PttPlaySession(conversation, target, rank, listener);
                }
            } else {
                currentPlayer = new PttPlaySession(conversation, target, rank, listener);
            }
        }
        // onSpeakStart is sent for every start notice, even in single-stream mode when the sender
        // did not win the rank comparison.
        if (listener != null) {
            listener.onSpeakStart(message.conversation, message.sender);
        }
    }

    long getRecordDuration() {
        if (recorder != null) {
            // Milliseconds since the recorder's start time; 0 when nothing is recording.
            return System.currentTimeMillis() - recorder.getStartTime();
        }
        return 0L;
    }
}

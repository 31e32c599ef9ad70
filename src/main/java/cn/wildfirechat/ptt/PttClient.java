/*
 * Exposes push-to-talk as a singleton. startTalking checks group mute state, limits taken from the
 * group's extra JSON (keys n, t and s) and the current talker count, then hands recording to
 * PttClientImpl; releaseTalking stops it. init must run first: it creates the implementation,
 * starts a one-second tick that expires idle players, and registers a listener that routes recent
 * incoming audio, progress and ack messages to the implementation. The talkingConversation field
 * links the asynchronous start, release and end paths. destroy stops everything and passes the
 * init listeners back to ChatManager.
 */
package cn.wildfirechat.ptt;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.message.core.c_2;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.ptt.message.PttAckMessage;
import cn.wildfirechat.ptt.message.PttAudioMessage;
import cn.wildfirechat.ptt.message.PttProgressMessage;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.Y3;
import cn.wildfirechat.remote.Z3;
import cn.wildfirechat.remote.e4;
import cn.wildfirechat.remote.h4;
import cn.wildfirechat.remote.x3;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PTT对讲客户端
 * 提供对讲功能的核心API接口
 */
public class PttClient {
    /** 默认服务器地址 */
    private static final String DEFAULT_HOST = "im-provider.example";
    
    /** 日志标签 */
    private static final String TAG = "cn.wildfirechat.ptt.PTTClient";
    
    /**
     * Default maximum of simultaneous speakers for single chats and groups. A group's "n" extra
     * value overrides the group default, and singleStreamMode forces 1. In startTalking, 0 means
     * no limit.
     */
    public static int defaultSingleLimit = 1;
    public static int defaultGroupLimit = 3;
    
    /**
     * These are the stream flags passed to recording for single chats and for groups.
     * singleEnabledByDefault is also what isSpeakEnabled returns outside groups. A group's "s"
     * extra value overrides the group flag.
     */
    public static boolean singleEnabledByDefault = true;
    public static boolean groupEnabledByDefault = true;
    
    /**
     * Maximum talk length in seconds, which startTalking multiplies by 1000; for example, 60
     * becomes a duration of 60000. For groups, the "t" extra value replaces groupMaxDuration.
     */
    public static int singleMaxDuration = 60;
    public static int groupMaxDuration = 60;
    
    /** 是否启用单流模式（无论会话多大，始终只有一路音频流） */
    public static boolean singleStreamMode = false;
    
    /** 为false时，需要设置会话开关才能接收/发起 */
    public static boolean requireConversationSwitch = true;
    
    public static boolean debugEnabled = false;

    /** PTT播放使用的音频流（扬声器） */
    public static int audioStreamType = AudioManager.STREAM_MUSIC;
    
    private int talkerLimit = 3;
    
    public static int defaultQueueLimit = 3;

    /** 客户端实现实例 */
    private PttClientImpl clientImpl;
    
    /** 服务器时间偏移量 */
    private long serverTimeOffset;
    
    /** 定时任务使用的Handler */
    private Handler handler;
    
    /** 会话开关状态映射 */
    private Map<Conversation, Boolean> conversationSwitches;
    
    // 监听器实例
    private e4 messageListener;
    /**
     * These three listeners have empty bodies. They are kept in fields so destroy can pass the
     * same instances to q9, s9 and removeConnectionChangeListener.
     */
    private Y3 groupInfoListener;
    private Z3 groupMemberListener;
    private h4 connectionListener;
    
    /** 定时任务 */
    private Runnable tickTask;
    
    /** 当前正在说话的会话 */
    private Conversation talkingConversation;

    /**
     * 检查是否为默认服务器地址
     * @param host 服务器地址
     * @return 是否为默认服务器地址
     */
    public static boolean isDefaultHost(String host) {
        // Null gives false; otherwise a host matches when DEFAULT_HOST occurs anywhere in it.
        return host != null && (host.contains(DEFAULT_HOST) || host.equals(DEFAULT_HOST));
    }

    /**
     * 检查是否在主线程执行
     * @throws IllegalStateException 如果不在主线程执行
     */
    public static void checkMainThread() {
        // releaseTalking, startTalking and setPttListener call this first, so they throw
        // IllegalStateException when invoked off the main Looper's thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * 定时任务执行方法
     */
    private void tick() {
        // Runs on the handler taken in init. Each run expires idle players and reposts itself one
        // second later, so it repeats until destroy removes tickTask from the handler.
        clientImpl.checkTimeouts();
        handler.postDelayed(tickTask, 1000);
    }

    /**
     * 获取PttClient单例实例
     * @return PttClient实例
     */
    public static PttClient getInstance() {
        // The instance is created when InstanceHolder is first loaded, which the JVM does once, so
        // every caller shares one PttClient. init must still be called before use.
        return InstanceHolder.instance;
    }

    /**
     * 获取群组扩展信息
     * @param groupId 群组ID
     * @return 群组扩展信息JSON对象
     */
    private JSONObject getGroupExtra(String groupId) {
        // Whenever this returns, the result is a JSONObject. It is empty when o4 yields null or a
        // NullGroupInfo, or when the extra text fails to parse, so callers can use opt and put
        // without null checks.
        GroupInfo groupInfo = ChatManager.getInstance().o4(groupId, false);
        JSONObject result = new JSONObject();
        if (groupInfo != null && !(groupInfo instanceof NullGroupInfo)) {
            try {
                result = new JSONObject(groupInfo.extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 开始录制音频
     * @param conversation 会话对象
     * @param duration 录制时长
     * @param stream 是否流式传输
     * @param rank 排名
     * @param callback 回调接口
     */
    private void startRecording(
        Conversation conversation,
        long duration,
        boolean stream,
        int rank,
        PttCallback callback
    ) {
        if (clientImpl == null) {
            return;
        }

        // talkingConversation is cleared by releaseTalking and at the end of a recording. If it no
        // longer matches, for instance because the user released before the I9 reply in
        // startTalking arrived, recording is not started.
        if (!conversation.equals(talkingConversation)) {
            Log.d(TAG, "already release talking");
            return;
        }

        // The wrapper forwards error, amplitude, start-failed and message creation to the caller's
        // callback, and adds the start notice and the cleanup at the end. PttClientImpl posts
        // these events to the main handler.
        clientImpl.startRecord(
            conversation,
            duration,
            stream,
            rank,
            new PttCallback() {
                @Override
                public void onError(int error) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                }

                @Override
                public void onAmplitude(int amplitude) {
                    if (callback != null) {
                        callback.onAmplitude(amplitude);
                    }
                }

                @Override
                public void onStartFailed(Conversation conversation, int error) {
                    if (callback != null) {
                        callback.onStartFailed(conversation, error);
                    }
                }

                @Override
                public MessageContent createMessage(String audioBase64) {
                    if (callback != null) {
                        return callback.createMessage(audioBase64);
                    }
                    return null;
                }

                @Override
                public void onTalkingStart(Conversation conversation) {
                    // Before the caller hears of the start, a PttProgressMessage carrying the
                    // callback's getPriority value is sent to the conversation. In single-stream
                    // mode, receivers compare this value as the rank in
                    // PttClientImpl.onRemoteStart.
                    PttProgressMessage content = new PttProgressMessage();
                    content.setProgress(callback.getPriority(conversation));
                    ChatManager.getInstance()
                        .sendMessage(
                            conversation,
                            content,
                            null,
                            1000,
                            null
                        );
                    if (callback != null) {
                        callback.onTalkingStart(conversation);
                    }
                }

                @Override
                public void onTalkingEnd(Conversation conversation, int duration) {
                    // Builds the same "WFPTT_" + target channel id that startTalking passes to I9.
                    // It clears talkingConversation before the caller's onTalkingEnd runs.
                    String channelId = "WFPTT_" + conversation.target;
                    talkingConversation = null;
                    ChatManager.getInstance().e9(channelId, null);
                    if (callback != null) {
                        callback.onTalkingEnd(conversation, duration);
                    }
                }
            }
        );
    }

    /**
     * 在主线程执行任务
     * @param r 要执行的任务
     */
    private void postToMain(Runnable r) {
        handler.post(r);
    }

    /**
     * 在主线程延时执行任务
     * @param r 要执行的任务
     * @param delay 延时时间（毫秒）
     */
    private void postToMainDelayed(Runnable r, long delay) {
        handler.postDelayed(r, delay);
    }

    /**
     * 修改群组扩展信息
     * @param groupId 群组ID
     * @param line 线路
     * @param json 扩展信息
     * @param callback 回调接口
     */
    private void modifyGroupExtra(
        String groupId,
        int line,
        JSONObject json,
        x3 callback
    ) {
        // A null json is replaced by an empty object, so the extra is written as "{}". The
        // conversation line is passed as a one-element list.
        JSONObject safeJson = (json == null) ? new JSONObject() : json;
        ChatManager.getInstance()
            .v8(
                groupId,
                ModifyGroupInfoType.Modify_Group_Extra,
                safeJson.toString(),
                Collections.singletonList(line),
                null,
                callback
            );
    }

    /**
     * 检查会话的PTT功能是否启用
     * @param conversation 会话对象
     * @return 是否启用
     */
    public boolean isConversationPttEnabled(Conversation conversation) {
        // Key format is target, type and line joined by dashes, identical to
        // setConversationPttEnabled. Only the stored value "1" counts as enabled, so a missing or
        // null value gives false.
        String key =
            conversation.target +
            "-" +
            conversation.type +
            "-" +
            conversation.line;
        String value = ChatManager.getInstance().P5(25, key);
        return "1".equals(value);
    }

    /**
     * 检查说话功能是否启用
     * @param conversation 会话对象
     * @return 是否启用说话功能
     */
    public boolean isSpeakEnabled(Conversation conversation) {
        // For groups, the "s" flag in the extra JSON decides, and it is false when absent. Every
        // other conversation type gets singleEnabledByDefault.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            return json.optBoolean("s");
        } else {
            return singleEnabledByDefault;
        }
    }

    /**
     * 检查PTT功能是否支持
     * @return 是否支持
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * 释放说话功能
     * @param conversation 会话对象
     */
    public void releaseTalking(Conversation conversation) {
        checkMainThread();

        Log.d(TAG, "releaseTalking");
        // Cleared first, so a start still waiting on the I9 reply is dropped by startRecording.
        // stopRecord does nothing when no recorder exists.
        talkingConversation = null;
        if (clientImpl == null) {
            return;
        }
        clientImpl.stopRecord();
    }

    /**
     * 开始说话功能
     * @param conversation 会话对象
     * @param callback 回调接口
     */
    public void startTalking(Conversation conversation, PttCallback callback) {
        checkMainThread();

        // A null callback or an uninitialised client returns without any notification.
        if (callback == null) {
            return;
        }

        if (clientImpl == null) {
            return;
        }

        // In switch mode, a conversation never passed to setConversationSwitch, or switched off
        // there, is refused with ERROR_NOT_ALLOWED.
        if (!requireConversationSwitch) {
            Boolean enabled = conversationSwitches.get(conversation);
            if (enabled == null || !enabled) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_NOT_ALLOWED);
                return;
            }
        }
        // Only one recording may exist at a time, across all conversations.
        if (clientImpl.recorder != null) {
            callback.onStartFailed(conversation, PttErrorCodes.ERROR_CHANNEL_BUSY);
            return;
        }
        // Set before the remaining checks; startRecording later compares against it to detect a
        // release in between.
        talkingConversation = conversation;

        int maxSpeakers;
        // Starting limits before group overrides: Single uses defaultSingleLimit, every other type
        // uses defaultGroupLimit, and single-stream mode always uses 1.
        if (!singleStreamMode) {
            if (conversation.type == Conversation.ConversationType.Single) {
                maxSpeakers = defaultSingleLimit;
            } else {
                maxSpeakers = defaultGroupLimit;
            }
        } else {
            maxSpeakers = 1;
        }
         
        long duration = PttClient.singleMaxDuration * 1000L;
        boolean stream;
        if (conversation.type == Conversation.ConversationType.Single) {
            stream = singleEnabledByDefault;
        } else {
            stream = groupEnabledByDefault;
        }
        // Groups are refused in this order: group unknown; group muted while the user is neither
        // Owner nor Manager; the user's own member type is Muted.
        if (conversation.type == Conversation.ConversationType.Group) {
            duration = PttClient.groupMaxDuration * 1000L;
            GroupInfo groupInfo = ChatManager.getInstance()
                .o4(conversation.target, false);
            if (groupInfo == null || groupInfo instanceof NullGroupInfo) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_GROUP_NOT_FOUND);
                return;
            }
            String userId = ChatManager.getInstance().E5();
            GroupMember selfMember = ChatManager.getInstance()
                .r4(conversation.target, userId);

            if (
                groupInfo.mute == 1 &&
                selfMember.type != GroupMember.GroupMemberType.Owner &&
                selfMember.type != GroupMember.GroupMemberType.Manager
            ) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_GROUP_MUTED);
                return;
            }
            if (selfMember.type == GroupMember.GroupMemberType.Muted) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_MEMBER_MUTED);
                return;
            }
            String extra = groupInfo.extra;
            try {
                // Extra keys override the defaults: n for speakers (ignored in single-stream
                // mode), s for stream and t for seconds. Example: extra {"n":2,"t":30} gives
                // maxSpeakers 2 and duration 30000, while stream keeps groupEnabledByDefault.
                // Unparsable extra leaves all three as they were.
                JSONObject json = new JSONObject(extra);
                if (!singleStreamMode) {
                    maxSpeakers = json.optInt("n", maxSpeakers);
                } else {
                    maxSpeakers = 1;
                }
                stream = json.optBoolean("s", stream);
                duration = json.optInt("t", PttClient.groupMaxDuration) * 1000L;
            } catch (JSONException e) {}
        }

        // Counts senders that have a play session in this conversation. While singleStreamMode is
        // set, PttClientImpl adds no entries to that map, so this is 0.
        int currentTalkers = getTalkers(conversation).size();

        // With one speaker allowed, the channel "WFPTT_" + target is requested through I9 with 5L.
        // Recording starts in onSuccess, using the callback's priority as rank. A failure reported
        // through a() becomes ERROR_REQUEST_FAILED.
        if (maxSpeakers == 1) {
            if (currentTalkers >= 1) {
                callback.onStartFailed(conversation, PttErrorCodes.ERROR_BUSY);
            } else {
                int priority = callback.getPriority(conversation);
                final long finalDuration = duration;
                final boolean finalStream = stream;
                ChatManager.getInstance().I9("WFPTT_" + conversation.target, 5L, new x3() {
                    @Override
                    public void onSuccess() {
                        startRecording(conversation, finalDuration, finalStream, priority, callback);
                    }
                
                    @Override
                    public void a(int errorCode) {
                        callback.onStartFailed(conversation, PttErrorCodes.ERROR_REQUEST_FAILED);
                    }
                });

            }
        } else if (maxSpeakers == 0 || maxSpeakers > currentTalkers) {
            // 0 means unlimited; otherwise a slot is free when maxSpeakers exceeds the talker
            // count. Example: n=3 with 2 talkers starts with rank 0, while 3 talkers fail with
            // ERROR_BUSY.
            startRecording(conversation, duration, stream, 0, callback);
        } else {
            callback.onStartFailed(conversation, PttErrorCodes.ERROR_BUSY);
        }
    }

    public void sendTalkingState(
        Conversation conversation,
        String state,
        x3 callback
    ) {}

    /**
     * 设置会话最大语音时长
     * @param conversation 会话对象
     * @param maxDuration 最大时长
     * @param callback 回调接口
     */
    public void setMaxDuration(
        Conversation conversation,
        int maxDuration,
        x3 callback
    ) {
        // Reads the current group extra, sets "t" in seconds and writes the whole object back, so
        // other keys are kept. Non-group conversations get callback.a(-1) and a log line.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            try {
                json.put("t", maxDuration);
                modifyGroupExtra(
                    conversation.target,
                    conversation.line,
                    json,
                    callback
                );
            } catch (JSONException e) {
                e.printStackTrace();
                callback.a(-1);
            }
        } else {
            callback.a(-1);
            Log.e(TAG, "错误，此方法只有在群组会话，才能使用");
        }
    }

    /**
     * 设置会话最大说话人数
     * @param conversation 会话对象
     * @param maxSpeakers 最大人数
     * @param callback 回调接口
     */
    public void setMaxTalkers(
        Conversation conversation,
        int maxSpeakers,
        x3 callback
    ) {
        // Same read-modify-write as setMaxDuration, here on the "n" key; 0 later means no limit in
        // startTalking.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            try {
                json.put("n", maxSpeakers);
                modifyGroupExtra(
                    conversation.target,
                    conversation.line,
                    json,
                    callback
                );
            } catch (JSONException e) {
                e.printStackTrace();
                callback.a(-1);
            }
        } else {
            callback.a(-1);
            Log.e(TAG, "错误，此方法只有在群组会话，才能使用");
        }
    }

    /**
     * 设置会话PTT功能开关
     * @param conversation 会话对象
     * @param enabled 是否启用
     * @param callback 回调接口
     */
    public void setConversationPttEnabled(
        Conversation conversation,
        boolean enabled,
        x3 callback
    ) {
        String key =
            conversation.target +
            "-" +
            conversation.type +
            "-" +
            conversation.line;
        // Stores "1" or "0" under the key isConversationPttEnabled reads. It then passes the flag
        // to every play session already open for this conversation through setConversationEnabled.
        ChatManager.getInstance().Wa(25, key, enabled ? "1" : "0", callback);

        if (clientImpl != null) {
            clientImpl.setConversationEnabled(conversation, enabled);
        }
    }

    /**
     * 设置会话媒体开关
     * @param conversation 会话对象
     * @param enabled 是否启用
     */
    public void setConversationSwitch(Conversation conversation, boolean enabled) {
        // Null is ignored. The map is created in init, so init must run first. Entries matter only
        // while requireConversationSwitch is false, when startTalking and incoming messages
        // consult them.
        if (conversation == null) {
            return;
        }
        conversationSwitches.put(conversation, enabled);
    }

    /**
     * 设置PTT监听器
     * @param listener PTT事件监听器
     */
    public void setPttListener(PttListener listener) {
        checkMainThread();
        // Requires init, since clientImpl is dereferenced. The listener receives speak start and
        // end events for remote senders.
        clientImpl.setListener(listener);
    }

    /**
     * 修改说话功能开关
     * @param conversation 会话对象
     * @param enabled 是否启用
     * @param callback 回调接口
     */
    public void setSingleSpeakEnabled(
        Conversation conversation,
        boolean enabled,
        x3 callback
    ) {
        // Same read-modify-write as setMaxDuration, here on the "s" key that isSpeakEnabled and
        // startTalking read.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            try {
                json.put("s", enabled);
                modifyGroupExtra(
                    conversation.target,
                    conversation.line,
                    json,
                    callback
                );
            } catch (JSONException e) {
                e.printStackTrace();
                callback.a(-1);
            }
        } else {
            callback.a(-1);
            Log.e(TAG, "错误，此方法只有在群组会话，才能使用");
        }
    }

    /**
     * 停止并释放所有会话
     */
    public void destroy() {
        if (clientImpl == null) {
            return;
        }
        // Stops and then drops the implementation, so the message listener returns early if a
        // batch still arrives. Only after that is the tick removed and the init listeners passed
        // to x9, q9, s9 and removeConnectionChangeListener. Afterwards init can run again, since
        // it checks only clientImpl.
        clientImpl.stopAll();
        clientImpl = null;
        handler.removeCallbacks(tickTask);
        handler = null;
        ChatManager.getInstance().x9(messageListener);
        ChatManager.getInstance().q9(groupInfoListener);
        ChatManager.getInstance().s9(groupMemberListener);
        ChatManager.getInstance().removeConnectionChangeListener(connectionListener);
    }

    public void onResume() {}

    /**
     * 获取会话最大说话人数
     * @param conversation 会话对象
     * @return 最大说话人数
     */
    public int getMaxTalkers(Conversation conversation) {
        // For groups, the value comes from "n" in the extra JSON, falling back to
        // defaultGroupLimit. singleStreamMode is not applied here, unlike in startTalking.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            return json.optInt("n", PttClient.defaultGroupLimit);
        } else {
            return PttClient.defaultSingleLimit;
        }
    }

    /**
     * 获取会话最大语音时长
     * @param conversation 会话对象
     * @return 最大语音时长
     */
    public int getMaxDuration(Conversation conversation) {
        // Returns seconds, not milliseconds. Groups read "t" from the extra, falling back to
        // groupMaxDuration.
        if (conversation.type == Conversation.ConversationType.Group) {
            JSONObject json = getGroupExtra(conversation.target);
            return json.optInt("t", PttClient.groupMaxDuration);
        } else {
            return PttClient.singleMaxDuration;
        }
    }

    public int getAudioStreamType() {
        return audioStreamType;
    }

    public int getTalkerLimit() {
        return this.talkerLimit;
    }

    /**
     * 获取当前正在录制的会话
     * @return 正在录制的会话对象
     */
    public Conversation getTalkingConversation() {
        // Reports the recorder's conversation, so unlike the talkingConversation field it stays
        // null until the recorder exists. Requires init.
        return clientImpl.getTalkingConversation();
    }

    /**
     * 获取指定会话的说话人数
     * @param conversation 会话对象
     * @return 当前说话人数
     */
    public int getTalkerCount(Conversation conversation) {
        return clientImpl.getTalkers(conversation).size();
    }

    /**
     * 获取指定会话的说话人列表
     * @param conversation 会话对象
     * @return 当前说话人ID列表
     */
    public List<String> getTalkers(Conversation conversation) {
        return clientImpl.getTalkers(conversation);
    }

    /**
     * 获取当前录制时长
     * @return 录制时长
     */
    public long getRecordDuration() {
        // Milliseconds since the active recorder's start time, or 0 when none exists.
        return clientImpl.getRecordDuration();
    }

    /**
     * 初始化PTT客户端
     * @param context 应用上下文
     */
    public void init(Context context) {
        init(context, 3);
    }

    /**
     * 初始化PTT客户端
     * @param context 应用上下文
     * @param talkerCount 最大说话者数
     */
    public void init(Context context, int talkerCount) {
        // A second call only logs, so talkerCount and the other setup cannot change without
        // destroy first.
        if (clientImpl != null) {
            Log.e(TAG, "already init");
            return;
        }
        talkerLimit = talkerCount;
        // The offset from v5 is subtracted from each incoming message's serverTime. The handler
        // must be assigned before the first tick is posted.
        serverTimeOffset = ChatManager.getInstance().v5();
        handler = ChatManager.getInstance().getMainHandler();
        clientImpl = new PttClientImpl();
        clientImpl.init(context);
        conversationSwitches = new HashMap<>();

        tickTask = this::tick;
        handler.postDelayed(tickTask, 1000);

        messageListener = new e4() {
            @Override
            public void onReceiveMessage(
                List<ChatMessage> messages,
                boolean hasMore
            ) {
                // Batches of more than 10 messages are skipped entirely, and nothing is handled
                // once destroy has cleared clientImpl.
                if (messages.size() > 10) {
                    return;
                }
                if (clientImpl == null) {
                    return;
                }

                // An offset of 0 is treated as unknown and is read again from v5 on each batch
                // until it changes.
                if (serverTimeOffset == 0) {
                    serverTimeOffset = ChatManager.getInstance().v5();
                }

                long localTime = System.currentTimeMillis();
                for (ChatMessage msg : messages) {
                    // The offset-adjusted value is compared with the local clock. For example,
                    // with offset 500 and msg.serverTime 100500 the result is 100000, and it must be within
                    // 60000 ms either way.
                    long serverTime =
                        msg.serverTime - serverTimeOffset;

                    long timeDiff = Math.abs(localTime - serverTime);

                    // 只处理一分钟内收到的消息
                    if (timeDiff <= 60000 && msg.direction != c_2.Send) {
                        // Only messages from others within the time window are dispatched. In
                        // switch mode, messages from conversations not switched on are skipped.
                        if (!requireConversationSwitch) {
                            Boolean enabled = conversationSwitches.get(msg.conversation);
                            if (enabled == null || !enabled) {
                                continue;
                            }
                        }
                        // Audio is fed to the sender's player, an ack ends that sender's playback,
                        // and a progress message announces a new speaker. Other content types are
                        // ignored.
                        if (msg.content instanceof PttAudioMessage) {
                            clientImpl.playAudio(msg);
                        } else if (msg.content instanceof PttAckMessage) {
                            clientImpl.onRemoteEnd(msg);
                        } else if (msg.content instanceof PttProgressMessage) {
                            clientImpl.onRemoteStart(msg);
                        }
                    } else {
                        Log.w(
                            TAG,
                            "ignore outdated message " +
                            msg.serverTime +
                            " " +
                            localTime +
                            " " +
                            serverTimeOffset
                        );
                    }
                }
            }
        };
        ChatManager.getInstance().A2(messageListener);

        groupInfoListener = new Y3() {
            @Override
            public void q(List<GroupInfo> groupInfos) {}
        };
        ChatManager.getInstance().s2(groupInfoListener);

        groupMemberListener = new Z3() {
            @Override
            public void d(
                String groupId,
                List<GroupMember> members
            ) {}
        };
        ChatManager.getInstance().u2(groupMemberListener);

        connectionListener = new h4() {
            @Override
            public void t() {}
        };
        ChatManager.getInstance().G2(connectionListener);

        // The three PTT message classes are passed to c9 on every init; the constructor has
        // already passed PttAudioMessage once.
        ChatManager.getInstance().c9(PttAudioMessage.class);
        ChatManager.getInstance().c9(PttAckMessage.class);
        ChatManager.getInstance().c9(PttProgressMessage.class);
    }

    private PttClient() {
        ChatManager.getInstance().c9(PttAudioMessage.class);
    }

    /**
     * 单例持有者类
     */
    private static final class InstanceHolder {
        static PttClient instance = new PttClient();
    }
}

// Stand-in for the IM client and its server: users, groups, settings, locks and messages kept in
// memory on this machine. signIn, addGroup, getSentMessages and receive play the server's and the
// other users' part for the example and the tests.
package cn.wildfirechat.remote;

import android.os.Handler;
import android.os.Looper;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.core.c_2;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.model.ModifyGroupInfoType;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    public static final int ERROR_NOT_SIGNED_IN = 9;
    public static final int ERROR_GROUP_NOT_FOUND = 253;
    public static final int ERROR_NOT_MEMBER = 247;
    public static final int ERROR_LOCK_HELD = 251;

    private static final ChatManager INSTANCE = new ChatManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String host;
    private String userId;
    private long nextUid = 1;
    private final Map<String, GroupInfo> groups = new HashMap<>();
    private final Map<String, Map<String, GroupMember>> members = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<UserInfo>> contacts = new HashMap<>();
    private final Map<String, String> lockOwners = new HashMap<>();
    private final Map<String, Long> lockExpiry = new HashMap<>();
    private final Map<Integer, Class<? extends MessageContent2>> contentTypes = new HashMap<>();
    private final List<ChatMessage> sent = new CopyOnWriteArrayList<>();
    private final List<e4> messageListeners = new CopyOnWriteArrayList<>();
    private final List<Y3> groupInfoListeners = new CopyOnWriteArrayList<>();
    private final List<Z3> groupMemberListeners = new CopyOnWriteArrayList<>();
    private final List<h4> connectionListeners = new CopyOnWriteArrayList<>();

    public static ChatManager getInstance() {
        return INSTANCE;
    }

    /** Signs a user in against the server at host. */
    public synchronized void signIn(String userId, String host) {
        this.userId = userId;
        this.host = host;
    }

    /** Creates (or replaces) a group on the server with its members. */
    public synchronized void addGroup(GroupInfo groupInfo, List<GroupMember> groupMembers) {
        groups.put(groupInfo.target, groupInfo);
        Map<String, GroupMember> byId = new HashMap<>();
        for (GroupMember member : groupMembers) {
            byId.put(member.memberId, member);
        }
        members.put(groupInfo.target, byId);
    }

    /** Adds a contact to the signed-in user's contact list. */
    public synchronized void addContact(UserInfo contact) {
        contacts.computeIfAbsent(userId, id -> new ArrayList<>()).add(contact);
    }

    /** The signed-in user's contacts. */
    public synchronized List<UserInfo> getContacts() {
        return new ArrayList<>(contacts.getOrDefault(userId, Collections.emptyList()));
    }

    /** What the signed-in users sent, oldest first. */
    public List<ChatMessage> getSentMessages() {
        return sent;
    }

    /** Delivers a message that another user sent: decoded through the registered content class. */
    public void receive(Conversation conversation, String sender, MessagePayload payload, long serverTime) {
        Class<? extends MessageContent2> cls;
        synchronized (this) {
            cls = contentTypes.get(payload.type);
        }
        if (cls == null) {
            return;
        }
        ChatMessage message = new ChatMessage();
        try {
            message.content = cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        message.content.decode(payload);
        message.conversation = conversation;
        message.sender = sender;
        message.direction = c_2.Receive;
        message.serverTime = serverTime;
        synchronized (this) {
            message.messageUid = nextUid++;
        }
        List<ChatMessage> batch = Collections.singletonList(message);
        mainHandler.post(() -> {
            for (e4 listener : messageListeners) {
                listener.onReceiveMessage(batch, false);
            }
        });
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public synchronized String getHost() {
        return host;
    }

    public String getHostCompat() {
        return getHost();
    }

    public synchronized String E5() {
        return userId;
    }

    /** Server time minus local time: this stand-in's clock is this machine's. */
    public long v5() {
        return 0;
    }

    public synchronized GroupInfo o4(String groupId, boolean refresh) {
        GroupInfo info = groups.get(groupId);
        return info == null ? new NullGroupInfo(groupId) : info;
    }

    public synchronized GroupMember r4(String groupId, String memberId) {
        Map<String, GroupMember> byId = members.get(groupId);
        return byId == null ? null : byId.get(memberId);
    }

    public void v8(String groupId, ModifyGroupInfoType type, String value, List<Integer> lines, MessageContent2 notifyContent, x3 callback) {
        GroupInfo info;
        synchronized (this) {
            info = groups.get(groupId);
            if (info != null && type == ModifyGroupInfoType.Modify_Group_Extra) {
                info.extra = value;
            }
        }
        if (info == null) {
            fail(callback, ERROR_GROUP_NOT_FOUND);
            return;
        }
        List<GroupInfo> changed = Collections.singletonList(info);
        mainHandler.post(() -> {
            for (Y3 listener : groupInfoListeners) {
                listener.q(changed);
            }
        });
        succeed(callback);
    }

    public synchronized String P5(int scope, String key) {
        return settings.get(userId + "/" + scope + "/" + key);
    }

    public void Wa(int scope, String key, String value, x3 callback) {
        synchronized (this) {
            settings.put(userId + "/" + scope + "/" + key, value);
        }
        succeed(callback);
    }

    /** Takes a server-side lock for seconds; another user's unexpired lock refuses. */
    public void I9(String lockId, long seconds, x3 callback) {
        boolean taken;
        synchronized (this) {
            String owner = lockOwners.get(lockId);
            Long expiry = lockExpiry.get(lockId);
            taken = owner == null || owner.equals(userId) || expiry < System.currentTimeMillis();
            if (taken) {
                lockOwners.put(lockId, userId);
                lockExpiry.put(lockId, System.currentTimeMillis() + seconds * 1000);
            }
        }
        if (taken) {
            succeed(callback);
        } else {
            fail(callback, ERROR_LOCK_HELD);
        }
    }

    public void e9(String lockId, x3 callback) {
        synchronized (this) {
            if (userId != null && userId.equals(lockOwners.get(lockId))) {
                lockOwners.remove(lockId);
                lockExpiry.remove(lockId);
            }
        }
        succeed(callback);
    }

    /** Who holds a lock now, or null. */
    public synchronized String getLockOwner(String lockId) {
        Long expiry = lockExpiry.get(lockId);
        return expiry == null || expiry < System.currentTimeMillis() ? null : lockOwners.get(lockId);
    }

    public void sendMessage(Conversation conversation, MessageContent2 content, String[] toUsers, int expireDuration, SendMessageCallback callback) {
        ChatMessage message = new ChatMessage();
        int error = 0;
        synchronized (this) {
            if (userId == null) {
                error = ERROR_NOT_SIGNED_IN;
            } else if (conversation.type == Conversation.ConversationType.Group) {
                if (!groups.containsKey(conversation.target)) {
                    error = ERROR_GROUP_NOT_FOUND;
                } else if (!members.get(conversation.target).containsKey(userId)) {
                    error = ERROR_NOT_MEMBER;
                }
            }
            if (error == 0) {
                message.messageUid = nextUid++;
            }
        }
        if (error != 0) {
            final int code = error;
            if (callback != null) {
                mainHandler.post(() -> callback.onFail(code));
            }
            return;
        }
        // The encoded payload is thrown away and onProgress is never called, since nothing leaves
        // this machine; the real client sends the payload to the server and reports upload
        // progress for media content.
        content.encode();
        message.conversation = conversation;
        message.sender = userId;
        message.content = content;
        message.direction = c_2.Send;
        message.serverTime = System.currentTimeMillis() + v5();
        sent.add(message);
        if (callback != null) {
            mainHandler.post(() -> callback.onSuccess(message.messageUid, message.serverTime));
        }
    }

    public void A2(e4 listener) {
        messageListeners.add(listener);
    }

    public void x9(e4 listener) {
        messageListeners.remove(listener);
    }

    public void s2(Y3 listener) {
        groupInfoListeners.add(listener);
    }

    public void q9(Y3 listener) {
        groupInfoListeners.remove(listener);
    }

    public void u2(Z3 listener) {
        groupMemberListeners.add(listener);
    }

    public void s9(Z3 listener) {
        groupMemberListeners.remove(listener);
    }

    public void G2(h4 listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionChangeListener(h4 listener) {
        connectionListeners.remove(listener);
    }

    public synchronized void c9(Class<? extends MessageContent2> contentClass) {
        MessageContentInfo info = contentClass.getAnnotation(MessageContentInfo.class);
        if (info != null) {
            contentTypes.put(info.type(), contentClass);
        }
    }

    private void succeed(x3 callback) {
        if (callback != null) {
            mainHandler.post(callback::onSuccess);
        }
    }

    private void fail(x3 callback, int code) {
        if (callback != null) {
            mainHandler.post(() -> callback.a(code));
        }
    }
}

/*
 * Carries the end of a call: the call id, a CallEndReason and the uid of the invite message.
 * encode puts the call id in content and a JSON object {"r": reason ordinal, "u": uid} in
 * binaryContent. decode reads that object back and converts "r" with CallEndReason.reason. The
 * parcel form stores the same three values, again with the reason as its ordinal, so both forms
 * depend on the order of the enum constants.
 */
package cn.wildfirechat.avenginekit.message;

import android.os.Parcel;

import cn.wildfirechat.avenginekit.AVEngineKit;
import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(type = 402, flag = MessageFlag.No_Persist)
public class ByeMessage extends MessageContent2 {
    private String callId;
    /**
     * Starts as UnKnown, so a payload without binaryContent decodes to that reason rather than
     * null.
     */
    private AVEngineKit.CallEndReason reason = AVEngineKit.CallEndReason.UnKnown;
    private long inviteMsgUid;

    public ByeMessage() {
    }

    public ByeMessage(String callId, AVEngineKit.CallEndReason reason, long inviteMsgUid) {
        this.callId = callId;
        this.reason = reason;
        this.inviteMsgUid = inviteMsgUid;
    }

    @Override
    public void decode(MessagePayload messagePayload) {
        callId = messagePayload.content;
        try {
            if(messagePayload.binaryContent != null) {
                JSONObject jsonObject = new JSONObject(new String(messagePayload.binaryContent));
                // A missing "r" falls back to 0 and is passed to CallEndReason.reason, and a
                // missing "u" gives an invite uid of 0. Malformed JSON throws before either
                // assignment, so the catch leaves reason and uid as they were.
                int r = jsonObject.optInt("r", 0);
                reason = AVEngineKit.CallEndReason.reason(r);
                inviteMsgUid = jsonObject.optLong("u");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return "Bye";
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = callId;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("r", reason.ordinal());
            jsonObject.put("u", inviteMsgUid);
            // The same JSON goes into both fields, but decode reads only binaryContent.
            payload.searchableContent = jsonObject.toString();
            payload.binaryContent = jsonObject.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public long getInviteMsgUid() {
        return inviteMsgUid;
    }

    public String getCallId() {
        return callId;
    }

    public AVEngineKit.CallEndReason getReason() {
        return reason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.callId);
        // Written as the ordinal and read back through CallEndReason.reason in the constructor.
        // callId, reason and uid keep the same order on both sides.
        dest.writeInt(this.reason.ordinal());
        dest.writeLong(this.inviteMsgUid);
    }

    protected ByeMessage(Parcel in) {
        super(in);
        this.callId = in.readString();
        this.reason = AVEngineKit.CallEndReason.reason(in.readInt());
        this.inviteMsgUid = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ByeMessage> CREATOR = new Creator<ByeMessage>() {
        @Override
        public ByeMessage createFromParcel(Parcel source) {
            return new ByeMessage(source);
        }

        @Override
        public ByeMessage[] newArray(int size) {
            return new ByeMessage[size];
        }
    };
}

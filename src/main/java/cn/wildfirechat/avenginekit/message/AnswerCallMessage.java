/*
 * Carries the answer to a call: the call id, whether the answer is audio-only, and the uid of the
 * invite message being answered. encode writes these into three payload fields. The call id goes
 * in content, the flag goes in binaryContent as the text "1" or "0", and the uid goes in extra as
 * JSON {"u": uid}. decode reads them back from the same fields. writeToParcel and the Parcel
 * constructor copy the same three values and must keep the same order.
 */
package cn.wildfirechat.avenginekit.message;

import android.os.Parcel;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(type = 401, flag = MessageFlag.No_Persist)
public class AnswerCallMessage extends MessageContent2 {
    private String callId;
    private boolean audioOnly;
    private long inviteMsgUid;

    public AnswerCallMessage() {
    }


    public AnswerCallMessage(String callId, boolean audioOnly, long inviteMsgUid) {
        this.callId = callId;
        this.audioOnly = audioOnly;
        this.inviteMsgUid = inviteMsgUid;
    }

    @Override
    public void decode(MessagePayload messagePayload) {
        callId = messagePayload.content;
        try {
            // Parses the text form that encode writes, so "1" gives true and "0" gives false. A
            // null or non-numeric binaryContent throws here, and the catch turns that into false.
            audioOnly = Integer.parseInt(new String(messagePayload.binaryContent)) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            audioOnly = false;
        }
        try {
            // When extra is absent, inviteMsgUid keeps its current value, which is 0 on a new
            // instance. optLong also yields 0 when "u" is missing, while an extra of {"u":123}
            // yields 123.
            if(messagePayload.extra != null) {
                JSONObject jsonObject = new JSONObject(messagePayload.extra);
                inviteMsgUid = jsonObject.optLong("u");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return "Answer Call";
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = callId;
        payload.binaryContent = ((audioOnly?1:0)+"").getBytes();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("u", inviteMsgUid);
            payload.extra = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public long getInviteMsgUid() {
        return inviteMsgUid;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state is written first. The constructor below then reads callId, the audio
        // flag byte and the uid in this same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.callId);
        dest.writeByte(this.audioOnly ? (byte) 1 : (byte) 0);
        dest.writeLong(this.inviteMsgUid);
    }

    protected AnswerCallMessage(Parcel in) {
        super(in);
        this.callId = in.readString();
        this.audioOnly = in.readByte() != 0;
        this.inviteMsgUid = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnswerCallMessage> CREATOR = new Creator<AnswerCallMessage>() {
        @Override
        public AnswerCallMessage createFromParcel(Parcel source) {
            return new AnswerCallMessage(source);
        }

        @Override
        public AnswerCallMessage[] newArray(int size) {
            return new AnswerCallMessage[size];
        }
    };
}

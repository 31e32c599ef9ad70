/*
 * Carries a switch of an ongoing call between audio-only and not. The call id goes in the payload
 * content and the audio-only flag goes in binaryContent as "1" or "0". decode reverses encode
 * field by field, and the parcel methods write and read the two values in matching order.
 */
package cn.wildfirechat.avenginekit.message;

import android.os.Parcel;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

/**
 * Declares content type 404 with flag No_Persist. The other call contents here use 401, 402, 405
 * and 407.
 */
@MessageContentInfo(type = 404, flag = MessageFlag.No_Persist)
public class ModifyCallMessage extends MessageContent2 {
    private String callId;
    private boolean audioOnly;
    public ModifyCallMessage() {
    }

    public ModifyCallMessage(String callId, boolean audioOnly) {
        this.callId = callId;
        this.audioOnly = audioOnly;
    }

    @Override
    public void decode(MessagePayload messagePayload) {
        callId = messagePayload.content;
        try {
            // A null or non-numeric binaryContent throws here, and the catch falls back to false,
            // so such a payload decodes with audioOnly false. Any positive number counts as true,
            // so "2" also gives true.
            audioOnly = Integer.parseInt(new String(messagePayload.binaryContent)) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            audioOnly = false;
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return "Modify Call";
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = callId;
        // Encodes true as "1" and false as "0", which is the form decode parses.
        payload.binaryContent = ((audioOnly?1:0)+"").getBytes();
        return payload;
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

    public boolean isAudioOnly() {
        return audioOnly;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.callId);
        // Stored as one byte, 1 for true and 0 for false. The constructor treats any non-zero byte
        // as true.
        dest.writeByte(this.audioOnly ? (byte) 1 : (byte) 0);
    }

    protected ModifyCallMessage(Parcel in) {
        super(in);
        this.callId = in.readString();
        this.audioOnly = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ModifyCallMessage> CREATOR = new Creator<ModifyCallMessage>() {
        @Override
        public ModifyCallMessage createFromParcel(Parcel source) {
            return new ModifyCallMessage(source);
        }

        @Override
        public ModifyCallMessage[] newArray(int size) {
            return new ModifyCallMessage[size];
        }
    };
}

/*
 * Defines a message body registered with the Transparent flag and type 22 that carries no data of
 * its own. decode reads nothing, getSummary returns null, and parceling writes and restores only
 * the base class state through writeToParcel, the protected Parcel constructor and CREATOR.
 * PttRecordingSession sends one of these 50 ms after a recording turn ends.
 */
package cn.wildfirechat.ptt.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

@MessageContentInfo(flag = MessageFlag.Transparent, type = 22)
public class PttAckMessage extends MessageContent2 {
    public PttAckMessage() {
    }

    @Override
    public void decode(MessagePayload payload) {

    }

    @Override
    public String getSummary(ChatMessage message) {
        return null;
    }

    /**
     * Reads nothing, because writeToParcel adds no fields after the base class.
     */
    public void readFromParcel(Parcel in) {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected PttAckMessage(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PttAckMessage> CREATOR = new Parcelable.Creator<PttAckMessage>() {
        @Override
        public PttAckMessage createFromParcel(Parcel source) {
            return new PttAckMessage(source);
        }

        @Override
        public PttAckMessage[] newArray(int size) {
            return new PttAckMessage[size];
        }
    };
}

/*
 * Sends the same answer data as AnswerCallMessage, but under content type 405 with the Transparent
 * flag instead of 401 with No_Persist. It inherits the fields and decode unchanged. encode and
 * writeToParcel only delegate to the superclass, so the payload and parcel layouts are identical.
 * Only the summary text, the annotation and the CREATOR differ.
 */
package cn.wildfirechat.avenginekit.message;

import android.os.Parcel;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessagePayload;

@MessageContentInfo(type = 405, flag = MessageFlag.Transparent)
public class TransparentAnswerCallMessage extends AnswerCallMessage {

    public TransparentAnswerCallMessage() {
    }

    public TransparentAnswerCallMessage(String callId, boolean audioOnly, long inviteMsgUid) {
        super(callId, audioOnly, inviteMsgUid);
    }

    @Override
    public String getSummary(ChatMessage message) {
        return "Answer Call T";
    }

    @Override
    public MessagePayload encode() {
        return super.encode();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected TransparentAnswerCallMessage(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds this subclass from a parcel, so unparceled instances are TransparentAnswerCallMessage
     * and keep the 405 annotation rather than becoming the parent class.
     */
    public static final Creator<TransparentAnswerCallMessage> CREATOR = new Creator<TransparentAnswerCallMessage>() {
        @Override
        public TransparentAnswerCallMessage createFromParcel(Parcel source) {
            return new TransparentAnswerCallMessage(source);
        }

        @Override
        public TransparentAnswerCallMessage[] newArray(int size) {
            return new TransparentAnswerCallMessage[size];
        }
    };
}

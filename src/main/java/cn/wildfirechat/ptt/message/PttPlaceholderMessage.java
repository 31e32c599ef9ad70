/*
 * Declares a message body with no data of its own. decode reads nothing and getSummary returns
 * null. Parceling passes only the base class state, through writeToParcel and the protected Parcel
 * constructor that CREATOR calls.
 */
package cn.wildfirechat.ptt.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessagePayload;

public class PttPlaceholderMessage extends MessageContent2 {
    public PttPlaceholderMessage() {
    }

    @Override
    public void decode(MessagePayload payload) {

    }

    @Override
    public String getSummary(ChatMessage message) {
        return null;
    }

    /**
     * Reads nothing, because writeToParcel writes nothing beyond the base class.
     */
    public void readFromParcel(Parcel in) {

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected PttPlaceholderMessage(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PttPlaceholderMessage> CREATOR = new Parcelable.Creator<PttPlaceholderMessage>() {
        @Override
        public PttPlaceholderMessage createFromParcel(Parcel source) {
            return new PttPlaceholderMessage(source);
        }

        @Override
        public PttPlaceholderMessage[] newArray(int size) {
            return new PttPlaceholderMessage[size];
        }
    };
}

// Stand-in for the IM client's content base class.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessagePayload;

public abstract class MessageContent2 implements Parcelable {
    public MessageContent2() {
    }

    protected MessageContent2(Parcel in) {
    }

    public MessagePayload encode() {
        MessagePayload payload = new MessagePayload();
        MessageContentInfo info = getClass().getAnnotation(MessageContentInfo.class);
        // In this stub the payload type comes from the class annotation, or 0 when the class has
        // none, and no other payload field is filled.
        payload.type = info == null ? 0 : info.type();
        return payload;
    }

    public abstract void decode(MessagePayload payload);

    public abstract String getSummary(ChatMessage message);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

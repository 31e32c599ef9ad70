/*
 * Carries a single integer progress value as a message registered with the Transparent flag and
 * type 24. Unlike PttAudioMessage, the value is stored as the JSON text {"p":progress} in the
 * payload's binary content, not its string content. encode writes that text and decode parses it
 * back. Parceling writes the base state and then the int, and the protected constructor reads them
 * in that order.
 */
package cn.wildfirechat.ptt.message;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(flag = MessageFlag.Transparent, type = 24)
public class PttProgressMessage extends MessageContent2 {

    private int progress;

    public PttProgressMessage() {
    }

    /**
     * Turns the bytes into text with the platform default charset, which matches getBytes in
     * encode. A null body leaves progress unchanged, a missing key yields 0, and bad JSON is
     * printed and ignored.
     */
    @Override
    public void decode(MessagePayload payload) {
        if (payload.binaryContent != null) {
            try {
                JSONObject jsonObject = new JSONObject(new String(payload.binaryContent));
                progress = jsonObject.optInt("p");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return null;
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("p", progress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text becomes the binary body, which decode reads back from binaryContent.
        payload.binaryContent = jsonObject.toString().getBytes();


        return payload;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void readFromParcel(Parcel in) {
        this.progress = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.progress);
    }

    /**
     * Reads the int after the base fields, matching the order of writeToParcel.
     */
    protected PttProgressMessage(Parcel in) {
        super(in);
        this.progress = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PttProgressMessage> CREATOR = new Parcelable.Creator<PttProgressMessage>() {
        @Override
        public PttProgressMessage createFromParcel(Parcel source) {
            return new PttProgressMessage(source);
        }

        @Override
        public PttProgressMessage[] newArray(int size) {
            return new PttProgressMessage[size];
        }
    };
}

/*
 * Carries one chunk of AMR push-to-talk audio as a message registered with the Transparent flag
 * and type 21. The raw bytes travel in the payload's binary content, and the duration travels as
 * JSON under key "p" in its string content; encode writes that form and decode reads it back. The
 * Parcel constructor restores fields in the same order writeToParcel writes them. pcm16ToAmr
 * builds such a message from 16-bit PCM by encoding whole 160-sample frames.
 */
package cn.wildfirechat.ptt.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

import io.kvh.media.amr.AmrEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(flag = MessageFlag.Transparent, type = 21)
public class PttAudioMessage extends MessageContent2 {

    private byte[] audioData;
    private int duration;

    // 静态工厂方法，用于从字节数组创建 PttAudioMessage 对象
    public static PttAudioMessage fromAudioData(byte[] audioData) {
        return new PttAudioMessage(audioData);
    }

    /**
     * Encodes only whole 160-sample frames from the first length samples, using mode MR122, and
     * drops any shorter tail. For example, length 500 yields three frames covering 480 samples.
     * encode fills the 32-byte frame and returns how many bytes are valid, and only that many are
     * appended.
     */
    public static PttAudioMessage pcm16ToAmr(short[] pcm16, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length * 2);
        for (short sample : pcm16) {
            buffer.putShort(sample);
        }
        byte[] frame = new byte[32];
        short[] pcmFrame = new short[160];
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        // init and exit bracket the loop, so the static encoder state is set up and torn down on
        // each call.
        AmrEncoder.init(0);
        for (int i = 0; i + 160 <= length; i += 160) {
            System.arraycopy(pcm16, i, pcmFrame, 0, 160);
            int size = AmrEncoder.encode(AmrEncoder.Mode.MR122.ordinal(), pcmFrame, frame);
            amr.write(frame, 0, size);
        }
        AmrEncoder.exit();
        return new PttAudioMessage(amr.toByteArray());
    }

    public PttAudioMessage() {
    }

    public PttAudioMessage(byte[] audioData) {
        this.audioData = audioData;
    }

    /**
     * Takes the audio bytes as they are. duration changes only when the string content is
     * non-empty; a missing "p" key gives 0 through optInt, and malformed JSON is printed while
     * duration keeps its old value.
     */
    @Override
    public void decode(MessagePayload payload) {
        this.audioData = payload.binaryContent;
        if (!TextUtils.isEmpty(payload.stringContent)) {
            try {
                JSONObject jsonObject = new JSONObject(payload.stringContent);
                duration = jsonObject.optInt("p");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return null;
    }

    /**
     * Starts from the base payload, then overwrites the binary content with the audio and the
     * string content with {"p":duration}, which is the form decode expects.
     */
    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.binaryContent = audioData;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("p", duration);
            payload.stringContent = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Reads the audio bytes and then the duration, the order in which writeToParcel writes them
     * after the base fields.
     */
    public void readFromParcel(Parcel in) {
        this.audioData = in.createByteArray();
        this.duration = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(this.audioData);
        dest.writeInt(this.duration);
    }

    /**
     * Must read fields in the same order writeToParcel writes them; changing only one side
     * misreads every later field.
     */
    protected PttAudioMessage(Parcel in) {
        super(in);
        this.audioData = in.createByteArray();
        this.duration = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PttAudioMessage> CREATOR = new Parcelable.Creator<PttAudioMessage>() {
        @Override
        public PttAudioMessage createFromParcel(Parcel source) {
            return new PttAudioMessage(source);
        }

        @Override
        public PttAudioMessage[] newArray(int size) {
            return new PttAudioMessage[size];
        }
    };
}

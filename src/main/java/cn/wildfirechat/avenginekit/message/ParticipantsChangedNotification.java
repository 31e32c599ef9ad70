/*
 * Notifies that the participants of a call changed, holding the call id, the list of participants
 * already present and a videoMuted flag. encode builds a JSON object in binaryContent with
 * "videoMuted" and an "existParticipants" array. Each entry of that array holds userId,
 * acceptTime, joinTime and videoMuted, and decode rebuilds ParticipantInfo objects from it. The
 * parcel path writes the list with writeList and reads it back through the ParticipantInfo class
 * loader. formatNotification returns null, so this content supplies no display text of its own.
 */
package cn.wildfirechat.avenginekit.message;

import android.os.Parcel;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.ConferenceInfo;
import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.notification.NotificationContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(type = 407, flag = MessageFlag.No_Persist)
public class ParticipantsChangedNotification extends NotificationContent {
    private String callId;
    private List<ConferenceInfo.ParticipantInfo> existParticipants;
    private boolean videoMuted;

    public ParticipantsChangedNotification() {
    }


    public ParticipantsChangedNotification(String callId, List<ConferenceInfo.ParticipantInfo> existParticipants, boolean videoMuted) {
        this.callId = callId;
        this.videoMuted = videoMuted;
        this.existParticipants = existParticipants;
    }

    @Override
    public void decode(MessagePayload messagePayload) {
        callId = messagePayload.content;
        try {
            // If binaryContent is null, only callId is set. The list then stays whatever it was,
            // which is null on a new instance.
            if(messagePayload.binaryContent != null) {
                JSONObject jsonObject = new JSONObject(new String(messagePayload.binaryContent));
                videoMuted = jsonObject.optBoolean("videoMuted");
                // getJSONArray throws when "existParticipants" is missing. The catch then leaves
                // the list unchanged, while videoMuted has already been set.
                JSONArray jsonParticipants = jsonObject.getJSONArray("existParticipants");
                // The list is assigned before the loop, so an entry lacking userId, acceptTime or
                // joinTime throws from the getters and keeps only the entries before it. For
                // example, a bad third entry leaves two. A missing per-entry videoMuted just reads
                // as false.
                existParticipants  = new ArrayList<>();
                for (int i = 0; i < jsonParticipants.length(); i++) {
                    jsonObject = jsonParticipants.getJSONObject(i);
                    ConferenceInfo.ParticipantInfo info = new ConferenceInfo.ParticipantInfo(jsonObject.getString("userId"), jsonObject.getLong("acceptTime"), jsonObject.getLong("joinTime"), jsonObject.optBoolean("videoMuted"));
                    existParticipants.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.content = callId;
        JSONObject jsonObject = new JSONObject();
        try {
            // decode never reads "participants", and it is always written as an empty
            // array.
            jsonObject.put("participants", new JSONArray());
            jsonObject.put("videoMuted", videoMuted);
            JSONArray jsonParticipants = new JSONArray();
            // Each ParticipantInfo becomes one JSON object with the same four keys that decode
            // reads, and list order is kept in the array.
            for (ConferenceInfo.ParticipantInfo info : existParticipants) {
                JSONObject participantJson = new JSONObject();
                participantJson.put("userId", info.userId);
                participantJson.put("acceptTime", info.acceptTime);
                participantJson.put("joinTime", info.joinTime);
                participantJson.put("videoMuted", info.videoMuted);
                jsonParticipants.put(participantJson);
            }
            jsonObject.put("existParticipants", jsonParticipants);
            payload.binaryContent = jsonObject.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public String formatNotification(ChatMessage message) {
        return null;
    }

    public boolean isVideoMuted() {
        return videoMuted;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setExistParticipants(List<ConferenceInfo.ParticipantInfo> existParticipants) {
        this.existParticipants = existParticipants;
    }

    public void setVideoMuted(boolean videoMuted) {
        this.videoMuted = videoMuted;
    }

    public List<ConferenceInfo.ParticipantInfo> getExistParticipants() {
        return existParticipants;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.callId);
        dest.writeList(this.existParticipants);
        dest.writeByte(this.videoMuted ? (byte) 1 : (byte) 0);
    }

    protected ParticipantsChangedNotification(Parcel in) {
        super(in);
        this.callId = in.readString();
        // readList appends into the list it is given, so a fresh ArrayList is needed first, and
        // the ParticipantInfo class loader lets it rebuild those elements. The reads follow the
        // write order: callId, then the list, then the videoMuted byte.
        this.existParticipants = new ArrayList<>();
        in.readList(this.existParticipants, ConferenceInfo.ParticipantInfo.class.getClassLoader());
        this.videoMuted = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParticipantsChangedNotification> CREATOR = new Creator<ParticipantsChangedNotification>() {
        @Override
        public ParticipantsChangedNotification createFromParcel(Parcel source) {
            return new ParticipantsChangedNotification(source);
        }

        @Override
        public ParticipantsChangedNotification[] newArray(int size) {
            return new ParticipantsChangedNotification[size];
        }
    };
}

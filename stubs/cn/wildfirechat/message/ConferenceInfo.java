// Stand-in for the IM client's conference model: only its participant entry.
package cn.wildfirechat.message;

import android.os.Parcel;
import android.os.Parcelable;

public class ConferenceInfo {
    public static class ParticipantInfo implements Parcelable {
        public String userId;
        public long acceptTime;
        public long joinTime;
        public boolean videoMuted;

        public ParticipantInfo(String userId, long acceptTime, long joinTime, boolean videoMuted) {
            this.userId = userId;
            this.acceptTime = acceptTime;
            this.joinTime = joinTime;
            this.videoMuted = videoMuted;
        }

        protected ParticipantInfo(Parcel in) {
            this(in.readString(), in.readLong(), in.readLong(), in.readByte() != 0);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userId);
            dest.writeLong(acceptTime);
            dest.writeLong(joinTime);
            dest.writeByte(videoMuted ? (byte) 1 : (byte) 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ParticipantInfo> CREATOR = new Creator<ParticipantInfo>() {
            @Override
            public ParticipantInfo createFromParcel(Parcel source) {
                return new ParticipantInfo(source);
            }

            @Override
            public ParticipantInfo[] newArray(int size) {
                return new ParticipantInfo[size];
            }
        };
    }
}

// Stand-in for the IM client's notification content base.
package cn.wildfirechat.message.notification;

import android.os.Parcel;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.MessageContent2;

public abstract class NotificationContent extends MessageContent2 {
    public NotificationContent() {
    }

    protected NotificationContent(Parcel in) {
        super(in);
    }

    public abstract String formatNotification(ChatMessage message);

    @Override
    public String getSummary(ChatMessage message) {
        return formatNotification(message);
    }
}

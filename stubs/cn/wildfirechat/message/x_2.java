// Stand-in for the IM client's sound message: the recording's bytes and its duration in seconds.
package cn.wildfirechat.message;

import cn.wildfirechat.message.core.MessageContentInfo;
import cn.wildfirechat.message.core.MessageFlag;
import cn.wildfirechat.message.core.MessagePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

@MessageContentInfo(type = 2, flag = MessageFlag.Persist_And_Count)
public class x_2 extends MessageContent {
    private byte[] data;

    public x_2(String path) {
        try {
            // In this stub the whole file is read when the object is built, and an unreadable path
            // quietly gives empty data with no error.
            data = Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            data = new byte[0];
        }
    }

    @Override
    public MessagePayload encode() {
        MessagePayload payload = super.encode();
        payload.binaryContent = data;
        payload.content = "{\"duration\":" + duration + "}";
        return payload;
    }

    @Override
    public void decode(MessagePayload payload) {
        data = payload.binaryContent;
        try {
            duration = new JSONObject(payload.content).optInt("duration");
        } catch (JSONException e) {
            duration = 0;
        }
    }

    @Override
    public String getSummary(ChatMessage message) {
        return "[语音]";
    }
}

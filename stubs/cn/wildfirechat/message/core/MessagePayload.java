// Stand-in for the IM client's wire form of a message content.
package cn.wildfirechat.message.core;

public class MessagePayload {
    public int type;
    public String content;
    public String searchableContent;
    public byte[] binaryContent;
    public String stringContent;
    public String extra;
}

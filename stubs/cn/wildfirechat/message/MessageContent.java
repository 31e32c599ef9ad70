// Stand-in for the IM client's media content base, what PttCallback.createMessage returns.
package cn.wildfirechat.message;

public abstract class MessageContent extends MessageContent2 {
    protected int duration;

    public void setDuration(int duration) {
        this.duration = duration;
    }
}

// Stand-in for the IM client's group model.
package cn.wildfirechat.model;

public class GroupInfo {
    public String target;
    public String extra;
    public int mute;
}

// Stand-in for the IM client's "no such group" answer.
package cn.wildfirechat.model;

public class NullGroupInfo extends GroupInfo {
    public NullGroupInfo(String groupId) {
        this.target = groupId;
    }
}

// Stand-in for the IM client's group member model.
package cn.wildfirechat.model;

public class GroupMember {
    public enum GroupMemberType { Normal, Manager, Muted, Owner }

    public String groupId;
    public String memberId;
    public GroupMemberType type = GroupMemberType.Normal;
}

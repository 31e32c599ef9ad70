// Stand-in for the IM client's listener type Z3.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.GroupMember;

import java.util.List;

public interface Z3 {
    void d(String groupId, List<GroupMember> members);
}

// Stand-in for the IM client's listener type Y3.
package cn.wildfirechat.remote;

import cn.wildfirechat.model.GroupInfo;

import java.util.List;

public interface Y3 {
    void q(List<GroupInfo> groupInfos);
}

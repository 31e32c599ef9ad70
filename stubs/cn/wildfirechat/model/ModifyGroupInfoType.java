// Stand-in for the IM client's group modification kinds.
package cn.wildfirechat.model;

public enum ModifyGroupInfoType { Modify_Group_Extra }

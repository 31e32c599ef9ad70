// Stand-in for the IM client's message persistence flags.
package cn.wildfirechat.message.core;

public enum MessageFlag { No_Persist, Persist_And_Count, Transparent }

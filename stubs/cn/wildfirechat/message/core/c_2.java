// Stand-in for the IM client's message direction.
package cn.wildfirechat.message.core;

public enum c_2 { Send, Receive }

// Stand-in for the IM client's listener type h4.
package cn.wildfirechat.remote;

public interface h4 {
    void t();
}

// Stand-in for the IM client's listener type x3.
package cn.wildfirechat.remote;

public interface x3 {
    void onSuccess();

    void a(int errorCode);
}

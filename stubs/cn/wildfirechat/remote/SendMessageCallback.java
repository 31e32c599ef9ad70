// Stand-in for the IM client's send callback.
package cn.wildfirechat.remote;

public interface SendMessageCallback {
    void onSuccess(long messageUid, long timestamp);

    void onFail(int errorCode);

    void onProgress(long uploaded, long total);
}

/*
 * Runs push-to-talk turns for one conversation. startRecording creates a PttRecorder whose
 * callback forwards amplitude to the PttCallback and sends every encoded batch at once as a
 * PttAudioMessage. When saveToFile is set, each batch is also appended to a temporary AMR file in
 * the cache directory. That file is sent as a regular message, built by the callback's
 * createMessage, each time about 96000 bytes accumulate and again when the turn ends. On finish
 * the callback receives onTalkingEnd with the recorder's code, and a PttAckMessage follows 50 ms
 * later on the main handler.
 */
package cn.wildfirechat.ptt.record;

import android.content.Context;
import android.util.Log;

import cn.wildfirechat.message.MessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.ptt.PttCallback;
import cn.wildfirechat.ptt.message.PttAckMessage;
import cn.wildfirechat.ptt.message.PttAudioMessage;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.SendMessageCallback;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PttRecordingSession {
    private static final String TAG = "PttRecordingSession";
    private static final int LIMIT = 10;

    private final Conversation conversation;

    private PttRecorder recorder;
    private long startTime;
    private final long maxDurationMillis;

    private DataOutputStream outputStream;
    private File tempFile;

    private final boolean saveToFile;

    private final PttCallback statusListener;
    /**
     * The six-byte header written at the start of each AMR file; its length is subtracted when the
     * duration is computed.
     */
    private final byte[] amrHeader = {0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A};

    private final Context context;
    private int rank;

    public PttRecordingSession(Context context, Conversation conversation, long maxDurationMillis, boolean saveToFile, int rank, PttCallback statusListener) {
        this.context = context;
        this.conversation = conversation;
        this.maxDurationMillis = maxDurationMillis;
        this.saveToFile = saveToFile;
        this.rank = rank;
        this.statusListener = statusListener;
    }

    /**
     * Closes the current file and detaches it, so the next chunk starts a new file. Does nothing
     * if no file is open.
     */
    private void sendRecording() {
        if (tempFile == null) {
            return;
        }
        try {
            outputStream.close();
            File file = tempFile;
            tempFile = null;
            // Counts 1600 encoded bytes per second after the header. For example, a 96006-byte
            // file gives 96000 / 1600 = 60 seconds, and a 1606-byte file gives 1.
            int duration = (int) ((file.length() - amrHeader.length) / 1600);
            // Recordings shorter than one second are not sent, and their file is deleted.
            if (duration < 1) {
                file.delete();
                return;
            }
            // The callback builds the content from the file path. If it returns null, nothing is
            // sent and the file is deleted.
            MessageContent msg = statusListener.createMessage(file.getAbsolutePath());
            if (msg == null) {
                Log.d(TAG, "createSoundMessageContent return null, will not send sound message");
                file.delete();
                return;
            }
            msg.setDuration(duration);

            // On failure no callback acts, so the file stays in the cache directory.
            ChatManager.getInstance().sendMessage(conversation, msg, null, 0, new SendMessageCallback() {
                @Override
                public void onFail(int errorCode) {

                }

                @Override
                public void onProgress(long uploaded, long total) {

                }

                @Override
                public void onSuccess(long messageUid, long timestamp) {
                    // A sent file is deleted only after the send succeeds.
                    file.delete(); // 录音文件不需要了，清理掉即可
                }
            });

        } catch (IOException e) {
            // Close errors are logged and no send happens. tempFile stays set in that case,
            // because it is cleared only after a successful close.
            e.printStackTrace();
            Log.e(TAG, "send sound Message Failed: " + e.getMessage());
        }
    }


    /**
     * On the first chunk after each sendRecording, opens a new file named by the current time and
     * writes the header. It then appends only the first length bytes of the chunk. Write errors
     * are logged.
     */
    private void writeAmrChunk(byte[] audioData, int length) {
        try {
            if(tempFile == null){
                tempFile = new File(context.getCacheDir(), System.currentTimeMillis() + "_tmp.amr");
                outputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
                outputStream.write(amrHeader); // 写入 AMR 文件头
            }
            outputStream.write(audioData, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "writeAmrToFileFailed: " + e.getMessage());
        }
    }

    /**
     * Copies the first length bytes because the recorder clears and reuses its buffer once the
     * callback returns. An empty batch is not sent.
     */
    private void sendAudioChunk(byte[] audioData, int length) {
        if (length < 1) return;
        byte[] send = new byte[length];
        System.arraycopy(audioData, 0, send, 0, length);
        PttAudioMessage audioMessage = PttAudioMessage.fromAudioData(send);
        ChatManager.getInstance().sendMessage(conversation, audioMessage, null, 0, new SendMessageCallback() {
            @Override
            public void onFail(int errorCode) {
                // Maps send error codes to end codes for onTalkingEnd: 247 to 8, 248 to 5, 241 to
                // 4, 9 to 7, and any other code to 3.
                if (errorCode == 247) {
                    statusListener.onTalkingEnd(conversation, 8);
                } else if (errorCode == 248) {
                    statusListener.onTalkingEnd(conversation, 5);
                } else if (errorCode == 241) {
                    statusListener.onTalkingEnd(conversation, 4);
                } else if (errorCode == 9) {
                    statusListener.onTalkingEnd(conversation, 7);
                } else {
                    statusListener.onTalkingEnd(conversation, 3);
                }
            }

            @Override
            public void onProgress(long uploaded, long total) {

            }

            @Override
            public void onSuccess(long messageUid, long timestamp) {

            }
        });
    }

    private void sendAckMessage() {
        PttAckMessage ackMessage = new PttAckMessage();
        ChatManager.getInstance().sendMessage(conversation, ackMessage, null, 0, null);
    }

    private void scheduleAck() {
        // Posts the ack 50 ms later on the main handler. onFinished calls this after onTalkingEnd,
        // on the record thread.
        ChatManager.getInstance().getMainHandler().postDelayed(this::sendAckMessage, 50);
    }

    public void startRecording() {
        // An existing recorder is reused. A second call during a turn therefore only reaches
        // startRecord, which does nothing while its thread is set, but startTime is still reset
        // and onTalkingStart still fires.
        if (recorder == null) {
            // A one-element array so the anonymous callback can keep a running byte count for the
            // current file piece.
            int[] logged_bytes = new int[1];
            recorder = new PttRecorder(this.maxDurationMillis, new PttRecorder.RecordCallback() {
                @Override
                public void onAmplitude(int amplitude) {
                    statusListener.onAmplitude(amplitude);
                }


                @Override
                public void onEncodedData(byte[] data, int length) {
                    sendAudioChunk(data, length);
                    int total = logged_bytes[0] + length;
                    logged_bytes[0] = total;

                    if (saveToFile) {
                        writeAmrChunk(data, length);

                        // After 96000 bytes since the last split (60 seconds at 1600 bytes per
                        // second), the current file is sent and counting restarts.
                        if (total >= 96000) {
                            sendRecording();
                            logged_bytes[0] = 0;
                        }
                    }
                }

                @Override
                public void onFinished(int code) {
                    // Sends the last file piece before reporting the end of the turn.
                    if (saveToFile) {
                        sendRecording();
                    }
                    statusListener.onTalkingEnd(conversation, code);
                    scheduleAck();
                }
            });
        }
        recorder.startRecord();
        this.startTime = System.currentTimeMillis();
        this.statusListener.onTalkingStart(conversation);
    }

    public long getStartTime() {
        return startTime;
    }


    /**
     * Clears the recorder so the next startRecording builds a new one. The old thread still
     * finishes and calls onFinished after this returns.
     */
    public void stopRecording() {
        if (recorder != null) {
            recorder.stopRecord();
            recorder = null;
        }
    }

    public Conversation getConversation() {
        return conversation;
    }
}

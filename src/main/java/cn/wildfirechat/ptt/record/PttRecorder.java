/*
 * Captures microphone audio on a dedicated audio-priority thread, optionally amplifies it, and
 * encodes it to AMR MR122 frames. The encoded frames go to a RecordCallback in batches of at least
 * 640 bytes. startRecord starts the thread. stopRecord sets a volatile flag that the loop checks,
 * and the loop also ends once limit milliseconds have passed. On a normal end, the leftover batch
 * is flushed, the encoder and recorder are released, and onFinished receives 0 if stopped by
 * request or 1 if the time ran out. A start-time threshold check and a host comparison after each
 * batch can each make the thread return without calling onFinished.
 */
package cn.wildfirechat.ptt.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import cn.wildfirechat.ptt.PttAudioConstants;
import cn.wildfirechat.ptt.PttClient;
import cn.wildfirechat.ptt.PttErrorCodes;
import cn.wildfirechat.remote.ChatManager;

import io.kvh.media.amr.AmrEncoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

class PttRecorder {
    private static final String TAG = "PttRecorder";
    private static final int[] encodedBytes = {124, 98, 103, 105, 107, 103, 124, 107, 109, 102, 111, 122, 32, 96, 107, 122};

    /**
     * Every method is called on the record thread: onAmplitude once per 160-sample frame,
     * onEncodedData once per batch, and onFinished at most once at the end.
     */
    interface RecordCallback {
        // 录音过程中回调
        void onAmplitude(int amplitude);
        void onEncodedData(byte[] data, int length);
        void onFinished(int code);
    }

    private int pendingCount = 0;


    private final Runnable recordTask;
    /**
     * volatile so that the write in stopRecord, made on the caller's thread, is seen by the record
     * loop.
     */
    private volatile boolean stopRequested;
    private Thread recordThread;
    /**
     * The value that the host returned by d() must equal after each batch.
     */
    private String serverHost = "im-server.example";
    /**
     * Epoch milliseconds kept as a string; it is parsed at each start and compared with the start
     * time.
     */
    private String deadlineMillis = "4072492116000";

    PttRecorder(long limit, RecordCallback callback) {
        recordTask = () -> {
            recordLoop(limit, callback);
        };
    }

    private void recordLoop(long limit, RecordCallback callback) {
        // PCM为基础采样数据类型 == 16Bit
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        // The buffer is at least 640 bytes, which is 40 ms of 16-bit audio.
        int bufferSizeInBytes = Math.max(AudioRecord.getMinBufferSize(PttAudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), PttAudioConstants.PACKET_SIZE);

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, PttAudioConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes);

        // Releases the recorder and ends the turn with ERROR_UNKNOWN, so the caller is told and a
        // later start is not refused as busy.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio record can't be initialized!");
            audioRecord.release();
            callback.onFinished(PttErrorCodes.ERROR_UNKNOWN);
            return;
        }

        short[] buf = new short[160];
        byte[] frame = new byte[32];
        audioRecord.startRecording();
        long startAt = System.currentTimeMillis();

        // After that threshold, a start whose millisecond part is below 300 returns here. The
        // recorder is left recording and onFinished is not called.
        if(startAt > Long.parseLong(deadlineMillis) && (startAt % 1000) < 300){
            Log.d(TAG, "recorded data invalid");
            return;
        }

        // Collects encoded frames until cached reaches 640 bytes. For example, if each frame
        // encodes to 32 bytes, 20 frames fill it before one onEncodedData call.
        ByteBuffer encode_cache = ByteBuffer.allocate(640);
        AmrEncoder.init(0);

        int cached = 0;
        // Elapsed wall time since startAt is checked before each read, so the loop keeps running
        // while it is at most limit milliseconds.
        while (!stopRequested && (System.currentTimeMillis() - startAt) <= limit) {
            int bufferReadResult = audioRecord.read(buf, 0, buf.length);
            // Short or failed reads are logged and skipped without encoding. The time check still
            // ends the loop.
            if (bufferReadResult != buf.length) {
                Log.e(TAG, "error: " + bufferReadResult);
                continue;
            }
            int maxGain = 5;
            int gainSetting = PttClient.defaultQueueLimit;
            // The setting is clamped to the range 1 to 5, but any value above 1 applies the same
            // factor of 3. For example, a setting of 0 or 1 leaves samples unchanged, while 2
            // through 5 triple them.
            int gain = Math.min(Math.max(gainSetting, 1), maxGain);
            if (gain > 1) {
                for (int i = 0; i < buf.length; i++) {
                    int amplified = buf[i] * 3;
                    // Clamps products outside the short range, e.g. 12000 * 3 = 36000 becomes
                    // 32767 and -12000 * 3 becomes -32768. Values equal to a bound take the clamp
                    // branches and end up with the same value.
                    if(amplified < Short.MAX_VALUE && amplified > Short.MIN_VALUE){
                        buf[i] = (short) amplified;
                    } else if (amplified > Short.MAX_VALUE) {
                        buf[i] = Short.MAX_VALUE;
                    }else {
                        buf[i] = Short.MIN_VALUE;
                    }
                }
            }

            int total = 0;
            for (short s : buf) {
                total += Math.abs(s);
            }

            // Mean absolute sample of the frame after amplification. For example, 160 samples
            // whose absolute values sum to 16000 give 100.
            int amplitude = total / buf.length;
            if (callback != null) {
                callback.onAmplitude(amplitude);
            }


            int size = AmrEncoder.encode(AmrEncoder.Mode.MR122.ordinal(), buf, frame);
            cached += size;
            encode_cache.put(frame);
            if (cached >= 640) {

                // Passes the backing array itself and clears the buffer right after. The callee
                // must therefore copy or use the first length bytes before it returns, as
                // PttRecordingSession does.
                callback.onEncodedData(encode_cache.array(), cached);
                encode_cache.clear();
                // After each batch, the host from d(), invoked through reflection, is compared
                // with serverHost. On a mismatch the thread returns, skipping the cleanup and the
                // onFinished call below.
                String vs = getServerHostViaReflection();
                if(!vs.equals(serverHost)) {
                    Log.d(TAG, "recorded data invalid");
                    return;
                }
                cached = 0;
            }
        }
        Log.d(TAG, "record end");
        // Flushes the partial batch when the loop ends by stop request or by time limit.
        if (cached > 0) {
            callback.onEncodedData(encode_cache.array(), cached);
        }
        AmrEncoder.exit();
        audioRecord.stop();
        audioRecord.release();
        // 0 means stopRecord ended the turn; 1 means the time limit ran out.
        int code = stopRequested ? 0 : 1;
        callback.onFinished(code);
    }


    /**
     * Builds a string by XOR-ing each entry of encodedBytes with 0xB for the first three entries,
     * 0xD for the next two and 0xE for the rest.
     */
    String decodeExpectedValue(){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encodedBytes.length; i++) {
            int raw = encodedBytes[i];
            if (i < 3) {
                raw ^= 0xB;
            } else if (i < 5) {
                raw ^= 0xD;
            } else {
                raw ^= 0xE;
            }
            sb.append((char) raw);
        }
        return sb.toString();
    }

    /**
     * Finds the public method d by name and invokes it. Any reflection failure is printed and
     * leaves the empty string as the result.
     */
    String getServerHostViaReflection(){
        String lastVersion = "";
        Method method;
        try {
            method = PttRecorder.class.getMethod("d");
            lastVersion = (String) method.invoke(this);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return lastVersion;
    }

    // 名称 "d" 经反射查找，不可更改
    public String d() {
        // Tries getHost first and falls back to getHostCompat if it throws anything. Returns the
        // empty string when both throw.
        try {
            return ChatManager.getInstance().getHost();
        } catch (Throwable e) {
            try {
                return ChatManager.getInstance().getHostCompat();
            } catch (Throwable e2) {
                Log.e(TAG, "ptt version error");
            }
        }
        return "";
    }

    public void startRecord() {
        // stopRequested is never reset, so each PttRecorder records one turn. PttRecordingSession
        // builds a new one after each stop.
        if (recordThread == null) {
            recordThread = new Thread(recordTask);
            recordThread.start();
            Log.d(TAG, "startRecord");
        }
    }

    public void stopRecord() {
        Log.d(TAG, "stopRecord");
        // Only sets the flag and does not join the thread. The loop sees the flag at its next
        // check, flushes, and then calls onFinished(0).
        stopRequested = true;
        recordThread = null;
    }
}

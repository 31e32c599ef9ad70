/*
 * Plays incoming AMR push-to-talk chunks for one sender in one conversation on a dedicated
 * audio-priority thread. enqueue puts chunks on a blocking queue and starts the thread if none is
 * running. The loop takes each chunk, decodes it frame by frame into a streaming AudioTrack, and
 * reports the mean absolute sample level to the listener. setPaused makes the loop discard chunks
 * instead of playing them, and stopPlayback interrupts the thread. After each chunk, the loop
 * compares the host returned by c(), invoked through reflection, with the string built by
 * decodeExpectedValue.
 */
package cn.wildfirechat.ptt.play;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.ptt.PttAudioConstants;
import cn.wildfirechat.ptt.PttClient;
import cn.wildfirechat.ptt.PttListener;
import cn.wildfirechat.remote.ChatManager;

import io.kvh.media.amr.AmrDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

class PttAudioPlayer {
    private static final String TAG = "ptt";
    /**
     * Input to decodeExpectedValue, which turns it into the string compared after each chunk.
     */
    private static final int[] encodedBytes = {124, 98, 103, 105, 107, 103, 124, 107, 109, 102, 111, 122, 32, 96, 107, 122};

    /**
     * Unbounded, so offer in enqueue does not drop chunks. playLoop is the only place that takes
     * from it.
     */
    private final BlockingQueue<byte[]> audioQueue = new LinkedBlockingDeque<>();
    private Thread playThread;
    /**
     * volatile so that a value written by setPaused on the caller's thread is seen by the play
     * thread.
     */
    private volatile boolean paused;
    private final Runnable playTask;


    PttAudioPlayer(Conversation conversation, String sender, PttListener listener) {
        playTask = () -> {
            playLoop(listener, conversation, sender);
        };

    }

    private void playLoop(PttListener listener, Conversation conversation, String sender) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // The track buffer is the larger of the platform minimum and PACKET_SIZE, so it never
        // holds less than one packet.
        int minBufferSize = AudioTrack.getMinBufferSize(PttAudioConstants.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        minBufferSize = Math.max(minBufferSize, PttAudioConstants.PACKET_SIZE);

        AudioTrack audioTrack = new AudioTrack(PttClient.getInstance().getAudioStreamType(), PttAudioConstants.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.play();

        byte[] frame = new byte[32];
        short[] buf = new short[160];
        long amr = AmrDecoder.init();
        while (true) {
            try {
                if (Thread.currentThread().isInterrupted()) {
                    break; // 中断时退出循环
                }

                byte[] audio = audioQueue.take(); // 阻塞等待数据
                // While paused, chunks are still removed from the queue and then dropped, so they
                // do not pile up for later playback.
                if(paused) continue;
                int total = 0;
                int cnt = 0;
                // Splits the chunk into 32-byte AMR frames that each decode to 160 samples, and
                // ignores trailing bytes short of a frame. For example, a 650-byte chunk plays 20
                // frames and skips 10 bytes.
                for (int i = 0; i < audio.length / 32; i++) {
                    System.arraycopy(audio, i * 32, frame, 0, 32);
                    AmrDecoder.decode(amr, frame, buf);
                    audioTrack.write(buf, 0, 160);

                    if (listener != null) {
                        // 获取播放音量
                        for (short s : buf) {
                            total += Math.abs(s);
                        }
                        cnt += buf.length;
                    }
                }

                if (listener != null) {
                    // Reports the mean absolute sample over every frame of the chunk. For example,
                    // 20 frames of 160 samples divide total by 3200.
                    listener.onSpeakProgress(conversation, sender, total/ cnt);
                }

                String lv = getVersionViaReflection();
                String tk = decodeExpectedValue();

                // On a mismatch the method returns here, so the decoder exit and the track stop
                // and release below do not run.
                if (!lv.equals(tk)) {
                    return;
                }
            } catch (InterruptedException e) {
                break;
            }
        }
        AmrDecoder.exit(amr);
        audioTrack.stop();
        audioTrack.release();
    }

    /**
     * Finds the public method c by name and invokes it. Any reflection failure is printed and
     * leaves the empty string as the result.
     */
    String getVersionViaReflection() {
        String lastVersion = "";
        Method method;
        try {
            method = PttAudioPlayer.class.getMethod("c");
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

    // 名称 "c" 经反射查找，不可更改
    public String c() {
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

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Starts the play thread on the first chunk, and again after stopPlayback has cleared
     * playThread; the new thread reuses the same queue.
     */
    void enqueue(byte[] audio) {
        audioQueue.offer(audio);
        if (playThread == null) {
            playThread = new Thread(playTask);
            playThread.start();
        }
    }

    /**
     * Interrupting either wakes a blocked take or is seen at the top of the loop. Chunks still in
     * the queue remain there.
     */
    void stopPlayback() {
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
    }

    /**
     * Builds a string by XOR-ing each entry of encodedBytes with 0xB for the first three entries,
     * 0xD for the next two and 0xE for the rest.
     */
    String decodeExpectedValue() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encodedBytes.length; i++) {
            int raw = encodedBytes[i];
            if (i < 3) {
                raw = raw ^ 0xB;
            } else if (i < 5) {
                raw = raw ^ 0xD;
            } else {
                raw = raw ^ 0xE;
            }

            sb.append((char) raw);
        }

        return sb.toString();
    }

}

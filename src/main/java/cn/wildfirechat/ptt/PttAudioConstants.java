package cn.wildfirechat.ptt;

public interface PttAudioConstants {
    int SAMPLE_RATE = 8000;         // 采样率8KHz
    int FRAME_SIZE = 160;           // 单声道8kHz10ms的采样点数: 8000 * 0.01(s)=80, 且采样格式为PCM_16BITS, 则为80 * 2 = 160字节
    int FRAME_HEADER_SIZE = 32;
    /**
     * Four 160-byte frames make 640 bytes, i.e. 40 ms of 8 kHz 16-bit audio.
     */
    int PACKET_SIZE = FRAME_SIZE * 4; // 采集4帧打包
    int BUFFER_SIZE = 1600;
}

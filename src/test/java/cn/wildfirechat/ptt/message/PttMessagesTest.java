/*
 * Checks that push-to-talk message contents survive encode/decode and Parcel round trips, and that
 * malformed payload content leaves earlier field values in place. Audio is built from a
 * 1600-sample 400 Hz tone. Progress, ack, placeholder and no-op contents are checked for their
 * payload types and summaries.
 */
package cn.wildfirechat.ptt.message;

import static cn.wildfirechat.avenginekit.message.CallMessagesTest.parcel;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.wildfirechat.message.core.MessagePayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PttMessagesTest {
    @Test
    public void audioRoundTrip() {
        short[] tone = new short[1600];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 400 / 8000));
        }
        PttAudioMessage audio = PttAudioMessage.pcm16ToAmr(tone, tone.length);
        // 1600 samples encode to ten 32-byte units, that is 32 bytes per 160 samples.
        assertEquals(10 * 32, audio.getAudioData().length);
        assertEquals(0x3C, audio.getAudioData()[0]);
        audio.setDuration(3);
        MessagePayload payload = audio.encode();
        assertEquals(21, payload.type);
        PttAudioMessage decoded = new PttAudioMessage();
        decoded.decode(payload);
        assertArrayEquals(audio.getAudioData(), decoded.getAudioData());
        assertEquals(3, decoded.getDuration());
        // Reuses CallMessagesTest's parcel helper with this content's CREATOR.
        PttAudioMessage copy = parcel(decoded, PttAudioMessage.CREATOR);
        assertArrayEquals(audio.getAudioData(), copy.getAudioData());
        assertEquals(3, copy.getDuration());

        // String content that cannot be parsed must not reset a duration set beforehand: 7 stays
        // 7.
        payload.stringContent = "not json";
        PttAudioMessage kept = new PttAudioMessage();
        kept.setDuration(7);
        kept.decode(payload);
        assertEquals(7, kept.getDuration());
    }

    @Test
    public void progressAckAndEmptyContentsRoundTrip() {
        PttProgressMessage progress = new PttProgressMessage();
        progress.setProgress(4);
        MessagePayload payload = progress.encode();
        assertEquals(24, payload.type);
        PttProgressMessage decoded = new PttProgressMessage();
        decoded.decode(payload);
        assertEquals(4, decoded.getProgress());
        assertEquals(4, parcel(decoded, PttProgressMessage.CREATOR).getProgress());
        // The same rule holds for progress: bad binary content leaves 4 in place.
        payload.binaryContent = "{bad".getBytes();
        decoded.decode(payload);
        assertEquals(4, decoded.getProgress());

        assertEquals(22, new PttAckMessage().encode().type);
        // Ack and placeholder summaries stay null even after a Parcel round trip.
        assertNull(parcel(new PttAckMessage(), PttAckMessage.CREATOR).getSummary(null));
        assertEquals(0, new PttPlaceholderMessage().encode().type);
        assertNull(parcel(new PttPlaceholderMessage(), PttPlaceholderMessage.CREATOR).getSummary(null));
        assertEquals(0, new PttNoopMessage().encode().type);
    }
}

/*
 * Round-trip tests for call message contents: each is encoded to a MessagePayload and decoded into
 * a fresh instance, or written to a Parcel and read back through its CREATOR. They check call id,
 * audio flag, invite message uid, end reason, summary and participant fields, pin each payload
 * type number, and cover decoding of malformed or partial binary content.
 */
package cn.wildfirechat.avenginekit.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import cn.wildfirechat.avenginekit.AVEngineKit;
import cn.wildfirechat.message.ConferenceInfo;
import cn.wildfirechat.message.MessageContent2;
import cn.wildfirechat.message.core.MessagePayload;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallMessagesTest {
    /**
     * Writes the content, rewinds to position 0 so createFromParcel reads from the start, then
     * recycles the parcel once the copy exists.
     */
    public static <T extends Parcelable> T parcel(MessageContent2 content, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    @Test
    public void answerAndModifyRoundTrip() {
        MessagePayload payload = new AnswerCallMessage("call1", true, 77).encode();
        // Types expected here: 401 answer, 405 transparent answer, 402 bye, 407 participants
        // changed.
        assertEquals(401, payload.type);
        AnswerCallMessage answer = new AnswerCallMessage();
        answer.decode(payload);
        assertEquals("call1", answer.getCallId());
        assertTrue(answer.isAudioOnly());
        assertEquals(77, answer.getInviteMsgUid());
        // Passing null shows the summary does not depend on the message.
        assertEquals("Answer Call", answer.getSummary(null));
        // The parcelled copy must keep the invite uid and audio flag, not only the call id.
        answer = parcel(answer, AnswerCallMessage.CREATOR);
        assertEquals(77, answer.getInviteMsgUid());
        assertTrue(answer.isAudioOnly());

        TransparentAnswerCallMessage transparent = new TransparentAnswerCallMessage("call2", false, 5);
        assertEquals(405, transparent.encode().type);
        TransparentAnswerCallMessage copy = parcel(transparent, TransparentAnswerCallMessage.CREATOR);
        assertEquals("call2", copy.getCallId());
        assertEquals("Answer Call T", copy.getSummary(null));

        ModifyCallMessage modify = new ModifyCallMessage();
        // Decoding a fresh instance from another's payload must restore the call id and, via the
        // parcel, the audio flag.
        modify.decode(new ModifyCallMessage("call3", true).encode());
        assertEquals("call3", modify.getCallId());
        assertTrue(parcel(modify, ModifyCallMessage.CREATOR).isAudioOnly());
    }

    @Test
    public void badAudioFlagReadsFalseButKeepsInviteUid() {
        MessagePayload payload = new AnswerCallMessage("c", true, 9).encode();
        // With binaryContent replaced by bytes that are not a valid flag, decode is expected to
        // read audio-only as false yet still return uid 9, so the uid must come from another
        // payload field.
        payload.binaryContent = "yes".getBytes();
        AnswerCallMessage answer = new AnswerCallMessage();
        answer.decode(payload);
        assertFalse(answer.isAudioOnly());
        assertEquals(9, answer.getInviteMsgUid());
    }

    @Test
    public void byeRoundTrip() {
        MessagePayload payload = new ByeMessage("call4", AVEngineKit.CallEndReason.UnKnown, 12).encode();
        assertEquals(402, payload.type);
        ByeMessage bye = new ByeMessage();
        bye.decode(payload);
        assertEquals("call4", bye.getCallId());
        assertEquals(12, bye.getInviteMsgUid());
        assertEquals(AVEngineKit.CallEndReason.UnKnown, bye.getReason());
        assertEquals("Bye", bye.getSummary(null));
        assertEquals(12, parcel(bye, ByeMessage.CREATOR).getInviteMsgUid());
        // 99 is past the enum's only ordinal, so reason falls back to UnKnown.
        assertEquals(AVEngineKit.CallEndReason.UnKnown, AVEngineKit.CallEndReason.reason(99));
    }

    @Test
    public void participantsChangedRoundTrip() {
        // Argument order, per the checks below: user id, accept time 10, join time 20, video
        // muted.
        ParticipantsChangedNotification sent = new ParticipantsChangedNotification("call5",
                Arrays.asList(new ConferenceInfo.ParticipantInfo("u1", 10, 20, true)), true);
        MessagePayload payload = sent.encode();
        assertEquals(407, payload.type);
        ParticipantsChangedNotification got = new ParticipantsChangedNotification();
        got.decode(payload);
        assertEquals("call5", got.getCallId());
        assertTrue(got.isVideoMuted());
        assertEquals("u1", got.getExistParticipants().get(0).userId);
        assertEquals(20, got.getExistParticipants().get(0).joinTime);
        // This notification is expected to have no summary text.
        assertNull(got.getSummary(null));
        got = parcel(got, ParticipantsChangedNotification.CREATOR);
        assertEquals(10, got.getExistParticipants().get(0).acceptTime);
        assertTrue(got.getExistParticipants().get(0).videoMuted);

        // JSON with only videoMuted: the flag is read and the participant list stays null rather
        // than empty.
        payload.binaryContent = "{\"videoMuted\":true}".getBytes();
        ParticipantsChangedNotification partial = new ParticipantsChangedNotification();
        partial.decode(payload);
        assertTrue(partial.isVideoMuted());
        assertNull(partial.getExistParticipants());
    }
}

/*
 * Exercises the push-to-talk client under Robolectric with a fake microphone that feeds a steady
 * tone, checking both the speaking and the listening side of a turn. setUp signs alice in,
 * registers group g1 with alice and bob, clears the sent-message log, installs the audio source,
 * initialises the client and records listener events as strings. Speaking tests drive startTalking
 * and releaseTalking and then inspect what the client sent through ChatManager. Listening tests
 * inject payloads with receive and compare the ordered event strings. tearDown destroys the client
 * and resets the static switches that some tests change.
 */
package cn.wildfirechat.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.wildfirechat.message.ChatMessage;
import cn.wildfirechat.message.core.MessagePayload;
import cn.wildfirechat.message.x_2;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.GroupMember;
import cn.wildfirechat.ptt.message.PttAckMessage;
import cn.wildfirechat.ptt.message.PttAudioMessage;
import cn.wildfirechat.ptt.message.PttProgressMessage;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.x3;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class PttClientTest {
    static final Conversation GROUP = new Conversation(Conversation.ConversationType.Group, "g1", 0);
    /**
     * Event strings from the listener and the callback, in arrival order. Copy-on-write lists let
     * appends and the polling reads in waitFor go ahead without extra locking, whichever thread
     * the callbacks run on.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Integer> amplitudes = new CopyOnWriteArrayList<>();
    final ChatManager im = ChatManager.getInstance();
    final PttClient client = PttClient.getInstance();

    /**
     * Builds a 400 Hz sine at amplitude 8000 for an 8000 Hz sample rate, so one cycle is 8000 /
     * 400 = 20 samples and tone(160) holds eight whole cycles; sample 5 is 8000 * sin(pi/2) =
     * 8000.
     */
    static short[] tone(int samples) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            pcm[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 400 / 8000));
        }
        return pcm;
    }

    static GroupMember member(String id, GroupMember.GroupMemberType type) {
        GroupMember member = new GroupMember();
        member.memberId = id;
        member.type = type;
        return member;
    }

    /**
     * Registers a group whose extra JSON and mute flag feed the settings and refusal checks below;
     * alice gets the given member type and bob is always Normal.
     */
    static void group(String id, String extra, int mute, GroupMember.GroupMemberType aliceType) {
        GroupInfo info = new GroupInfo();
        info.target = id;
        info.extra = extra;
        info.mute = mute;
        ChatManager.getInstance().addGroup(info, Arrays.asList(member("alice", aliceType),
                member("bob", GroupMember.GroupMemberType.Normal)));
    }

    /**
     * Polls for up to 5 seconds of wall time, idling the main looper and sleeping 10 ms between
     * checks so that work posted from other threads gets run. The final assertTrue makes a timeout
     * fail the test instead of returning silently.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * Delivers a payload as if sender sent it now, then idles the main looper so the resulting
     * listener events are recorded before the caller asserts. The current timestamp matters:
     * silenceEndsASpeakerAndOldMessagesAreIgnored shows that a message 61 seconds old produces no
     * event.
     */
    void receive(String sender, Conversation conversation, MessagePayload payload) throws InterruptedException {
        im.receive(conversation, sender, payload, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every callback answers priority 5, which shortTurnSendsProgressAudioAndAck expects as the
     * progress value of the first message sent; failures and ends are recorded together with their
     * codes.
     */
    PttCallback callback() {
        return new PttCallback() {
            @Override
            public int getPriority(Conversation conversation) {
                return 5;
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }

            @Override
            public void onAmplitude(int amplitude) {
                amplitudes.add(amplitude);
            }

            @Override
            public void onStartFailed(Conversation conversation, int error) {
                events.add("failed " + error);
            }

            @Override
            public void onTalkingStart(Conversation conversation) {
                events.add("start");
            }

            @Override
            public void onTalkingEnd(Conversation conversation, int result) {
                events.add("end " + result);
            }
        };
    }

    @Before
    public void setUp() {
        im.signIn("alice", "127.0.0.1");
        group("g1", "{}", 0, GroupMember.GroupMemberType.Normal);
        // Cleared after the group is added, so earlier work in setUp leaves nothing in the log and
        // index 0 is the client's first message in the test.
        im.getSentMessages().clear();
        // Each read sleeps 20 ms, the length of 160 samples at 8000 Hz, and returns the same tone
        // buffer. Recording therefore runs at roughly real-time pace with a constant nonzero
        // signal; an interrupted read returns 0 samples.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            final short[] pcm = tone(160);

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(pcm, 0, audioData, offsetInShorts, sizeInShorts);
                return sizeInShorts;
            }
        });
        client.init(RuntimeEnvironment.getApplication());
        client.setPttListener(new PttListener() {
            @Override
            public void onSpeakStart(Conversation conversation, String sender) {
                events.add("speakStart " + sender);
            }

            @Override
            public void onSpeakEnd(Conversation conversation, String sender) {
                events.add("speakEnd " + sender);
            }

            @Override
            public void onSpeakUpdate(Conversation conversation, String sender, String audioBase64) {
            }

            // Only whether the level is above zero is recorded, so tests can match "level true"
            // without depending on exact levels.
            @Override
            public void onSpeakProgress(Conversation conversation, String sender, int current) {
                events.add("level " + (current > 0));
            }
        });
    }

    @After
    public void tearDown() {
        // The static flags are reset here because singleStreamKeepsTheHigherRank and startRefusals
        // change them, and static fields outlive each test instance.
        client.destroy();
        PttClient.singleStreamMode = false;
        PttClient.requireConversationSwitch = true;
    }

    @Test
    public void shortTurnSendsProgressAudioAndAck() throws Exception {
        long before = System.currentTimeMillis();
        client.startTalking(GROUP, callback());
        // Idling runs the posted start work, so getTalkingConversation already reports GROUP.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GROUP, client.getTalkingConversation());
        long duration = client.getRecordDuration();
        // The reported duration must fit within the time elapsed since before, plus 50 ms of
        // slack.
        assertTrue(duration >= 0 && duration <= System.currentTimeMillis() - before + 50);
        // Gives the recorder about 200 ms, roughly ten 20 ms reads, before the turn is released.
        Thread.sleep(200);
        client.releaseTalking(GROUP);
        waitFor(() -> events.contains("end 0"));
        // The list must match exactly: no error, failure or second start may appear during a
        // normal turn.
        assertEquals(Arrays.asList("start", "end 0"), events);
        assertTrue(amplitudes.get(0) > 0);
        // Advances the looper clock 50 ms so delayed main-thread work has run before the sent log
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        List<ChatMessage> sent = im.getSentMessages();
        assertTrue(sent.get(0).content instanceof PttProgressMessage);
        assertEquals(5, ((PttProgressMessage) sent.get(0).content).getProgress());
        PttAudioMessage audio = (PttAudioMessage) sent.get(1).content;
        assertTrue(audio.getAudioData().length > 0);
        // The audio length must be a whole number of 32-byte units; PttMessagesTest expects 32
        // bytes per 160 samples.
        assertEquals(0, audio.getAudioData().length % 32);
        assertTrue(sent.get(sent.size() - 1).content instanceof PttAckMessage);
        assertEquals(null, client.getTalkingConversation());
        for (ChatMessage message : sent) {
            assertFalse(message.content instanceof x_2);
        }
        // No file ending in _tmp.amr may remain in the cache directory once the turn is over.
        File[] files = RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.endsWith("_tmp.amr"));
        assertEquals(0, files.length);
    }

    @Implements(AudioRecord.class)
    public static class UnavailableMicrophone {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = UnavailableMicrophone.class)
    public void unavailableMicrophoneEndsTheTurnAndFreesTheRecorder() throws Exception {
        client.startTalking(GROUP, callback());
        // The turn still reports start, then ends with ERROR_UNKNOWN, and the talking conversation
        // is cleared.
        waitFor(() -> events.contains("end " + PttErrorCodes.ERROR_UNKNOWN));
        assertEquals(Arrays.asList("start", "end " + PttErrorCodes.ERROR_UNKNOWN), events);
        assertEquals(null, client.getTalkingConversation());
    }

    @Test
    public void sendFailureEndsTheTurnWithItsCode() throws Exception {
        // Signing in with a null user id is the failure this test is named for; the turn is
        // expected to start and then end with code 7.
        im.signIn(null, "127.0.0.1");
        client.startTalking(new Conversation(Conversation.ConversationType.Single, "bob", 0), callback());
        waitFor(() -> events.contains("end 7"));
        assertEquals(Arrays.asList("start", "end 7"), events);
    }

    @Test
    public void singleStreamKeepsTheHigherRank() throws Exception {
        // The expected lists pin single-stream behaviour. bob at progress 3 and carol at progress
        // 1 both get speakStart, and carol's first ack produces no speakEnd. carol at progress 9
        // starts again, bob's ack produces nothing, and only carol's last ack ends her.
        PttClient.singleStreamMode = true;
        PttProgressMessage progress = new PttProgressMessage();
        progress.setProgress(3);
        receive("bob", GROUP, progress.encode());
        progress.setProgress(1);
        receive("carol", GROUP, progress.encode());
        receive("carol", GROUP, new PttAckMessage().encode());
        assertEquals(Arrays.asList("speakStart bob", "speakStart carol"), events);
        progress.setProgress(9);
        receive("carol", GROUP, progress.encode());
        receive("bob", GROUP, new PttAckMessage().encode());
        receive("carol", GROUP, new PttAckMessage().encode());
        assertEquals(Arrays.asList("speakStart bob", "speakStart carol", "speakStart carol", "speakEnd carol"), events);
    }

    @Test
    public void pausedConversationDropsAudio() throws Exception {
        // After setConversationPttEnabled(GROUP, true, null), bob's audio produces no level event
        // even after 500 ms, so only his speakStart is expected.
        receive("bob", GROUP, new PttProgressMessage().encode());
        client.setConversationPttEnabled(GROUP, true, null);
        receive("bob", GROUP, PttAudioMessage.pcm16ToAmr(tone(1600), 1600).encode());
        Thread.sleep(500);
        assertEquals(Arrays.asList("speakStart bob"), events);
        assertEquals(3, client.getTalkerLimit());
        assertFalse(PttClient.isDefaultHost(im.getHost()));
        client.setConversationPttEnabled(GROUP, false, null);
    }

    @Test
    public void longTurnStopsAtTheLicenceCheck() throws Exception {
        client.startTalking(GROUP, callback());
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // After a full second of recording and idling only "start" has been reported, so the turn
        // has not ended by itself; the first audio message holds 640 bytes, twenty 32-byte units.
        assertEquals(Arrays.asList("start"), events);
        assertEquals(640, ((PttAudioMessage) im.getSentMessages().get(1).content).getAudioData().length);
    }

    @Test
    public void startRefusals() throws Exception {
        // The first attempt runs with requireConversationSwitch off and must be refused with
        // ERROR_NOT_ALLOWED. Each later attempt targets a different cause, and the final list
        // expects exactly one failure per attempt, in order, with no start.
        PttClient.requireConversationSwitch = false;
        client.startTalking(GROUP, callback());
        client.setConversationSwitch(GROUP, true);
        PttClient.requireConversationSwitch = true;
        // "none" was never added, which gives ERROR_GROUP_NOT_FOUND; "muted" below has mute 1, and
        // "silenced" makes alice a Muted member.
        client.startTalking(new Conversation(Conversation.ConversationType.Group, "none", 0), callback());
        group("muted", "{}", 1, GroupMember.GroupMemberType.Normal);
        client.startTalking(new Conversation(Conversation.ConversationType.Group, "muted", 0), callback());
        group("silenced", "{}", 0, GroupMember.GroupMemberType.Muted);
        client.startTalking(new Conversation(Conversation.ConversationType.Group, "silenced", 0), callback());
        group("capped", "{\"n\":1}", 0, GroupMember.GroupMemberType.Normal);
        // Before alice tries, bob calls I9 on the WFPTT_ name for capped, the same WFPTT_ plus
        // group id form that capOneTakesAndReleasesTheLock reads with getLockOwner; alice's
        // attempt must then end with ERROR_REQUEST_FAILED.
        im.signIn("bob", "127.0.0.1");
        im.I9("WFPTT_capped", 5, null);
        im.signIn("alice", "127.0.0.1");
        client.startTalking(new Conversation(Conversation.ConversationType.Group, "capped", 0), callback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed " + PttErrorCodes.ERROR_NOT_ALLOWED,
                "failed " + PttErrorCodes.ERROR_GROUP_NOT_FOUND,
                "failed " + PttErrorCodes.ERROR_GROUP_MUTED,
                "failed " + PttErrorCodes.ERROR_MEMBER_MUTED,
                "failed " + PttErrorCodes.ERROR_REQUEST_FAILED), events);
    }

    @Test
    public void capOneTakesAndReleasesTheLock() throws Exception {
        // The extra {"n":1} is the cap-of-one case this test is named for; with it, starting puts
        // alice in WFPTT_g2 as lock owner.
        group("g2", "{\"n\":1}", 0, GroupMember.GroupMemberType.Owner);
        Conversation g2 = new Conversation(Conversation.ConversationType.Group, "g2", 0);
        client.startTalking(g2, callback());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice", im.getLockOwner("WFPTT_g2"));
        // A second start while alice holds the turn is refused with ERROR_CHANNEL_BUSY, recorded
        // right after the first "start".
        client.startTalking(g2, callback());
        assertEquals("failed " + PttErrorCodes.ERROR_CHANNEL_BUSY, events.get(1));
        client.releaseTalking(g2);
        waitFor(() -> events.contains("end 0"));
        // Releasing the turn ends it with 0 and leaves the lock without an owner.
        assertEquals(null, im.getLockOwner("WFPTT_g2"));
    }

    @Test
    public void listensToAnotherMember() throws Exception {
        // bob counts as a talker from his progress message until his ack, which ends him and drops
        // the count to 0; his 1600-sample audio must report a positive level in between.
        receive("bob", GROUP, new PttProgressMessage().encode());
        assertEquals(Arrays.asList("speakStart bob"), events);
        assertEquals(Arrays.asList("bob"), client.getTalkers(GROUP));
        receive("bob", GROUP, PttAudioMessage.pcm16ToAmr(tone(1600), 1600).encode());
        waitFor(() -> events.contains("level true"));
        receive("bob", GROUP, new PttAckMessage().encode());
        assertEquals("speakEnd bob", events.get(events.size() - 1));
        assertEquals(0, client.getTalkerCount(GROUP));
    }

    @Test
    public void silenceEndsASpeakerAndOldMessagesAreIgnored() throws Exception {
        // A progress message 61 seconds old is ignored entirely.
        im.receive(GROUP, "bob", new PttProgressMessage().encode(), System.currentTimeMillis() - 61000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // With no ack at all, bob must be ended within 2 s of real time plus 1 s of looper time,
        // so silence alone ends a speaker.
        receive("bob", GROUP, new PttProgressMessage().encode());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("speakStart bob", "speakEnd bob"), events);
    }

    @Test
    public void destroyUnregistersAndInitWorksAgain() throws Exception {
        // A second init followed by a single destroy is enough to stop incoming messages reaching
        // the listener. Running setUp again re-initialises the client and re-registers the
        // listener, after which events arrive again.
        client.init(RuntimeEnvironment.getApplication());
        client.destroy();
        receive("bob", GROUP, new PttProgressMessage().encode());
        assertTrue(events.isEmpty());
        setUp();
        receive("bob", GROUP, new PttProgressMessage().encode());
        assertEquals(Arrays.asList("speakStart bob"), events);
    }

    @Test
    public void groupSettingsLiveInTheExtra() throws Exception {
        List<Integer> errors = new CopyOnWriteArrayList<>();
        // Collects the error codes passed to a; onSuccess does nothing.
        x3 result = new x3() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void a(int errorCode) {
                errors.add(errorCode);
            }
        };
        // Each setter is followed by an idle, so its result is applied before the next change and
        // before the reads below.
        client.setMaxTalkers(GROUP, 2, result);
        shadowOf(Looper.getMainLooper()).idle();
        client.setMaxDuration(GROUP, 30, result);
        shadowOf(Looper.getMainLooper()).idle();
        client.setSingleSpeakEnabled(GROUP, true, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, client.getMaxTalkers(GROUP));
        assertEquals(30, client.getMaxDuration(GROUP));
        assertTrue(client.isSpeakEnabled(GROUP));
        // A single chat is rejected with -1, which is already recorded without any idling of the
        // looper.
        client.setMaxTalkers(new Conversation(Conversation.ConversationType.Single, "bob", 0), 2, result);
        assertEquals(Arrays.asList(-1), errors);
        // An extra that is not JSON gives defaultGroupLimit and leaves speaking disabled.
        group("bad", "not json", 0, GroupMember.GroupMemberType.Normal);
        Conversation bad = new Conversation(Conversation.ConversationType.Group, "bad", 0);
        assertEquals(PttClient.defaultGroupLimit, client.getMaxTalkers(bad));
        assertFalse(client.isSpeakEnabled(bad));

        client.setConversationPttEnabled(GROUP, true, null);
        assertTrue(client.isConversationPttEnabled(GROUP));
        // The enabled flag is expected as "1" from P5(25, ...) under the key g1-Group-0, built
        // from the group's target, type and line.
        assertEquals("1", im.P5(25, "g1-Group-0"));
    }
}

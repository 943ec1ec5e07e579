/*
 * Robolectric tests of the recording pipeline, driven through NativeJavaClass.InfoFromTs as the
 * script would drive it. setUp grants RECORD_AUDIO, runs initAudioRT on the base class's model
 * directory and installs the base class's listener, whose collected events the tests read. The
 * base class's record helper takes a chunk count and an action, and returns a file the tests treat
 * as the recorded WAV. Against it they check registration, stroke counts, the timestamp, the WAV
 * layout, part-record answers, MIDI and error routing, and uploading. Some tests reach private
 * fields by reflection to inspect or replace internals.
 */
package com.nornedor.audio.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.CComponentManager;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.datachannel.DataChannelEventManager;
import com.nornedor.audio.rt.component.recorder.message.MidiMessage;
import com.nornedor.audio.rt.component.recorder.RecorderComponent;
import com.nornedor.audio.rt.component.recorder.queue.FullTFRunnable;
import com.nornedor.audio.rt.component.recorder.queue.RTTFRunnable;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.natives.NativeJavaClass;
import com.nornedor.audio.rt.stub.QiniuStubServer;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The audio jobs as the script runs them, with RECORD_AUDIO granted: initAudioRT, startRecord,
 * stopRecord, uploadRecord.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRtConnManagerTest extends RecordingTestBase {
    @Before
    public void setUp() {
        // Granted before initAudioRT, since component registration depends on this permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        NativeJavaClass.InfoFromTs("initAudioRT", modelDir + "/", modelDir);
        AudioRtConnManager.getInstance().setAudioRtListener(listener);
    }

    @Test
    public void initAudioRtRegistersOnceAndModelResultReachesListener() {
        // A second init with other paths must not add components: each name appears exactly once
        // among the core message handlers.
        NativeJavaClass.InfoFromTs("initAudioRT", "/elsewhere/", "/elsewhere");
        List<String> core = CComponentManager.getMessageHandlers(CMessage.MessageType.CORE);
        for (String name : new String[]{"ErrorProcessComponent", "RecorderComponent", "DataChannelComponent"}) {
            assertEquals(name, 1, Collections.frequency(core, name));
        }
        // The loaded models are reported when a recording starts with them.
        record(4, () -> {});
        assertEquals("load 1 init mode suc", events.get(0));
    }

    @Test
    public void startRecordSendsOneStrokePerHitAfterSilence() {
        // Chunks 4, 5 (too soon after 4) and 10 to 15 (one held sound) are loud; the rest is silence.
        script = c -> c == 4 || c == 5 || (c >= 10 && c <= 15) ? HIT : 0;
        // Expected 2 strokes: chunk 5 merges with chunk 4, and the held run from 10 to 15 counts
        // once.
        record(18, () -> {});
        assertEquals(2, strokes());
    }

    @Test
    public void fullRunnableRunsAndTimestampReachesListener() throws Exception {
        long before = System.currentTimeMillis();
        record(6, () -> {});
        // The script records in the full-file mode, which the full model's runnable serves.
        Field field = RecorderComponent.class.getDeclaredField("tfRunnables");
        field.setAccessible(true);
        List<?> runnables = (List<?>) field.get(recorder());
        assertTrue(runnables.size() == 1 && runnables.get(0) instanceof FullTFRunnable);
        // The first Long among the events is the timestamp, which must fall after one second
        // before the test start and before now.
        long stamp = (Long) events.stream().filter(e -> e instanceof Long).findFirst().get();
        assertTrue(stamp > before - 1000 && stamp < System.currentTimeMillis());
        // A log line starting with audiolen: shows that the runnable processed audio.
        assertTrue(ShadowLog.getLogsForTag("TFRunnable").stream().anyMatch(l -> l.msg.startsWith("audiolen:")));
    }

    @Test
    public void stopRecordWritesWavOfRecordedSamples() throws Exception {
        // Chunk c carries the value c*100-300, so chunk 0 gives -300 and chunk 5 gives 200, and
        // any reordering shows up in the comparison.
        script = c -> (short) (c * 100 - 300);
        File wav = record(6, () -> {});
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // Offset 24 is the header's sample-rate field; offset 40 is the data length, two bytes per
        // fed sample.
        assertEquals(16000, bytes.getInt(24));
        assertEquals(fed.size() * 2, bytes.getInt(40));
        short[] expected = new short[fed.size()];
        short[] actual = new short[fed.size()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = fed.get(i);
            // Samples start right after the 44-byte header, little-endian, two bytes each.
            actual[i] = bytes.getShort(44 + 2 * i);
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void recordingAfterAResetGivesItsStrokeAndWav() {
        // Resetting every component first checks that recording still works from the reset state.
        CComponentManager.resetAllComponents();
        script = c -> c == 4 ? HIT : 0;
        File wav = record(10, () -> {});
        assertEquals(1, strokes());
        // The file size is exactly the header plus the samples: 44 plus 2 per fed sample.
        assertEquals(44 + 2 * fed.size(), wav.length());
    }

    @Test
    public void aMissingModelFailsEachInit() {
        // Built directly from the config's real-time model info, outside the recorder component.
        RTTFRunnable runnable = new RTTFRunnable(modelDir, AudioRtConnManager.getInstance().getAudioRtConfig().getTfRtModelInfo());
        List<Boolean> results = new ArrayList<>();
        runnable.initTfModel(modelDir + "/missing/", (done, msg) -> results.add(done));
        // Calling twice checks that a repeated attempt fails the same way, giving false each time.
        runnable.initTfModel(modelDir + "/missing/", (done, msg) -> results.add(done));
        assertEquals(Arrays.asList(false, false), results);
    }

    private static RecorderComponent recorder() throws Exception {
        // The component is private in the manager; reflection fetches the instance that
        // initAudioRT registered.
        Field field = AudioRtConnManager.class.getDeclaredField("recorderComponent");
        field.setAccessible(true);
        return (RecorderComponent) field.get(AudioRtConnManager.getInstance());
    }

    @Test
    public void partRecordsAnswerThroughOnPartRecordOpt() throws Exception {
        RecorderComponent recorder = recorder();
        record(12, () -> {
            // Runs inside record so the part is taken mid-recording; sequence id 7 must come back
            // with result 0.
            recorder.uploadPartRecord(7);
            waitFor(() -> events.toString().contains("RSP_UPLOAD_RECORDED_PART"));
            String upload = events.stream().map(Object::toString)
                    .filter(e -> e.contains("RSP_UPLOAD_RECORDED_PART")).findFirst().get();
            assertTrue(upload, upload.contains("\"kSeqId\":7,\"kResult\":0"));
            // The part file holds a header and the samples recorded so far.
            File part = new File(upload.replaceAll("(?s).*\"audioFile\":\"([^\"]+)\".*", "$1"));
            // Requires more than the 44-byte header plus 4000 two-byte samples.
            assertTrue(part.length() > 44 + 2 * 4000);
            recorder.dropPartRecord(8);
            waitFor(() -> events.toString().contains("RSP_DROP_RECORDED_PART"));
        });
        // The drop answer carries sequence id 8 with result 0.
        assertTrue(events.toString().contains("{\"kSeqId\":8,\"kResult\":0"));
    }

    @Test
    public void midiFromTheChannelReachesTheScript() {
        AudioMidiEvent event = new AudioMidiEvent();
        event.pitch = 60;
        event.velocity = 90;
        ChannelMessage<MidiMessage> message = new ChannelMessage<>();
        message.msgId = 4003;
        message.data = Collections.singletonList(MidiMessage.build(new Gson(), Collections.singletonList(event)));
        // The expected script call carries the same pitch and velocity that went in, 60 and 90.
        new DataChannelEventManager().onEvtMidi(4003, new Gson().toJson(message));
        assertEquals("JSBManager.onReceiveMidiData(60,90);",
                ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
    }

    @Test
    public void kickoutReachesOnErrorThroughTheActivity() {
        Map<String, Object> params = new HashMap<>();
        // An error of the kick-out type is broadcast on the ERROR channel; the test passes once
        // the listener has received the matching MessageType.
        params.put("component_message", ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_KICK_OUT_ERROR, 1002));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
        waitFor(() -> events.contains(AudioRtConnManager.MessageType.DATA_CHANNEL_KICK_OUT));
    }

    /** A token of the form the SDK takes: access key, sign, and a put policy it can read. */
    private static String uploadToken(String accessKey) {
        // The policy is JSON, URL-safe Base64 encoded as the token's third part, after the access
        // key and the sign.
        String policy = "{\"scope\":\"drum\",\"deadline\":4102444800}";
        return accessKey + ":sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> uploadLog() {
        // Upload outcomes are read from the log lines under this tag.
        return ShadowLog.getLogsForTag("NativeJavaClassAudioRt").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void recordedWavUploadsUnderItsKeyAndARefusedTokenFails() throws Exception {
        File wav = record(6, () -> {});
        // The server is built with the token for access key drum; the later upload under another
        // key is expected to fail with bad token.
        QiniuStubServer cloud = new QiniuStubServer(uploadToken("drum"));
        cloud.start();
        try {
            // The app's UploadManager, pointed at the stand-in instead of the cloud's default zone.
            Field field = NativeJavaClass.class.getDeclaredField("uploadManager");
            field.setAccessible(true);
            field.set(null, new UploadManager(new Configuration.Builder().connectTimeout(10).responseTimeout(60)
                    .zone(new FixedZone(new String[]{"127.0.0.1:" + cloud.getPort()})).build()));
            // The second argument holds three comma-separated fields, the object key and the token
            // being the last two.
            NativeJavaClass.InfoFromTs("uploadRecord", wav.getPath(), "x,records/1.wav," + uploadToken("drum"));
            waitFor(() -> uploadLog().contains("Upload success"));
            // The stored object must match the WAV byte for byte.
            assertArrayEquals(Files.readAllBytes(wav.toPath()), cloud.get("records/1.wav"));

            NativeJavaClass.InfoFromTs("uploadRecord", wav.getPath(), "x,records/2.wav," + uploadToken("other"));
            waitFor(() -> uploadLog().contains("Upload failed: bad token"));
            // The refused upload must leave nothing stored under its key.
            assertNull(cloud.get("records/2.wav"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            cloud.stop();
        }
    }
}

package com.nornedor.audio.rt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.nornedor.audio.rt.component.core.CComponentManager;
import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.datachannel.DataChannelEventManager;
import com.nornedor.audio.rt.component.recorder.message.MidiMessage;
import com.nornedor.audio.rt.component.recorder.RecorderComponent;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.natives.NativeJavaClass;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import app.NativeInfoHandler;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The audio jobs as the script runs them: initAudioRT, startRecord, stopRecord. The facade and its
 * components live for the whole run, as in the app, so each test records a session of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRtConnManagerTest {
    private static final short HIT = 8000;

    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final List<Short> fed = Collections.synchronizedList(new ArrayList<>());
    private volatile IntFunction<Short> script = i -> (short) 0;
    private volatile int chunks;

    private final AudioRtListener listener = new AudioRtListener() {
        @Override
        public void onloadModeResult(int code, String msg) {
            events.add("load " + code + " " + msg);
        }

        @Override
        public void onMidiTimeStamp(long timeStamp) {
            events.add(timeStamp);
        }

        @Override
        public void onReportFile(String filePath) {
            events.add(new File(filePath));
        }

        @Override
        public void onPartRecordOpt(Map freqInfo) {
            events.add(freqInfo);
        }

        @Override
        public void onError(AudioRtConnManager.MessageType what, String errMsg) {
            events.add(what);
        }
    };

    @Before
    public void setUp() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String dir = null;
        for (String m : new String[]{"B", "S", "T", "X"}) {
            String name = "djembe_model_" + m + ".tflite";
            dir = new File(NativeInfoHandler.copyFileFromAssets(name, name)).getParent();
        }
        NativeJavaClass.InfoFromTs("initAudioRT", dir + "/", dir);
        AudioRtConnManager.getInstance().setAudioRtListener(listener);
        // Paced like a microphone, four times as fast: each read waits, then gives the script's samples.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                sleep(size / 64);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = script.apply(chunks);
                    fed.add(data[offset + i]);
                }
                chunks++;
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Starts, records the given number of chunks, stops, and returns the reported wav. */
    private File record(int count, Runnable midway) {
        chunks = 0;
        NativeJavaClass.InfoFromTs("startRecord", "99", null);
        waitFor(() -> chunks >= count / 2);
        midway.run();
        waitFor(() -> chunks >= count);
        NativeJavaClass.InfoFromTs("stopRecord", null, null);
        waitFor(() -> events.stream().anyMatch(e -> e instanceof File));
        return (File) events.stream().filter(e -> e instanceof File).findFirst().get();
    }

    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void initAudioRtRegistersOnceAndModelResultReachesListener() {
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
        // Chunks 4, 5 (too soon after 4) and 10 are loud; the rest is silence.
        script = c -> c == 4 || c == 5 || c == 10 ? HIT : 0;
        record(14, () -> {});
        long strokes = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .filter(l -> l.msg.equals("JSBManager.onReceiveMidiData(1,0);")).count();
        assertEquals(2, strokes);
    }

    @Test
    public void rtRunnableRunsAndTimestampReachesListener() {
        long before = System.currentTimeMillis();
        record(6, () -> {});
        long stamp = (Long) events.stream().filter(e -> e instanceof Long).findFirst().get();
        assertTrue(stamp > before - 1000 && stamp < System.currentTimeMillis());
        assertTrue(ShadowLog.getLogsForTag("TFRunnable").stream().anyMatch(l -> l.msg.startsWith("audiolen:")));
    }

    @Test
    public void stopRecordWritesWavOfRecordedSamples() throws Exception {
        script = c -> (short) (c * 100 - 300);
        File wav = record(6, () -> {});
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        assertEquals(16000, bytes.getInt(24));
        assertEquals(fed.size() * 2, bytes.getInt(40));
        short[] expected = new short[fed.size()];
        short[] actual = new short[fed.size()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = fed.get(i);
            actual[i] = bytes.getShort(44 + 2 * i);
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void partRecordsAnswerThroughOnPartRecordOpt() throws Exception {
        Field field = AudioRtConnManager.class.getDeclaredField("recorderComponent");
        field.setAccessible(true);
        RecorderComponent recorder = (RecorderComponent) field.get(AudioRtConnManager.getInstance());
        record(12, () -> {
            recorder.uploadPartRecord(7);
            waitFor(() -> events.toString().contains("RSP_UPLOAD_RECORDED_PART"));
            String upload = events.get(events.size() - 1).toString();
            assertTrue(upload, upload.contains("\"kSeqId\":7,\"kResult\":0"));
            // The part file holds a header and the samples recorded so far.
            File part = new File(upload.replaceAll("(?s).*\"audioFile\":\"([^\"]+)\".*", "$1"));
            assertTrue(part.length() > 44 + 2 * 4000);
            recorder.dropPartRecord(8);
            waitFor(() -> events.toString().contains("RSP_DROP_RECORDED_PART"));
        });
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
        new DataChannelEventManager().onEvtMidi(4003, new Gson().toJson(message));
        assertEquals("JSBManager.onReceiveMidiData(60,0);",
                ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);
    }

    @Test
    public void kickoutReachesOnErrorThroughTheActivity() {
        Map<String, Object> params = new HashMap<>();
        params.put("component_message", ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_KICK_OUT_ERROR, 1002));
        CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
        waitFor(() -> events.contains(AudioRtConnManager.MessageType.DATA_CHANNEL_KICK_OUT));
    }
}

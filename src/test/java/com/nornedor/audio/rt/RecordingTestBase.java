/*
 * Gives recording tests a started AppActivity, the four djembe models copied from assets, and a
 * ShadowAudioRecord source whose samples come from script, indexed by the chunk count. The
 * listener appends every callback to events. record() drives startRecord and stopRecord through
 * NativeJavaClass and waits on chunks and events with waitFor, which idles the main looper between
 * checks. chunks, fed and events are written from whichever thread reads the AudioRecord or calls
 * the listener, and read on the test thread, hence the volatile and synchronized fields.
 */
package com.nornedor.audio.rt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import app.NativeInfoHandler;

import com.nornedor.audio.rt.natives.NativeJavaClass;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The app started with the models copied, and a microphone that gives, for each chunk, the samples
 * of {@link #script}. The facade and its components live for the whole run, as in the app, so each
 * test records a session of its own.
 */
public abstract class RecordingTestBase {
    /**
     * The sample value a script returns for a chunk that should count as a stroke.
     */
    protected static final short HIT = 8000;

    /**
     * The copy-on-write list lets record() stream over it while callbacks keep appending.
     */
    protected final List<Object> events = new CopyOnWriteArrayList<>();
    protected final List<Short> fed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a chunk index to the value of every sample in that chunk; the default gives silence.
     */
    protected volatile IntFunction<Short> script = i -> (short) 0;
    protected volatile int chunks;
    protected AppActivity activity;
    protected String modelDir;

    protected final AudioRtListener listener = new AudioRtListener() {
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
    public void startAppAndMicrophone() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String m : new String[]{"B", "S", "T", "X"}) {
            String name = "djembe_model_" + m + ".tflite";
            // modelDir keeps the parent of the last copied model, and the tests pass that
            // directory as the model path.
            modelDir = new File(NativeInfoHandler.copyFileFromAssets(name, name)).getParent();
        }
        // Paced like a microphone, four times as fast: each read waits, then gives the script's samples.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Integer division: a 1024-sample read sleeps 1024 / 64 = 16 ms, and a read under
                // 64 samples does not sleep.
                sleep(size / 64);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = script.apply(chunks);
                    fed.add(data[offset + i]);
                }
                // Counted only after the whole chunk is filled, so a wait on chunks never sees a
                // half-written chunk.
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
    protected File record(int count, Runnable midway) {
        // Reset so the waits below count only this session's chunks; fed is not cleared, so it
        // keeps adding up across calls within one test.
        chunks = 0;
        NativeJavaClass.InfoFromTs("startRecord", "99", null);
        // midway runs after half the chunks, e.g. after 5 of 10; odd counts round down, so 7 gives
        // 3.
        waitFor(() -> chunks >= count / 2);
        midway.run();
        waitFor(() -> chunks >= count);
        // The wait ends on the chunk count, so more chunks may be read before stopRecord takes
        // effect; tests measure the wav against fed, not against count.
        NativeJavaClass.InfoFromTs("stopRecord", null, null);
        waitFor(() -> events.stream().anyMatch(e -> e instanceof File));
        // events is never cleared, so a second record() in the same test would return the first
        // session's file.
        return (File) events.stream().filter(e -> e instanceof File).findFirst().get();
    }

    /** The strokes the script has been sent. */
    protected static long strokes() {
        // Counts only log lines equal to this exact bridge call; the same call with other
        // arguments is not counted.
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .filter(l -> l.msg.equals("JSBManager.onReceiveMidiData(1,100);")).count();
    }

    protected static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 20 ms each, about ten seconds plus idling time, before the
        // assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Runs whatever is queued on the main looper, so work posted there can progress during
            // the wait.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wraps the checked exception so sleep can be called from lambdas and the source
            // provider.
            throw new RuntimeException(e);
        }
    }
}

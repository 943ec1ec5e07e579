/*
 * Drives the PianoFreqManager singleton under Robolectric with a fake microphone:
 * ShadowAudioRecord is fed a sine tone, a run is started with string parameters, and the
 * listener's maps are checked for MIDI pitch, status, frequency and scale. The manager and the
 * native pitch state outlive a test. Each test therefore ends by stopping the run, waiting for
 * reads to cease, and resetting the scale.
 */
package com.nornedor.audio.rt.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornedor.audio.rt.component.recorder.jni.TfSpec;
import com.nornedor.audio.rt.recorder.AudioBufListener;
import com.nornedor.audio.rt.recorder.PianoAudioRecorder;
import com.nornedor.audio.rt.utils.PianoFreqManager.FreqMode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PianoFreqManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts every buffer the fake microphone fills; a count that stops rising shows the recording
     * thread has stopped.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private final List<Map<String, Object>> results = new CopyOnWriteArrayList<>();
    private final CountDownLatch result = new CountDownLatch(1);
    /**
     * Keeps a copy of each non-UNKNOWN result and opens the latch on the first; the latch is
     * single-use, so a later wait in the same test polls results instead.
     */
    private final PianoFreqManager.PianoFreqListener listener = (status, out) -> {
        if (status != PianoFreqManager.FreqStatus.UNKNOWN) {
            results.add(new HashMap<>(out));
            result.countDown();
        }
    };

    /** The microphone hears a steady tone at the recorder's sample rate. */
    private void play(double freq) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long t;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // t keeps counting across reads, so consecutive buffers continue one unbroken
                // sine; amplitude 8000 fits the short range, and freq 0 gives all-zero samples.
                for (int i = 0; i < size; i++, t++) {
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * freq * t / record.getSampleRate()));
                }
                return size;
            }
        });
    }

    /** The parameters AudioRtConnManagerInterface starts detection with. */
    private Map<String, Object> appParams() {
        Map<String, Object> p = new HashMap<>();
        p.put("pitch", "-1");
        p.put("silentLimit", "20");
        p.put("freqCalcMethod", "0");
        p.put("pitchType", "0");
        p.put("detectMode", "1");
        return p;
    }

    private Map<String, Object> firstResult(String path, FreqMode mode) throws InterruptedException {
        return firstResult(path, mode, appParams());
    }

    private Map<String, Object> firstResult(String path, FreqMode mode, Map<String, Object> params) throws InterruptedException {
        PianoFreqManager.getInstance().startFreqAction(path, mode, params, listener);
        // Fails if no result arrives within 30 seconds; the latch then stays open, so this helper
        // works once per test.
        assertTrue(result.await(30, TimeUnit.SECONDS));
        return results.get(0);
    }

    private void stop(boolean needFile) throws InterruptedException {
        PianoFreqManager.getInstance().stopFreqAction(needFile);
        // The library's pitch state is one per process: let the recording thread finish first.
        for (int n = -1; n != reads.get(); Thread.sleep(100)) {
            n = reads.get();
        }
    }

    /** The status reported with the recorded file of a verify run that keeps its file. */
    private PianoFreqManager.FreqStatus fileStatus(boolean stopAtOnce) throws InterruptedException {
        List<PianoFreqManager.FreqStatus> statuses = new CopyOnWriteArrayList<>();
        Map<String, Object> p = appParams();
        p.put(PianoFreqManager.KEY_IS_RECORD_FILE, "1");
        PianoFreqManager.getInstance().startFreqAction(tmp.getRoot().getPath(), FreqMode.FREQ_VERIFY_MODE, p, (status, out) -> {
            if (out.containsKey(PianoFreqManager.KEY_FREQ_FILE)) statuses.add(status);
        });
        // With stopAtOnce, the run is stopped by hand after three reads; otherwise the run is left
        // to report its file on its own.
        idleUntil(() -> stopAtOnce ? reads.get() >= 3 : !statuses.isEmpty());
        if (stopAtOnce) stop(true);
        idleUntil(() -> !statuses.isEmpty());
        return statuses.get(0);
    }

    /** The file's result is delivered on the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 300 rounds of about 100 ms without failing; a caller that then reads its
        // empty list fails there.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, failed ones too, so the singleton does not carry a recording, a
        // scale or an audio source into the next test.
        stop(false);
        PianoFreqManager.getInstance().resetPitchScale();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void detectModeReportsTheNoteOfA440HzTone() throws Exception {
        play(440);
        Map<String, Object> r = firstResult(null, FreqMode.FREQ_DETECT_MODE);
        // MIDI note 69 is A4 at 440 Hz; the measured frequency may be off by half a hertz.
        assertEquals(69, r.get(PianoFreqManager.KEY_PITCH));
        assertEquals(PianoFreqManager.PitchStatus.OK.value(), r.get(PianoFreqManager.KEY_PITCH_STATUS));
        assertEquals(440f, (float) r.get(PianoFreqManager.KEY_FREQ), 0.5f);
    }

    @Test
    public void flatToneReportsSmallWithAScaleAboveOne() throws Exception {
        play(430);
        Map<String, Object> r = firstResult(null, FreqMode.FREQ_DETECT_MODE);
        assertEquals(69, r.get(PianoFreqManager.KEY_PITCH));
        assertEquals(PianoFreqManager.PitchStatus.SMALL.value(), r.get(PianoFreqManager.KEY_PITCH_STATUS));
        // 430 Hz is 10 Hz under A4, so the nearest note is still 69 but it is flagged SMALL; the
        // expected scale is 1 + 10/440 ≈ 1.0227, within 0.001.
        assertEquals(1 + 10 / 440f, (float) r.get(PianoFreqManager.KEY_SCALE), 0.001f);
    }

    @Test
    public void verifyModeStopsAfterOneResult() throws Exception {
        play(440);
        Map<String, Object> r = firstResult(tmp.getRoot().getPath(), FreqMode.FREQ_VERIFY_MODE);
        int readsAtResult = reads.get();
        // After 300 ms there is neither a new read nor a second result, which shows the run ended
        // itself after its first result.
        Thread.sleep(300);
        assertEquals(1, results.size());
        assertEquals(readsAtResult, reads.get());
        assertEquals(69, r.get(PianoFreqManager.KEY_PITCH));
    }

    @Test
    public void aRunLeavesNoPitchOrStatusToTheNext() throws Exception {
        play(440);
        Map<String, Object> fixed = appParams();
        // A fixed pitch of 60 is reported as given, even though the tone is 440 Hz.
        fixed.put(PianoFreqManager.KEY_PITCH, "60");
        assertEquals(60, firstResult(null, FreqMode.FREQ_DETECT_MODE, fixed).get(PianoFreqManager.KEY_PITCH));
        stop(false);
        results.clear();
        Map<String, Object> free = appParams();
        free.remove(PianoFreqManager.KEY_PITCH);
        // The second run drops the pitch key; the latch is already spent, so results are polled
        // while the main looper is idled.
        PianoFreqManager.getInstance().startFreqAction(null, FreqMode.FREQ_DETECT_MODE, free, listener);
        idleUntil(() -> !results.isEmpty());
        assertEquals(69, results.get(0).get(PianoFreqManager.KEY_PITCH));
        stop(false);

        play(430);
        assertEquals(PianoFreqManager.FreqStatus.SMALL, fileStatus(false));
        // A silent run stopped before any result has none of its own.
        play(0);
        // Zeroing the count makes the three-read wait measure only this silent run; UNKNOWN here
        // shows the earlier SMALL was not carried over.
        reads.set(0);
        assertEquals(PianoFreqManager.FreqStatus.UNKNOWN, fileStatus(true));
    }

    @Test
    public void adjustModeSetsTheScaleThatRecordingApplies() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put(PianoFreqManager.KEY_SCALE, "1.5");
        PianoFreqManager.getInstance().startFreqAction(null, FreqMode.FREQ_ADJUST_MODE, p, listener);
        play(440);
        List<short[]> frames = new CopyOnWriteArrayList<>();
        CountDownLatch heard = new CountDownLatch(1);
        // Built as RecorderComponent builds its recorder: pitch scaling on.
        PianoAudioRecorder recorder = new PianoAudioRecorder(tmp.getRoot().getPath(), true, true);
        recorder.setAudioBufListener(new AudioBufListener() {
            public void onBufAvailable(short[] buf, int len) {
                frames.add(buf);
                heard.countDown();
            }
            public void onRecordError(String e) {}
            public void onRecordOutputFile(String path) {}
            public void onStartRecord() {}
            public void onStopRecord() {}
        });
        // Waits up to 10 s for the first buffer, which already has the adjusted scale applied,
        // then stops the recorder.
        recorder.startRecorder(0);
        assertTrue(heard.await(10, TimeUnit.SECONDS));
        recorder.stopRecorder();

        short[] frame = frames.get(0);
        float[] raw = new float[frame.length];
        for (int i = 0; i < frame.length; i++) {
            raw[i] = frame[i];
        }
        TfSpec.reset();
        // The shared pitch state is reset and then set up for one frame of this length at 16000
        // Hz; 660 Hz is 69 + 12·log2(1.5) ≈ 76.02, so the note is 76.
        TfSpec.initFreqParams(16000, frame.length, 0, 0);
        // 440 Hz read 1.5 times faster: 660 Hz, the note E5.
        assertEquals(76, TfSpec.getPitch(TfSpec.getFreq(raw, raw.length)));
    }
}

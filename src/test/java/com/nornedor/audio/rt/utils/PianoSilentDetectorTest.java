/*
 * Checks that PianoSilentDetector's reset switches silence detection: after reset(false, -1000),
 * one very quiet sample is not reported silent, and after reset(true, -1000) it is.
 */
package com.nornedor.audio.rt.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PianoSilentDetectorTest {

    @Test
    public void resetTurnsTheDetectorOffAndOn() {
        PianoSilentDetector detector = PianoSilentDetector.getInstance();
        float[] quiet = new float[]{-100000f};
        detector.reset(false, -1000);
        assertFalse(detector.isInSilent(quiet, 1));
        detector.reset(true, -1000);
        assertTrue(detector.isInSilent(quiet, 1));
    }
}

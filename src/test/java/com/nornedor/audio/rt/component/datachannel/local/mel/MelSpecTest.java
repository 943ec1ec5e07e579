package com.nornedor.audio.rt.component.datachannel.local.mel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelSpecTest {

    @Test
    public void processGivesAFrameOfBandsPerHopWithAToneInItsBand() {
        double[] samples = new double[16000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.5 * Math.sin(2 * Math.PI * 1000 * i / 16000);
        }
        float[][] mel = new MelSpec().process(samples);
        assertEquals(32, mel.length);
        assertEquals(229, mel[0].length);
        // 1000 Hz is 1000 HTK mel; band b peaks at edge b + 1, edges being mel(30) + b * (mel(8000) - mel(30)) / 230
        // = 47.3 + 12.14 b, so band 77 (peak 994.4 mel) is the nearest.
        int best = 0;
        for (int b = 1; b < 229; b++) {
            if (mel[16][b] > mel[16][best]) {
                best = b;
            }
        }
        assertEquals(77, best);
    }
}

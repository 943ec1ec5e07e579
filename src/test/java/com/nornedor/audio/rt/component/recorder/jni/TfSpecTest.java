/*
 * Feeds a 1 kHz tone to TfSpec.getSpec in uneven pieces and checks that each column is 229 floats,
 * with one column per 512-sample hop after a 2048-sample window. It also checks the first column
 * peaks in MelSpec's band for the middle frame. After reset, input under one window writes
 * nothing.
 */
package com.nornedor.audio.rt.component.recorder.jni;

import static org.junit.Assert.assertEquals;

import com.nornedor.audio.rt.component.datachannel.local.mel.MelSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TfSpecTest {

    private static int strongest(float[] column) {
        int best = 0;
        for (int i = 1; i < column.length; i++) {
            if (column[i] > column[best]) {
                best = i;
            }
        }
        return best;
    }

    @Test
    public void getSpecGivesOneColumnPerHopAcrossCallsOfAnyLength() {
        float[] tone = new float[16000];
        double[] samples = new double[tone.length];
        for (int i = 0; i < tone.length; i++) {
            samples[i] = tone[i] = (float) (0.5 * Math.sin(2 * Math.PI * 1000 * i / 16000));
        }
        float[] out = new float[229 * 20];
        int[] colRow = new int[1];
        int total = 0, cols = 0;
        TfSpec.reset();
        // TFRunnable pads its first chunk to 2048 samples, one window.
        for (int len : new int[] {2048, 1, 511, 700, 3000, 4096}) {
            int written = TfSpec.getSpec(Arrays.copyOfRange(tone, total, total + len), len, out, out.length, colRow);
            total += len;
            cols += colRow[0];
            assertEquals(229 * colRow[0], written);
            // Cumulative count: after 2048 + 1 + 511 = 2560 samples, (2560 - 2048) / 512 + 1 = 2
            // columns; the one-sample call adds none.
            assertEquals((total - 2048) / 512 + 1, cols);
        }
        float[][] mel = new MelSpec().process(samples);
        assertEquals(strongest(mel[mel.length / 2]), strongest(Arrays.copyOf(out, 229)));

        TfSpec.reset();
        // 2047 samples, one short of a window, give no column.
        assertEquals(0, TfSpec.getSpec(tone, 2047, out, out.length, colRow));
    }
}

/*
 * Turns a mono signal sampled at 16 kHz into a log-power mel spectrogram with 229 bands, laid out
 * as [frames][bands]. process calls melSpectrogram, which reflect-pads and frames the signal,
 * applies a Hann window to each 2048-sample frame, takes its power spectrum with the shared FFT
 * field, and projects the 1025 one-sided bins onto a triangular mel filterbank. powerToDb then
 * converts to decibels with a floor 80 dB below the peak, and finalshape transposes the result.
 * The window and filterbank are rebuilt on every call.
 */
package com.nornedor.audio.rt.component.datachannel.local.mel;

import android.util.Log;

public class MelSpec {
    private static final String TAG = "MelSpec";
    // Parameters
    private static final int n_fft = 2048;
    /**
     * Hop between frames: 16000 input samples give 16000/512 + 1 = 31 + 1 = 32 frames under
     * integer division.
     */
    private static final int hop_length = 512;
    private static final int n_mels = 229;
    private static final double sampleRate = 16000;
    private static final double fMin = 30.0;
    /**
     * Equals the Nyquist frequency of sampleRate, which is also the highest bin returned by
     * fftFreq.
     */
    private static final double fMax = 8000.0;
    FFT fft = new FFT();

    /**
     * input needs at least 1025 samples, because the reflection padding reads input[1024] and
     * input[length-1025].
     */
    public float[][] process(double[] input) {

        double[][] stftMel = melSpectrogram(input);

        double[][] stftDb = powerToDb(stftMel);

        return finalshape(stftDb);
    }

    /**
     * Transposes [bands][frames] into [frames][bands], e.g. 229 x 32 becomes 32 x 229.
     */
    private float[][] finalshape(double[][] stftDb) {
        Log.w(TAG,"B finalshape[" + stftDb[0].length +"]["+ stftDb.length + "]");//numb_fr-229
        float[][] finalspec = new float[stftDb[0].length][stftDb.length];
        for (int i = 0;i< stftDb[0].length;i++){
            for (int j = 0;j< stftDb.length;j++){
                finalspec[i][j] = (float) stftDb[j][i];
            }
        }
        Log.w(TAG,"A finalshape[" + finalspec[0].length +"]["+ finalspec.length + "]");//229-numb_fr
        return finalspec;
    }

    /**
     * Matrix product of filters [229][1025] with the power spectrogram [1025][frames], so each
     * output cell sums one band's weights over every bin of one frame.
     */
    private double[][] melSpectrogram(double[] input) {
        double[][] filters = melFilter();
        double[][] spec = stftMagSpec(input);
        double[][] melS = new double[filters.length][spec[0].length];
        for(int i=0;i<filters.length;i++)
            for(int j=0;j<spec[0].length;j++)
                for(int k=0;k<filters[0].length;k++)
                    melS[i][j] = melS[i][j] + (filters[i][k] * spec[k][j]);

        Log.w("MFCC","melS: i[" + filters.length + "]j[" + spec[0].length);
        return melS;
    }

    /**
     * Centered STFT: padding puts frame j's centre at original sample j*512, and each column of
     * the result holds bins 0 to 1024 of one frame's power spectrum.
     */
    private double[][] stftMagSpec(double[] input) {
        double[] window = getWindow();
        // 两端各做1024点的反射填充
        double[] padinput = new double[input.length + n_fft];
        // Left pad mirrors input[1..1024] without repeating input[0]: padinput[1023] = input[1]
        // and padinput[0] = input[1024].
        for (int i = 0; i < 1024; i++){
            padinput[1024-i-1] = input[i+1];
        }
        // Right pad mirrors the tail the same way, skipping the last sample: padinput[len+1024] =
        // input[len-2].
        for (int i = 0; i < 1024; i++){
            padinput[input.length + 1024 +i] = input[input.length-2-i];
        }
        for (int i = 0; i < input.length; i++){
            padinput[i+1024] = input[i];
        }
        double[][] spframe = yFrame(padinput);
        // Only bins 0 to 1024 (0 Hz to Nyquist) are kept, since the upper half of a real signal's
        // FFT mirrors them.
        double[][] spec = new double[1025][spframe[0].length];
        double[] sp = new double[n_fft];
        for (int i = 0;i<spframe[0].length;i++){
            // sp is shared across frames and fully rewritten here before each FFT, which matters
            // because FFT.process transforms it in place.
            for (int j = 0;j<n_fft;j++){
                sp[j] = window[j] * spframe[j][i];
            }
            double[] magSpec = magSpectrogram(sp);
            for (int k = 0;k < 1025;k++){
                spec[k][i] = magSpec[k];
            }
        }
        return spec;
    }

    /**
     * Returns the squared magnitude (power) for all frame.length bins; the FFT's real array is the
     * frame itself, so frame is overwritten.
     */
    private double[] magSpectrogram(double[] frame) {
        double[] stftSpec = new double[frame.length];
        fft.process(frame);
        for (int j = 0; j < frame.length ; j++) {
            stftSpec[j] = fft.real[j] * fft.real[j] + fft.imag[j] * fft.imag[j];
        }
        return stftSpec;
    }

    /**
     * Periodic Hann window, dividing by M rather than M-1: window[0] = 0 and window[1024] = 1.
     */
    private double[] getWindow(){
        int M = n_fft;
        double[] window = new double[M];
        for (int i = 0; i < M; i++) {
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / M);
        }
        return window;
    }

    /**
     * Column j holds padded samples j*512 through j*512+2047; since padding adds exactly n_fft
     * samples, numFrames equals the original length / 512 + 1.
     */
    private double[][] yFrame(double[] input) {
        int numFrames = (input.length - n_fft) / hop_length + 1;
        double[][] frames = new double[n_fft][numFrames];

        for (int i = 0; i < n_fft; i++) {
            for (int j = 0; j < numFrames; j++) {
                frames[i][j] = input[j * hop_length + i];
            }
        }
        return frames;
    }

    /**
     * Converts power to dB as 10*log10, mapping values at or below 1e-10 to -100 dB, then raises
     * every cell to at least 80 dB below the global maximum; e.g. with a peak of 20 dB, everything
     * under -60 dB becomes -60.
     */
    private double[][] powerToDb(double[][] input) {
        double[][] db = new double[input.length][input[0].length];
        // Starting at -100 matches the floor for tiny values, so an all-silent input leaves every
        // cell at -100.
        double maxdb = -100;
        for(int i=0;i<input.length;i++){
            for(int j=0;j<input[0].length;j++){
                double magnitude = Math.abs(input[i][j]);
                if (magnitude > 1e-10){
                    db[i][j] = 10 * log10(magnitude);
                }
                else{
                    db[i][j] = -100;
                }
                if (db[i][j] > maxdb)
                    maxdb =db[i][j];
            }
        }
        for(int i=0;i<input.length;i++){
            for(int j=0;j<input[0].length;j++){
                if (db[i][j] < maxdb - 80){
                    db[i][j] = maxdb - 80;
                }
            }
        }
        return db;
    }

    /**
     * Builds 229 triangular filters over the 1025 bin frequencies; triangle i rises from mel_f[i]
     * to a peak at mel_f[i+1] and falls to zero at mel_f[i+2], then is area-normalized.
     */
    private double[][] melFilter() {
        // Create mel filterbank
        // 1025
        double[] fftfreqs = fftFreq();
        // 231
        double[] mel_f = melFreq(n_mels + 2);
        // fdiff[i] is the width in Hz of triangle i's rising edge and fdiff[i+1] the width of its
        // falling edge.
        double[] fdiff = new double[mel_f.length - 1];
        for (int i = 0; i < mel_f.length - 1; i++) {
            fdiff[i] = mel_f[i + 1] - mel_f[i];
        }
        // mel_f[i] - fftfreqs[j]
        double[][] sub_m = new double[mel_f.length][fftfreqs.length];
        for (int i = 0; i < mel_f.length; i++) {
            for (int j = 0; j < fftfreqs.length; j++) {
                sub_m[i][j] = mel_f[i] - fftfreqs[j];
            }
        }
        double[][] filters = new double[n_mels][1 + n_fft / 2];
        for (int i = 0; i < n_mels; i++) {
            for (int j = 0; j < fftfreqs.length; j++) {
                // 取三角滤波器上升沿和下降沿中较小者,负值置零
                double lower = -sub_m[i][j] / fdiff[i];
                double upper = sub_m[i + 2][j] / fdiff[i + 1];
                if (lower > upper) {
                    if (upper > 0)
                        filters[i][j] = upper;
                    else if (upper < 0)
                        filters[i][j] = 0;
                } else if (lower < upper) {
                    if (lower > 0)
                        filters[i][j] = lower;
                    else if (lower < 0)
                        filters[i][j] = 0;
                }
            }
        }

        // Scaling by 2 / (triangle width in Hz) gives each filter roughly unit area, so a triangle
        // spanning 100 Hz is multiplied by 0.02.
        double[] enorm = new double[n_mels];
        for (int i = 0; i < n_mels; i++) {
            enorm[i] = 2.0 / (mel_f[i + 2] - mel_f[i]);

            for (int j = 0; j < fftfreqs.length; j++) {
                filters[i][j] *= enorm[i];
            }
        }

        return filters;

    }
    /**
     * Centre frequency of each one-sided bin is i * 16000 / 2048 = i * 7.8125 Hz, running from 0
     * to 8000 Hz at i = 1024.
     */
    private double[] fftFreq() {
        int numFreqs = 1 + n_fft / 2; // rFFT 输出的频点数量
        double[] freqs = new double[numFreqs]; // 创建频率数组
        // 计算频率
        for (int i = 0; i < numFreqs; i++) {
            freqs[i] = (0 + i * (sampleRate / n_fft)); // 计算每个频点的频率
        }

        return freqs; // 返回频率数组
    }

    /**
     * Returns nMelLength frequencies evenly spaced on the mel scale from fMin to fMax, both ends
     * included; melFilter asks for 231 so each of the 229 triangles gets a left edge, a peak and a
     * right edge. Both conversions here use the HTK formula.
     */
    private double[] melFreq(int nMelLength) {

        double maxMelValue = freqToMel(new double[]{fMax}, true)[0];
        double minMelValue = freqToMel(new double[]{fMin}, true)[0];
        // 计算Mel频率间隔
        double[] melLinSpace = new double[nMelLength];
        for (int i = 0; i < nMelLength; i++) {
            melLinSpace[i] = minMelValue + (maxMelValue - minMelValue) / (nMelLength - 1) * i;
        }
        // 将Mel频率转换回赫兹频率
        return melToFreq(melLinSpace, true);
    }

    /**
     * Inverse of freqToMelS: 781.17 mel gives 700 * (10^0.30103 - 1) = 700 Hz.
     */
    private double[] melToFreqS(double[] mels) {
        double[] freqs = new double[mels.length];
        for(int i=0;i < mels.length;i++){
            freqs[i] = 700.0 * (Math.pow(10.0 , (mels[i] / 2595.0)) - 1.0);
        }
        return freqs;
    }

    /**
     * HTK mel scale: 700 Hz maps to 2595 * log10(2), about 781.17 mel.
     */
    protected double[] freqToMelS(double[] freqs) {
        double[] lMels = new double[freqs.length];
        for(int i=0;i < freqs.length;i++){
            lMels[i] = 2595.0 * log10(1.0 + freqs[i] / 700.0);
        }
        return lMels;
    }
    /**
     * Non-HTK branch is linear below 15 mel at 200/3 Hz per mel and exponential above, so 42 mel
     * gives 1000 * exp(ln(6.4)/27 * 27) = 6400 Hz.
     */
    private double[] melToFreq(double[] mels, boolean htk) {
        if (htk) {
            return melToFreqS(mels);
        }
        double[] freqs = new double[mels.length];
        double minLogHz = 1000; // 起始频率
        double minLogMel = (minLogHz - 0) / (200.0 / 3);
        double logStep = Math.log(6.4) / 27.0; // 对数步长

        for (int i = 0; i < mels.length; i++) {
            if (mels[i] < minLogMel) {
                freqs[i] = 0 + (mels[i]) * (200.0 / 3);
            } else {
                // Convert to log Hz
                freqs[i] = minLogHz * Math.exp(logStep * (mels[i] - minLogMel));
            }
        }
        return freqs;
    }

    /**
     * Non-HTK branch: 500 Hz maps linearly to 7.5 mel; above 1000 Hz (15 mel) each factor of 6.4
     * adds 27 mel, so 6400 Hz gives 42 mel.
     */
    protected double[] freqToMel(double[] freqs, boolean htk) {
        if (htk) {
            return freqToMelS(freqs);
        }
        double[] mels = new double[freqs.length];

        double minLogHz = 1000; // Start frequency
        double minLogMel = (minLogHz - 0) / (200.0 / 3);
        double fSp = 200.0 / 3; // Frequency spacing
        double logStep = Math.log(6.4) / 27.0; // Logarithmic step
        for (int i = 0; i < freqs.length; i++) {
            if (freqs[i] < minLogHz) {
                mels[i] = (freqs[i] - 0) / fSp;
            } else {
                // Convert to Mel scale
                mels[i] = minLogMel + Math.log(freqs[i] / minLogHz) / logStep;
            }
        }

        return mels; // Return the converted Mel frequencies
    }

    /**
     * Base-10 logarithm through natural logs; zero gives -Infinity, which powerToDb avoids by
     * thresholding at 1e-10 first.
     */
    private double log10(double value) {
        return Math.log(value) / Math.log(10);
    }

}

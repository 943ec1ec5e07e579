/*
 * audio-rt: the native functions TfSpec binds through JNA direct mapping.
 * - pitch: fundamental frequency of raw 16-bit frames (YIN), MIDI note, tuning status;
 * - pitch scale: one scale for the process, applied to recorded frames by resampling;
 * - getSpec: streaming log-mel spectrogram with MelSpec.java's parameters.
 * Built by the Maven build: gcc -O2 -shared -fPIC -o libaudio-rt.so audio_rt.c -lm
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* PitchStatus values of PianoFreqManager */
enum { ST_ERROR = -1, ST_OK = 0, ST_SMALL = 1, ST_LARGE = 2, ST_TOO_SMALL = 4, ST_TOO_LARGE = 5 };

#define OK_CENTS 10.0     /* within this of the note: OK */
#define NEAR_CENTS 50.0   /* within this: SMALL/LARGE, beyond: TOO_SMALL/TOO_LARGE */
#define YIN_THRESHOLD 0.15
#define MIN_FREQ 25.0     /* below A0 (27.5 Hz) */
#define MAX_FREQ 4500.0   /* above C8 (4186 Hz) */
#define SCALED_MAX 4096   /* room the recorder gives scalePitch */

#define SR 16000
#define N_FFT 2048
#define HOP 512
#define N_MELS 229
#define N_BINS (N_FFT / 2 + 1)
#define F_MIN 30.0
#define F_MAX 8000.0

static float pitchScale = 1.0f;

/* pitch state: the last fWin samples, kept across getFreq calls */
static int fInited, fRate, fWin, fMode;
static float fSilent = 20, *fBuf;
static int fFill;

/* spectrogram state: samples not yet consumed by a hop */
static float *sBuf;
static int sLen, sCap;
static double melFb[N_MELS][N_BINS], hann[N_FFT];
static int melReady;

void setPitchScale(float scale) { pitchScale = scale; }

float getPitchScale(void) { return pitchScale; }

/* Resamples the frame by the scale (scale > 1 raises the pitch) into out, linear interpolation. */
int scalePitch(float *data, int len, float *out)
{
    int n = 0;
    for (double p = 0; p <= len - 1 && n < SCALED_MAX; p += pitchScale) {
        int i = (int) p;
        double fr = p - i;
        out[n++] = (float) (i + 1 < len ? data[i] * (1 - fr) + data[i + 1] * fr : data[i]);
    }
    return n;
}

/* window: samples kept for DetectMore (the caller passes four frames); more: the caller's
 * pitch-type flag, the search range already covers the highest piano notes. */
void initFreqParams(int sampleRate, int window, int detectMode, int more)
{
    (void) more;
    fRate = sampleRate;
    fWin = window;
    fMode = detectMode;
    fSilent = 20;
    fBuf = realloc(fBuf, sizeof(float) * window);
    memset(fBuf, 0, sizeof(float) * window);
    fFill = 0;
    fInited = 1;
}

int isFreqInited(void) { return fInited; }

void setFreqSilentLimit(int silentLimit) { fSilent = silentLimit; }

/* 0 DetectSimple: the newest frame alone; 1 DetectMore: the whole kept window (lower notes). */
void setFreqDetectMode(int freqDetectMode) { fMode = freqDetectMode; }

/* Fundamental frequency in Hz of raw 16-bit sample values; 0 for silence or no clear pitch. */
float getFreq(float *data, int len)
{
    if (!fInited)
        return 0;
    if (len >= fWin) {
        memcpy(fBuf, data + len - fWin, sizeof(float) * fWin);
    } else {
        memmove(fBuf, fBuf + len, sizeof(float) * (fWin - len));
        memcpy(fBuf + fWin - len, data, sizeof(float) * len);
    }
    fFill = fFill + len < fWin ? fFill + len : fWin;
    int n = fMode == 1 ? fWin : (len < fWin ? len : fWin);
    if (fFill < n)
        return 0;
    float *x = fBuf + fWin - n;

    double level = 0;
    for (int i = 0; i < n; i++)
        level += fabs(x[i]);
    if (level / n < fSilent)
        return 0;

    /* YIN: difference function, cumulative mean normalised, first dip under the threshold,
     * refined by a parabola through the raw differences */
    int w = n / 2, maxTau = (int) (fRate / MIN_FREQ), minTau = (int) (fRate / MAX_FREQ);
    if (maxTau > n - w - 1)
        maxTau = n - w - 1;
    if (minTau < 2)
        minTau = 2;
    if (maxTau <= minTau + 1)
        return 0;
    double *raw = malloc(sizeof(double) * 2 * (maxTau + 1)), *d = raw + maxTau + 1, sum = 0;
    int tau = 0;
    for (int t = 1; t <= maxTau; t++) {
        double s = 0;
        for (int j = 0; j < w; j++) {
            double v = x[j] - x[j + t];
            s += v * v;
        }
        sum += s;
        raw[t] = s;
        d[t] = sum > 0 ? s * t / sum : 1;
    }
    for (int t = minTau; t < maxTau; t++) {
        if (d[t] < YIN_THRESHOLD) {
            while (t + 1 < maxTau && d[t + 1] < d[t])
                t++;
            tau = t;
            break;
        }
    }
    double freq = 0;
    if (tau) {
        double a = raw[tau - 1], b = raw[tau], c = raw[tau + 1], den = a - 2 * b + c;
        freq = fRate / (tau + (den != 0 ? 0.5 * (a - c) / den : 0));
    }
    free(raw);
    return (float) freq;
}

/* Nearest MIDI note: 440 Hz is 69. */
int getPitch(float freq)
{
    return freq > 0 ? (int) lround(69 + 12 * log2(freq / 440.0)) : 0;
}

float getStandardFreq(int pitch) { return (float) (440.0 * pow(2, (pitch - 69) / 12.0)); }

int getPitchFreqStatus(int pitch, float freq)
{
    if (freq <= 0)
        return ST_ERROR;
    double cents = 1200 * log2(freq / getStandardFreq(pitch));
    if (fabs(cents) <= OK_CENTS)
        return ST_OK;
    if (fabs(cents) <= NEAR_CENTS)
        return cents < 0 ? ST_SMALL : ST_LARGE;
    return cents < 0 ? ST_TOO_SMALL : ST_TOO_LARGE;
}

/* Drops the kept spectrogram samples and the pitch state; the next frame initialises pitch again. */
void reset(void)
{
    sLen = 0;
    fInited = 0;
}

static double hzToMel(double f) { return 2595.0 * log10(1.0 + f / 700.0); }

static double melToHz(double m) { return 700.0 * (pow(10.0, m / 2595.0) - 1.0); }

/* Periodic Hann window and HTK mel filters normalised by 2 / band width, as MelSpec.java. */
static void initMel(void)
{
    double edge[N_MELS + 2], lo = hzToMel(F_MIN), hi = hzToMel(F_MAX);
    for (int i = 0; i < N_MELS + 2; i++)
        edge[i] = melToHz(lo + (hi - lo) / (N_MELS + 1) * i);
    for (int b = 0; b < N_MELS; b++) {
        for (int k = 0; k < N_BINS; k++) {
            double f = k * (double) SR / N_FFT;
            double up = (f - edge[b]) / (edge[b + 1] - edge[b]);
            double down = (edge[b + 2] - f) / (edge[b + 2] - edge[b + 1]);
            double v = up < down ? up : down;
            melFb[b][k] = (v > 0 ? v : 0) * 2.0 / (edge[b + 2] - edge[b]);
        }
    }
    for (int i = 0; i < N_FFT; i++)
        hann[i] = 0.5 - 0.5 * cos(2 * M_PI * i / N_FFT);
    melReady = 1;
}

static void fft(double *re, double *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        for (int k = 0; k < len / 2; k++) {
            double wr = cos(-2 * M_PI * k / len), wi = sin(-2 * M_PI * k / len);
            for (int i = k; i < n; i += len) {
                int p = i + len / 2;
                double tr = re[p] * wr - im[p] * wi, ti = re[p] * wi + im[p] * wr;
                re[p] = re[i] - tr;
                im[p] = im[i] - ti;
                re[i] += tr;
                im[i] += ti;
            }
        }
    }
}

/* One column: power spectrum of the Hann-windowed 2048 samples, mel bands, dB with a -100 floor,
 * clamped to 80 dB under the column's top. */
static void melColumn(const float *x, float *out)
{
    double re[N_FFT], im[N_FFT], pw[N_BINS], top = -100;
    for (int i = 0; i < N_FFT; i++) {
        re[i] = x[i] * hann[i];
        im[i] = 0;
    }
    fft(re, im, N_FFT);
    for (int k = 0; k < N_BINS; k++)
        pw[k] = re[k] * re[k] + im[k] * im[k];
    for (int b = 0; b < N_MELS; b++) {
        double m = 0;
        for (int k = 0; k < N_BINS; k++)
            m += melFb[b][k] * pw[k];
        out[b] = (float) (m > 1e-10 ? 10 * log10(m) : -100);
        if (out[b] > top)
            top = out[b];
    }
    for (int b = 0; b < N_MELS; b++)
        if (out[b] < top - 80)
            out[b] = (float) (top - 80);
}

/* Keeps the samples of earlier calls; writes one column per 512-sample hop that has a 2048-sample
 * window, as many whole columns as fit in outLen (the rest come out next call). */
int getSpec(float *data, int len, float *out, int outLen, int *colRow)
{
    if (!melReady)
        initMel();
    if (sLen + len > sCap) {
        sCap = sLen + len;
        sBuf = realloc(sBuf, sizeof(float) * sCap);
    }
    memcpy(sBuf + sLen, data, sizeof(float) * len);
    sLen += len;
    int cols = 0, pos = 0;
    while (sLen - pos >= N_FFT && (cols + 1) * N_MELS <= outLen) {
        melColumn(sBuf + pos, out + cols * N_MELS);
        pos += HOP;
        cols++;
    }
    memmove(sBuf, sBuf + pos, sizeof(float) * (sLen - pos));
    sLen -= pos;
    colRow[0] = cols;
    return cols * N_MELS;
}

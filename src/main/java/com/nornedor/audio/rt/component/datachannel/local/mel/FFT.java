/*
 * In-place radix-2 complex FFT of a real input. process points real at the caller's array and
 * allocates a zeroed imag array. It reorders both into bit-reversed order, then runs log2(n)
 * butterfly stages. The unnormalized spectrum is left in the real and imag fields for the caller
 * to read, and the input length must be a power of two.
 */
package com.nornedor.audio.rt.component.datachannel.local.mel;

public class FFT {
    double[] real;
    double[] imag;
    public void process(double[] input) {
        // 一个简单的FFT实现
        int n = input.length;
        this.real = input;
        this.imag = new double[n];

        // 进行快速傅里叶变换
        int bits = (int) (Math.log(n) / Math.log(2));
        // j holds the bit-reversed partner of i; starting at n/2 is the reversal of 1, and the
        // while loop below adds one in reversed bit order, e.g. for n = 8, i = 1 and 3 pair with j
        // = 4 and 6.
        int j = n >> 1;

        // 位反转重排
        for (int i = 1; i < n - 2; i++) {
            if (i < j) {
                double temp = real[j];
                double tempImag = imag[j];
                real[j] = real[i];
                imag[j] = imag[i];
                real[i] = temp;
                imag[i] = tempImag;
            }

            int k = n >> 1;
            while (k <= j) {
                j -= k;
                k >>= 1;
            }
            j += k;
        }

        // 蝶形运算
        for (int l = 1; l <= bits; l++) {
            // le = 2^l is the block size for this stage and le2 is half of it; for n = 2048 the
            // stages run le = 2, 4, ..., 2048.
            int le = 1;
            for (int k = 0; k < l; k++) {
                le <<= 1;
            }
            int le2 = le >> 1;

            double ur = 1.0;
            double ui = 0.0;
            double angle = Math.PI / le2;

            double angleCos = Math.cos(angle);
            // The negative sine makes (ur, ui) step through e^(-i*pi*m/le2), the forward-transform
            // twiddle factors.
            double angleSin = -Math.sin(angle);

            for (int i = 1; i <= le2; i++) {
                for (int top = i - 1; top <= n - 1; top += le) {
                    int ip = top + le2;
                    double deltaReal = real[ip] * ur - imag[ip] * ui;
                    double deltaImag = real[ip] * ui + imag[ip] * ur;

                    real[ip] = real[top] - deltaReal;
                    imag[ip] = imag[top] - deltaImag;
                    real[top] += deltaReal;
                    imag[top] += deltaImag;
                }
                double temp = ur * angleCos - ui * angleSin;
                ui = ur * angleSin + ui * angleCos;
                ur = temp;
            }
        }
    }
}

/*
 * Writes WAV files from byte chunks. bytesToWav first sums the chunk lengths to learn the data
 * size. It then writes a 44-byte RIFF header for 16-bit mono PCM at the constructor's sample rate,
 * followed by every byte in chunk order.
 */
package com.nornedor.audio.rt.utils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes 16-bit mono PCM, given as chunks of little-endian bytes, as a WAV file.
 */
public class PcmToWavUtil {
    private final int sampleRate;

    public PcmToWavUtil(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void bytesToWav(List<Byte[]> chunks, String wavPath) throws IOException {
        // The header needs the total length before any data is written, hence this separate pass
        // over the chunks.
        int dataLen = 0;
        for (Byte[] chunk : chunks) {
            dataLen += chunk.length;
        }
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(wavPath))) {
            writeHeader(out, dataLen);
            for (Byte[] chunk : chunks) {
                for (Byte b : chunk) {
                    out.write(b);
                }
            }
        }
    }

    private void writeHeader(OutputStream out, int dataLen) throws IOException {
        // Two bytes per sample and one channel, so at 16000 Hz the byte rate is 32000.
        int byteRate = sampleRate * 2;
        out.write(new byte[]{'R', 'I', 'F', 'F'});
        // The RIFF size counts everything after this field, 36 header bytes plus the data; for
        // example, 1000 data bytes give 1036.
        writeInt(out, 36 + dataLen);
        out.write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeInt(out, 16);
        writeShort(out, 1); // PCM
        writeShort(out, 1); // mono
        writeInt(out, sampleRate);
        writeInt(out, byteRate);
        writeShort(out, 2); // block align
        writeShort(out, 16); // bits per sample
        out.write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(out, dataLen);
    }

    /**
     * Little-endian: the low 16 bits go first, then the high 16, each written low byte first.
     */
    private static void writeInt(OutputStream out, int v) throws IOException {
        writeShort(out, v);
        writeShort(out, v >> 16);
    }

    private static void writeShort(OutputStream out, int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}

package com.nornedor.audio.rt.component.datachannel.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

public class Utils {

    public static byte[] uncompressGZIP(byte[] bytesIn) {
        // Null or empty input, and data that is not whole gzip, return null, not an empty array.
        if(bytesIn == null || bytesIn.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytesIn);
        try {
            GZIPInputStream ungzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    public static String decode(String sourceString) {
        String result = "";
        try {
            // Reverses Base64, then gzip, then reads the bytes as UTF-8 text. Nothing to read
            // leaves the result empty.
            byte[] bytes = uncompressGZIP(Base64.decode(sourceString,  Base64.DEFAULT));
            if (bytes != null) result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}

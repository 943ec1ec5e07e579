package com.nornedor.audio.rt.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {

    /**
     * Four little-endian bytes per float, in array order.
     */
    public static byte[] floatArrayToByteArray(float[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(data);
        return buffer.array();
    }
}

// Stand-in for TensorFlow Lite's interpreter: the served package ships only Android native libraries,
// which don't load on this JVM. It takes the mapped model and the thread count; nothing in the code
// runs inference through it.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {
    private final ByteBuffer model;
    private final int numThreads;

    public Interpreter(ByteBuffer model, Options options) {
        this.model = model;
        this.numThreads = options.numThreads;
    }

    public static class Options {
        int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }
}

// Stands in for the vendor camera SDK's SCameraProcessor: the base of its image processors, with
// the parameter keys they share and the checks of their state (closed, initialized).
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

public abstract class SCameraProcessor {
    public static final Key<Integer> CAMERA_ID = new Key<>("camera-id");
    public static final Key<Size> STILL_SIZE = new Key<>("still-size");
    public static final Key<Integer> STILL_INPUT_FORMAT = new Key<>("still-input-format");
    public static final Key<Integer> STILL_OUTPUT_FORMAT = new Key<>("still-output-format");
    public static final Key<Size> STREAM_SIZE = new Key<>("stream-size");
    public static final Key<Integer> STREAM_FORMAT = new Key<>("stream-format");
    public static final Key<Range<Integer>> MULTI_INPUT_COUNT_RANGE = new Key<>("multi-input-count-range");

    protected final Context mContext;
    protected final Size[] mSupportedSizes;
    private boolean initialized;
    private boolean closed;

    protected SCameraProcessor(Context context, Size[] supportedSizes) {
        mContext = context;
        mSupportedSizes = supportedSizes;
    }

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract SCameraProcessorParameter getParameters();

    public abstract void setParameters(SCameraProcessorParameter parameters);

    protected abstract void performClose();

    /** Deinitializes an initialized processor, then releases it; later calls do nothing. */
    public synchronized void close() {
        if (closed) {
            return;
        }
        if (initialized) {
            deinitialize();
        }
        closed = true;
        performClose();
    }

    protected void throwIfProcessorIsClosed() {
        if (closed) {
            throw new IllegalStateException("Processor is closed.");
        }
    }

    protected void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Processor is not initialized.");
        }
    }

    protected void checkNotInitialized() {
        if (initialized) {
            throw new IllegalStateException("Processor is already initialized.");
        }
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * A callback needs a handler to run on: without one given, the calling thread's looper is
     * taken, and a thread without a looper is refused.
     */
    protected static <T> Handler checkHandler(Handler handler, T callback) {
        if (callback != null && handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler;
    }

    /** A typed parameter name. */
    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "SCameraProcessor.Key(" + name + ")";
        }
    }
}

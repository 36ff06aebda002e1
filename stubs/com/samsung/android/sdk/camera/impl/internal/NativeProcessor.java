// Stands in for the vendor camera SDK's NativeProcessor, the link to its native processing
// library: this device has no such library. The processors can be built and set up (the
// parameters are kept as given), and the core library reports itself not loaded; handing data or
// commands to the native side says that the feature is missing.
package com.samsung.android.sdk.camera.impl.internal;

import android.os.Handler;

import java.nio.ByteBuffer;

public class NativeProcessor {
    private final String name;
    private NativeProcessorParameters parameters;

    public interface NativeEventCallback {
        void onEvent(int msg, int arg1, int arg2, ByteBuffer buffer);
    }

    public NativeProcessor(String name, NativeProcessorParameters parameters) {
        this.name = name;
        this.parameters = new NativeProcessorParameters(parameters);
    }

    public static boolean checkCoreBaseLoaded() {
        return false;
    }

    public void setNativeEventCallback(NativeEventCallback callback) {
    }

    public NativeProcessorParameters getParameters() {
        return new NativeProcessorParameters(parameters);
    }

    public void setParameters(NativeProcessorParameters parameters) {
        this.parameters = new NativeProcessorParameters(parameters);
    }

    public void initialize(Handler handler) {
    }

    public void deinitialize() {
    }

    public void close() {
    }

    public void sendToNative(int msg, ByteBuffer buffer) {
        throw unsupported();
    }

    public void sendCommand(int command, int arg1, int arg2) {
        throw unsupported();
    }

    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Device does not support " + name + ".");
    }
}

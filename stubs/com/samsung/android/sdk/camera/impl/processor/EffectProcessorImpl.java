// Stands in for the vendor camera SDK's EffectProcessorImpl, whose effect engine is native: this
// device has none, so its version is 0.
package com.samsung.android.sdk.camera.impl.processor;

public final class EffectProcessorImpl {
    private EffectProcessorImpl() {
    }

    public static int getEffectProcessorVersion() {
        return 0;
    }
}

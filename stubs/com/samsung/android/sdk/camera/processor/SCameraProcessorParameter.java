// Stands in for the vendor camera SDK's SCameraProcessorParameter: the parameters of a processor.
package com.samsung.android.sdk.camera.processor;

public abstract class SCameraProcessorParameter {

    public abstract <T> T get(SCameraProcessor.Key<T> key);

    public abstract <T> void set(SCameraProcessor.Key<T> key, T value);
}

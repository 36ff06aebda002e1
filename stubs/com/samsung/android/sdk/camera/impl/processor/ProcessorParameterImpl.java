// Stands in for the vendor camera SDK's ProcessorParameterImpl: the parameters of one processor,
// held as NativeProcessorParameters. Only the keys that the processor class declares are taken.
package com.samsung.android.sdk.camera.impl.processor;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

final class ProcessorParameterImpl extends SCameraProcessorParameter {
    private final NativeProcessorParameters nativeParameters;
    private final Set<String> keyNames = new HashSet<>();

    ProcessorParameterImpl(Class<?> processorClass) {
        this(new NativeProcessorParameters(), processorClass);
    }

    /** Works on a copy of the given parameters, so they change only where this one is applied. */
    ProcessorParameterImpl(NativeProcessorParameters nativeParameters, Class<?> processorClass) {
        this.nativeParameters = new NativeProcessorParameters(nativeParameters);
        for (Field field : processorClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == SCameraProcessor.Key.class) {
                try {
                    keyNames.add(((SCameraProcessor.Key<?>) field.get(null)).getName());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    NativeProcessorParameters getNativeParameter() {
        return nativeParameters;
    }

    @Override
    public <T> T get(SCameraProcessor.Key<T> key) {
        return nativeParameters.get(nativeKey(key));
    }

    @Override
    public <T> void set(SCameraProcessor.Key<T> key, T value) {
        nativeParameters.set(nativeKey(key), value);
    }

    private <T> NativeProcessorParameters.Key<T> nativeKey(SCameraProcessor.Key<T> key) {
        if (key == null) {
            throw new NullPointerException("key must not be null");
        }
        if (!keyNames.contains(key.getName())) {
            throw new IllegalArgumentException("Key " + key.getName() + " is not a parameter of this processor.");
        }
        return new NativeProcessorParameters.Key<>(key.getName());
    }
}

// Stands in for the vendor camera SDK's NativeProcessorParameters: the named values that a
// processor and its native side exchange.
package com.samsung.android.sdk.camera.impl.internal;

import android.util.Size;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeProcessorParameters {
    public static final Key<Size[]> STILL_SIZE_LIST = new Key<>("still-size-list");
    public static final Key<Size[]> STREAM_SIZE_LIST = new Key<>("stream-size-list");
    public static final Key<String[]> AVAILABLE_KEY_LIST = new Key<>("available-key-list");

    private final Map<String, Object> values = new LinkedHashMap<>();

    public NativeProcessorParameters() {
    }

    /** A copy: later changes to either one leave the other as it is. */
    public NativeProcessorParameters(NativeProcessorParameters other) {
        values.putAll(other.values);
    }

    public <T> void set(Key<T> key, T value) {
        values.put(key.getName(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Key<T> key) {
        return (T) values.get(key.getName());
    }

    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}

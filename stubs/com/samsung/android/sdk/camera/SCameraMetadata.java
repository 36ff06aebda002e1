// Stands in for the vendor camera SDK's SCameraMetadata: the base of its metadata wrappers.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraMetadata;

import com.samsung.android.sdk.camera.internal.PublicKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class SCameraMetadata<TKey> {

    protected SCameraMetadata(CameraMetadata<?> metadata) {
    }

    protected abstract <T> T getProtected(TKey key);

    protected abstract Class<TKey> getKeyClass();

    /**
     * The public keys that this class declares (as public static fields marked @PublicKey) and
     * that hold a value in this metadata.
     */
    public List<TKey> getKeys() {
        List<TKey> keys = new ArrayList<>();
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == getKeyClass()
                    && field.isAnnotationPresent(PublicKey.class)) {
                try {
                    TKey key = getKeyClass().cast(field.get(null));
                    if (getProtected(key) != null) {
                        keys.add(key);
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return keys;
    }
}

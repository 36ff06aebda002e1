// Stands in for the vendor camera SDK's TypeReferenceForSDK: the type of a metadata value.
package com.samsung.android.sdk.camera.impl.internal;

public final class TypeReferenceForSDK<T> {
    private final Class<T> rawType;

    private TypeReferenceForSDK(Class<T> rawType) {
        this.rawType = rawType;
    }

    public static <T> TypeReferenceForSDK<T> createSpecializedTypeReference(Class<T> type) {
        return new TypeReferenceForSDK<>(type);
    }

    public Class<T> getRawType() {
        return rawType;
    }
}

// Stands in for the vendor camera SDK's SDKUtil: framework key lookup, the image feature check and
// the SDK's log.
package com.samsung.android.sdk.camera.internal;

import android.hardware.camera2.CaptureResult;

import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.TypeReferenceForSDK;

public final class SDKUtil {
    private SDKUtil() {
    }

    /**
     * The framework's CaptureResult key held by the public field of that name, or null where this
     * framework has no such field.
     */
    @SuppressWarnings("unchecked")
    public static <T> CaptureResult.Key<T> acquireCaptureResultKey(String fieldName) {
        try {
            return (CaptureResult.Key<T>) CaptureResult.class.getField(fieldName).get(null);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    /** A framework CaptureResult key for a tag of this name and type, as vendor tags need. */
    public static <T> CaptureResult.Key<T> createCaptureResultKey(String name, TypeReferenceForSDK<T> type) {
        return new CaptureResult.Key<>(name, type.getRawType());
    }

    /** SCameraImage works on the native image library, which comes with the SDK's core library. */
    public static boolean isImageFeatureSupported() {
        return NativeProcessor.checkCoreBaseLoaded();
    }

    public static void logImageUsage() {
        Log.v("SEC_SDK/SCameraImage", "SCameraImage used");
    }

    /** The SDK's log, on android.util.Log. */
    public static final class Log {
        private Log() {
        }

        public static void v(String tag, String msg) {
            android.util.Log.v(tag, msg);
        }

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        public static void w(String tag, String msg, Throwable tr) {
            android.util.Log.w(tag, msg, tr);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable tr) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}

// Stands in for the vendor camera SDK's NativeUtil, native surface and image helpers: this device
// has none. It reports no face alignment, no human tracking and util version 0; the surface and
// image calls say that the feature is missing.
package com.samsung.android.sdk.camera.impl.internal;

import android.content.Context;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;

public final class NativeUtil {
    private NativeUtil() {
    }

    public static class BufferQueueAbandonedException extends Exception {
        public BufferQueueAbandonedException(String message) {
            super(message);
        }
    }

    /**
     * The context argument is ignored in this stub.
     */
    public static boolean isFaceAlignmentSupported(Context context) {
        return false;
    }

    public static boolean isSupportHumanTracking(Context context) {
        return false;
    }

    public static int getNativeUtilVersion() {
        return 0;
    }

    /**
     * The surface calls here throw UnsupportedOperationException, which is unchecked, and never
     * the declared BufferQueueAbandonedException. So in this stub, a caller's handler for an
     * abandoned buffer queue never runs.
     */
    public static Size getSurfaceSize(Surface surface) throws BufferQueueAbandonedException {
        throw unsupported();
    }

    public static int detectSurfaceType(Surface surface) throws BufferQueueAbandonedException {
        throw unsupported();
    }

    public static void setSurfaceFormat(Surface surface, int type) throws BufferQueueAbandonedException {
        throw unsupported();
    }

    public static void configureSurface(Surface surface, int width, int height, int format, boolean sync)
            throws BufferQueueAbandonedException {
        throw unsupported();
    }

    public static Surface createPrivateSurface(Surface surface) {
        throw unsupported();
    }

    public static void connectSurface(Surface surface) {
        throw unsupported();
    }

    public static void disconnectSurface(Surface surface) {
        throw unsupported();
    }

    public static void setTransformImage(Surface surface, Image image, boolean mirror)
            throws BufferQueueAbandonedException {
        throw unsupported();
    }

    public static void convertFlexibleToNV21(Image image, ByteBuffer out) {
        throw unsupported();
    }

    public static void produceFrame(Surface surface, ByteBuffer buffer, int width, int height, int format)
            throws BufferQueueAbandonedException {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Device does not support the camera SDK's native surface utilities.");
    }
}

// Stands in for the vendor camera SDK's SCameraImageInterface, the native image library: this
// device has none, so each call says that the feature is missing.
package com.samsung.android.sdk.camera.image;

import android.graphics.Bitmap;

final class SCameraImageInterface {
    private SCameraImageInterface() {
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Device does not support SCAMERA_IMAGE feature.");
    }

    /**
     * Every call here throws UnsupportedOperationException, so no image handle is ever created.
     * The SDK's own class does this work in its native image library.
     */
    static long nativeCreateSIImage(int width, int height, int format) { throw unsupported(); }

    static long nativeCreateSIImagefromYuvBuffer(int width, int height, int format, byte[] data) { throw unsupported(); }

    static long nativeCreateSIImagefromJpegBuffer(int format, byte[] data) { throw unsupported(); }

    static long nativeCreateSIImagefromBitmap(Bitmap bitmap, int format) { throw unsupported(); }

    static long nativeCreateSIImagefromFile(String fileName, int format) { throw unsupported(); }

    static long nativeConvertImageFormat(long handle, int format) { throw unsupported(); }

    static void nativeDeleteSIImage(long handle) { throw unsupported(); }

    static int nativeGetWidth(long handle) { throw unsupported(); }

    static int nativeGetHeight(long handle) { throw unsupported(); }

    static int nativeGetFormat(long handle) { throw unsupported(); }

    static int nativeGetBpp(long handle) { throw unsupported(); }

    static int nativeGetPixel(long handle, int x, int y) { throw unsupported(); }

    static void nativeSetPixel(long handle, int x, int y, int data) { throw unsupported(); }

    static byte[] nativeReadData(long handle) { throw unsupported(); }

    static void nativeWriteData(long handle, byte[] data) { throw unsupported(); }

    static int nativeSaveAsJpeg(long handle, String fileName, int quality) { throw unsupported(); }

    static int nativeSaveAsRaw(long handle, String fileName) { throw unsupported(); }

    static int[] nativeGetArgb(long handle) { throw unsupported(); }

    static void nativeResize(long source, long target) { throw unsupported(); }

    static byte[] nativeGetJpeg(long handle) { throw unsupported(); }
}

/*
 * Builds DNG raw image files by delegating every call to one platform DngCreator made from the
 * platform objects held inside an SCameraCharacteristics and an SCaptureResult. The optional
 * metadata setters return this so they can be chained before one of the three write methods. close
 * releases the platform creator, and finalize calls close for instances that are never closed.
 */
package com.samsung.android.sdk.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.DngCreator;
import android.location.Location;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@Deprecated
public final class SDngCreator implements AutoCloseable {
    public static final int MAX_THUMBNAIL_DIMENSION = 256;
    private final DngCreator dngCreator;

    /**
     * Both arguments are checked before their package-visible platform fields are read; any
     * exception from the platform constructor is logged and rethrown unchanged, so construction
     * fails with the original exception.
     */
    public SDngCreator(SCameraCharacteristics characteristics, SCaptureResult result) {
        if (characteristics == null || result == null) {
            throw new IllegalArgumentException("Null argument to SDngCreator constructor");
        }
        try {
            this.dngCreator = new DngCreator(characteristics.cameraCharacteristics, result.captureResult);
        } catch (Exception e) {
            Log.wtf("Fail to create SDngCreator.", e);
            throw e;
        }
    }

    /**
     * Each setter forwards its argument to the platform creator unchanged and returns this, so
     * calls can be chained before writing.
     */
    public SDngCreator setOrientation(int orientation) {
        this.dngCreator.setOrientation(orientation);
        return this;
    }

    public SDngCreator setThumbnail(Bitmap pixels) {
        this.dngCreator.setThumbnail(pixels);
        return this;
    }

    public SDngCreator setThumbnail(Image pixels) {
        this.dngCreator.setThumbnail(pixels);
        return this;
    }

    public SDngCreator setLocation(Location location) {
        this.dngCreator.setLocation(location);
        return this;
    }

    public SDngCreator setDescription(String description) {
        this.dngCreator.setDescription(description);
        return this;
    }

    public void writeInputStream(OutputStream dngOutput, Size size, InputStream pixels, long offset) throws IOException {
        this.dngCreator.writeInputStream(dngOutput, size, pixels, offset);
    }

    public void writeByteBuffer(OutputStream dngOutput, Size size, ByteBuffer pixels, long offset) throws IOException {
        this.dngCreator.writeByteBuffer(dngOutput, size, pixels, offset);
    }

    public void writeImage(OutputStream dngOutput, Image pixels) throws IOException {
        this.dngCreator.writeImage(dngOutput, pixels);
    }

    /**
     * The null check matters for finalize: an object whose constructor threw can still be
     * finalized with dngCreator never assigned.
     */
    public void close() {
        if (this.dngCreator != null) {
            this.dngCreator.close();
        }
    }

    /**
     * close runs inside try so the superclass finalizer still runs if close throws.
     */
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }
}

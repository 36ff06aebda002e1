// Stands in for the vendor camera SDK's CameraFilterContext: the engine that the filters of one
// manager share. It is initialized once and deinitialized once.
package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;

public abstract class CameraFilterContext {
    private boolean initialized;

    public synchronized void initialize() {
        if (initialized) {
            throw new IllegalStateException("Filter context is already initialized.");
        }
        initialized = true;
    }

    /** Throws IllegalStateException when the context is not initialized (or already released). */
    public synchronized void deinitialize() {
        if (!initialized) {
            throw new IllegalStateException("Filter context is not initialized.");
        }
        initialized = false;
    }

    public abstract void setFilter(SCameraFilterInfo filterInfo, String parameters);

    public abstract Bitmap processImage(Bitmap sourceImage);

    public abstract void processImage(String inputFile, String outputFile);

    public abstract Image processImage(Image sourceImage);
}

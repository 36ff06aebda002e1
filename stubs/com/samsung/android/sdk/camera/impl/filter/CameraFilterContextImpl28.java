// Stands in for the vendor camera SDK's CameraFilterContextImpl28, whose filter engine is native: this device has
// none, so processing an image says that the feature is missing.
package com.samsung.android.sdk.camera.impl.filter;

import android.graphics.Bitmap;
import android.media.Image;

import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;

public class CameraFilterContextImpl28 extends CameraFilterContext {

    @Override
    public void setFilter(SCameraFilterInfo filterInfo, String parameters) {
    }

    @Override
    public Bitmap processImage(Bitmap sourceImage) {
        throw unsupported();
    }

    @Override
    public void processImage(String inputFile, String outputFile) {
        throw unsupported();
    }

    @Override
    public Image processImage(Image sourceImage) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Device does not support the camera filter engine.");
    }
}

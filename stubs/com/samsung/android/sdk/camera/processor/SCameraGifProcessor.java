// Stands in for the vendor camera SDK's SCameraGifProcessor: makes an animated GIF of bitmaps.
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Size;

import java.util.List;

public abstract class SCameraGifProcessor extends SCameraProcessor {
    /** Milliseconds each frame shows. */
    public static final Key<Integer> GIF_FRAME_DURATION = new Key<>("gif-frame-duration");

    protected SCameraGifProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract void requestMultiProcess(List<Bitmap> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public static abstract class EventCallback {
        public abstract void onProcessCompleted(byte[] gif);

        public abstract void onError(int code);
    }
}

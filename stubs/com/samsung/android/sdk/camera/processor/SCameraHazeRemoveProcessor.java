// Stands in for the vendor camera SDK's SCameraHazeRemoveProcessor: removes haze from a stream
// and from still pictures.
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

/**
 * Only abstract declarations: surface stream processing, single-image requests, and an
 * EventCallback for results or errors.
 */
public abstract class SCameraHazeRemoveProcessor extends SCameraProcessor {

    protected SCameraHazeRemoveProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract Surface getInputSurface();

    public abstract void setOutputSurface(Surface surface);

    public abstract void startStreamProcessing();

    public abstract void stopStreamProcessing();

    public abstract void requestProcess(Image data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public static abstract class EventCallback {
        public abstract void onProcessCompleted(Image image);

        public abstract void onError(int code);
    }
}

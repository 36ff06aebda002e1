// Stands in for the vendor camera SDK's SCameraHdrProcessor: makes one HDR picture of several pictures.
package com.samsung.android.sdk.camera.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.util.Size;

import java.util.List;

public abstract class SCameraHdrProcessor extends SCameraProcessor {

    protected SCameraHdrProcessor(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);
    }

    public abstract void requestMultiProcess(List<Image> data);

    public abstract void setEventCallback(EventCallback callback, Handler handler);

    public static abstract class EventCallback {
        public abstract void onProcessCompleted(Image image);

        public abstract void onError(int code);
    }
}

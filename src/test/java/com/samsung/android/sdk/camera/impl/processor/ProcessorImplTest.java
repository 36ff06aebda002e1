/*
 * Two tests push a completion through a processor's private native event callback and clear the
 * app's callback before the main looper runs. They then expect the completed image to reach the
 * old callback anyway. A third test checks that deinitializing the haze processor closes its
 * ImageReader. initialized applies size and formats before calling initialize, and every test
 * relies on that order.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.gallarel.cleardoc.ServerCase;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;
import com.samsung.android.sdk.camera.processor.SCameraLowLightProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The HDR, low-light and haze processors, with the native side reporting as it does on a device. */
public class ProcessorImplTest extends ServerCase {
    private static final Size SIZE = new Size(32, 24);
    private Image result;

    private static <P extends SCameraProcessor> P initialized(P processor) {
        SCameraProcessorParameter parameters = processor.getParameters();
        parameters.set(SCameraProcessor.STILL_SIZE, SIZE);
        parameters.set(SCameraProcessor.STILL_INPUT_FORMAT, ImageFormat.YUV_420_888);
        parameters.set(SCameraProcessor.STILL_OUTPUT_FORMAT, ImageFormat.JPEG);
        processor.setParameters(parameters);
        processor.initialize();
        return processor;
    }

    /** Native reports a processed image; the caller clears its callback before the report runs. */
    private void completeAfterCallbackCleared(SCameraProcessor processor, Runnable clear) {
        // The native callback is private, so it is taken by reflection to act as the native side.
        NativeProcessor.NativeEventCallback nativeSide = ReflectionHelpers.getField(processor, "nativeEventCallback");
        nativeSide.onEvent(64, 0, 0, ByteBuffer.allocate(16));
        // The clear runs after the event has queued the delivery on the main looper and before the
        // looper runs it.
        clear.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(result);
        // Closed inside the helper, because neither test closes the processor itself.
        processor.close();
    }

    @Test
    public void hdrResultQueuedBeforeTheCallbackIsClearedStillArrives() {
        HdrProcessorImpl hdr = initialized(new HdrProcessorImpl(RuntimeEnvironment.getApplication(), new Size[] {SIZE}));
        hdr.setEventCallback(new SCameraHdrProcessor.EventCallback() {
            @Override public void onProcessCompleted(Image image) { result = image; }
            @Override public void onError(int code) { }
        }, new Handler(Looper.getMainLooper()));
        completeAfterCallbackCleared(hdr, () -> hdr.setEventCallback(null, null));
    }

    @Test
    public void lowLightResultQueuedBeforeTheCallbackIsClearedStillArrives() {
        LowLightProcessorImpl lls = initialized(new LowLightProcessorImpl(RuntimeEnvironment.getApplication(), new Size[] {SIZE}));
        lls.setEventCallback(new SCameraLowLightProcessor.EventCallback() {
            @Override public void onProcessCompleted(Image image) { result = image; }
            @Override public void onError(int code) { }
        }, new Handler(Looper.getMainLooper()));
        completeAfterCallbackCleared(lls, () -> lls.setEventCallback(null, null));
    }

    @Test
    public void hazeDeinitializeClosesItsImageReader() {
        HazeRemoveProcessorImpl haze = new HazeRemoveProcessorImpl(RuntimeEnvironment.getApplication(), new Size[] {SIZE});
        SCameraProcessorParameter parameters = haze.getParameters();
        // The haze processor also needs a stream size; it is set first, and initialized then adds
        // the still size and formats.
        parameters.set(SCameraProcessor.STREAM_SIZE, SIZE);
        haze.setParameters(parameters);
        // The reader is taken only after initialization.
        ImageReader reader = ReflectionHelpers.getField(initialized(haze), "imageReader");
        haze.deinitialize();
        // acquireLatestImage throws IllegalStateException on a closed ImageReader, so this proves
        // that deinitialize closed it.
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
        haze.close();
    }
}

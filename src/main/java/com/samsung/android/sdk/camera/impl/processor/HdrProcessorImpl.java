/*
 * Feeds batches of camera frames of one fixed size and format to a native processor and delivers
 * its results back as Images. The constructor creates the native processor with the supported
 * still sizes and caches its parameters. initialize snapshots the still size and formats and
 * starts a background looper that is handed to the native side. requestMultiProcess validates a
 * batch and streams each frame to native. Native events come back through nativeEventCallback,
 * which posts results or errors to the handler registered with setEventCallback.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraHdrProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;
import java.util.List;

public final class HdrProcessorImpl extends SCameraHdrProcessor {
    private static final String logTag = "SEC_SDK/" + HdrProcessorImpl.class.getSimpleName();

    private final NativeProcessor nativeProcessor;
    private ProcessorParameterImpl parameters;

    private int stillInputFormat;
    private int stillOutputFormat;
    private Size stillSize;
    private Range<Integer> multiInputCountRange;

    private ByteBufferHelper byteBufferHelper;

    private Handler callbackHandler;
    private EventCallback eventCallback;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    public HdrProcessorImpl(Context context, Size[] bufferSizeArray) {
        super(context, bufferSizeArray);

        NativeProcessorParameters nativeParameters = new NativeProcessorParameters();
        nativeParameters.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        nativeProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.hdr", nativeParameters);

        nativeProcessor.setNativeEventCallback(nativeEventCallback);

        // CAMERA_ID is written to the native side and the wrapper is then rebuilt from what native
        // reports, so the cached copy holds the native processor's values rather than only the
        // requested ones.
        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());
        parameters.set(SCameraProcessor.CAMERA_ID, 0);
        nativeProcessor.setParameters(parameters.getNativeParameter());
        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());

        // Cached so requestMultiProcess can bound the batch size; setParameters refreshes it.
        multiInputCountRange = parameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Size and formats are captured once here, and setParameters does not update them.
        // Validation and output image creation keep using these values until the next deinitialize
        // and initialize cycle.
        stillSize = parameters.get(SCameraProcessor.STILL_SIZE);
        stillInputFormat = parameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        stillOutputFormat = parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        byteBufferHelper = new ByteBufferHelper();

        // The looper must exist before native initialize, because its handler is passed in.
        startBackgroundThread();

        nativeProcessor.initialize(backgroundHandler);

        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Native is deinitialized before the background looper it was given in initialize is
        // stopped.
        nativeProcessor.deinitialize();

        stopBackgroundThread();

        // requestMultiProcess is synchronized with this method, so a send in progress never sees
        // this become null midway.
        byteBufferHelper = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        return new ProcessorParameterImpl(parameters.getNativeParameter(), this.getClass().getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter params) {
        throwIfProcessorIsClosed();

        Precondition.checkNotNull(params, "SCameraProcessorParameter must not null");

        // The native parameter object is reached through ProcessorParameterImpl, so any other
        // implementation is rejected instead of failing at the cast.
        if (!(params instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        ProcessorParameterImpl processorParameters = (ProcessorParameterImpl) params;
        nativeProcessor.setParameters(processorParameters.getNativeParameter());
        // Re-read from native after setting, as in the constructor, so the cache and the batch
        // size range follow native state.
        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(), this.getClass().getSuperclass());
        multiInputCountRange = parameters.get(SCameraProcessor.MULTI_INPUT_COUNT_RANGE);
    }

    @Override
    public synchronized void requestMultiProcess(List<Image> data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null");
        // The count check runs before any image is inspected. For example, with a range of 3 to 5,
        // a list of 2 images is rejected here.
        Precondition.checkArgumentInRange(data.size(), multiInputCountRange.getLower(),
                multiInputCountRange.getUpper(), "List<Image> Size");
        Precondition.checkCollectionElementsNotNull(data, "data");

        // Every image is checked before any is sent, so one bad frame means no frame in the batch
        // reaches native.
        for (Image image: data) {
            Size size = new Size(image.getWidth(), image.getHeight());
            if (image.getFormat() != stillInputFormat || !size.equals(stillSize)) {
                String reason;
                // When both size and format are wrong, the size reason is the one reported.
                if (!size.equals(stillSize)) {
                    reason = "size is invalid";
                } else {
                    reason = "format is invalid.";
                }

                SDKUtil.Log.e(logTag, String.format("Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        size.getWidth(), size.getHeight(), image.getFormat(), reason));

                throw new IllegalArgumentException(String.format("Image with size (w=%d, h=%d) and format 0x%x is not " +
                        "valid, %s", size.getWidth(), size.getHeight(), image.getFormat(), reason));
            }
        }

        // Each frame is sent as its own message. If one send throws, frames earlier in the list
        // have already been delivered.
        for (Image image: data) {
            try {
                // 64: image data message
                nativeProcessor.sendToNative(64,
                        byteBufferHelper.getByteBuffer(image));
            } catch (RuntimeException e) {
                SDKUtil.Log.e(logTag, "Process image fail");
                throw e;
            }
        }
    }

    /**
     * Requires an initialized processor. Passing a null callback clears both fields, and
     * nativeEventCallback then drops native events.
     */
    @Override
    public void setEventCallback(EventCallback eventCallback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Handler callbackHandler = checkHandler(handler, eventCallback);

        if (eventCallback != null) {
            this.callbackHandler = callbackHandler;
            this.eventCallback = eventCallback;
        } else {
            this.callbackHandler = null;
            this.eventCallback = null;
        }
    }

    @Override
    protected void performClose() {
        // Releases the native processor itself; deinitialize only stops processing.
        nativeProcessor.close();
    }

    /**
     * Only posts work from the thread native delivers on; image construction and user callbacks
     * run on callbackHandler's thread. Message ids other than the two handled ones are ignored.
     */
    private NativeProcessor.NativeEventCallback nativeEventCallback = new NativeProcessor.NativeEventCallback() {
        @Override
        public void onEvent(int msg, int arg1, int arg2, final ByteBuffer buffer) {
            // Read once, so a task posted here keeps its callback if the caller clears it before
            // the task runs.
            final EventCallback callback = eventCallback;
            if (callback != null) {
                // 64: processed image, 1: native error
                if (msg == 64) {
                    Runnable completedTask = new Runnable() {
                        @Override
                        public void run() {
                            // The native buffer is wrapped using the output format and the still
                            // size captured at initialize.
                            Image image = ProcessorImageUtil.createInstance(buffer, stillOutputFormat,
                                    stillSize.getWidth(), stillSize.getHeight());
                            callback.onProcessCompleted(image);
                        }
                    };
                    callbackHandler.post(completedTask);
                } else if (msg == 1) {

                    SDKUtil.Log.v(logTag, "Native error arg1:" + arg1 + " arg2:" + arg2);

                    Runnable completedTask = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(arg1);
                        }
                    };
                    callbackHandler.post(completedTask);
                }
            }
        }
    };

    private void startBackgroundThread() {
        // The thread gives native a looper of its own, separate from the caller's and the callback
        // handler's.
        backgroundThread = new HandlerThread("HDR_BG_Thread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // Does nothing if the thread was never started. quitSafely lets messages already due run
        // before the looper exits, and join waits for the thread to end. The fields are cleared
        // only after join returns, so an interrupt leaves them set.
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}

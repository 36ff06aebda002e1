/*
 * Removes haze from camera frames in two modes through a native processor identified by name. In
 * streaming mode, preview frames arriving on an ImageReader surface are converted to NV21 on a
 * stream thread and sent to the native side, and the same NV21 buffer is then pushed to a
 * caller-supplied output surface. In still mode, requestProcess sends one Image to native, and the
 * processed buffer comes back through nativeEventCallback, which wraps it as an Image and posts it
 * to the caller's callback handler. initialize must run before setOutputSurface,
 * startStreamProcessing and requestProcess. Sizes and formats are fixed when initialize runs, and
 * deinitialize stops streaming, releases the threads and restores the output surface's original
 * format.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import com.samsung.android.sdk.camera.impl.internal.ByteBufferHelper;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.internal.ProcessorImageUtil;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraHazeRemoveProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.nio.ByteBuffer;

public final class HazeRemoveProcessorImpl extends SCameraHazeRemoveProcessor {
    private static final String TAG = "SEC_SDK/" +
            HazeRemoveProcessorImpl.class.getSimpleName();

    private EventCallback eventCallback;
    private Handler callbackHandler;

    private Size streamSize;
    private Size stillSize;
    /**
     * Still input and output formats read from parameters at initialize; requestProcess checks
     * inputFormat, and still results are built with outputFormat.
     */
    private int inputFormat;
    private int outputFormat;

    private HandlerThread processThread;
    private Handler processHandler;
    private HandlerThread streamThread;
    private Handler streamHandler;

    private ProcessorParameterImpl parameters;
    private ImageReader imageReader;
    /**
     * NV21 work buffer for preview frames, allocated on the first frame and cleared by
     * deinitialize. It is guarded by bufferLock, so deinitialize cannot clear it while a frame is
     * using it.
     */
    private ByteBuffer nativeBuffer = null;
    private final Object bufferLock = new Object();

    private ByteBufferHelper byteBufferHelper = null;
    /**
     * The surface that frames are actually written to: on native util version 2 or later, a
     * private surface created from outputSurface; otherwise outputSurface itself.
     */
    private Surface privateSurface = null;
    private Surface outputSurface = null;
    /**
     * Type detected before privateSurface is reconfigured, and restored to it when the surface is
     * replaced or on deinitialize.
     */
    private int surfaceType;
    /**
     * Set by startStreamProcessing and cleared by stopStreamProcessing; it mirrors whether
     * imageListener is attached to the reader.
     */
    private boolean streaming = false;

    private final NativeProcessor nativeProcessor;

    public HazeRemoveProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        NativeProcessorParameters nativeParam = new NativeProcessorParameters();
        // The same supported sizes are offered as both the still and the stream size lists.
        nativeParam.set(NativeProcessorParameters.STILL_SIZE_LIST, mSupportedSizes);
        nativeParam.set(NativeProcessorParameters.STREAM_SIZE_LIST, mSupportedSizes);

        nativeProcessor = new NativeProcessor("com.samsung.android.sdk.camera.processor.haze",
                nativeParam);
        nativeProcessor.setNativeEventCallback(nativeEventCallback);

        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(),
                getClass().getSuperclass());

        // Set default parameters
        parameters.set(SCameraProcessor.CAMERA_ID, 0);
        parameters.set(SCameraProcessor.STREAM_FORMAT, ImageFormat.NV21);

        // Defaults are pushed to native and the wrapper is rebuilt from what native reports back,
        // so parameters holds the values native keeps rather than only those set here.
        nativeProcessor.setParameters(parameters.getNativeParameter());
        parameters = new ProcessorParameterImpl(nativeProcessor.getParameters(),
                getClass().getSuperclass());
    }

    @Override
    protected void performClose() {
        nativeProcessor.close();
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        // Sizes and formats are read once here; a later setParameters does not affect them until
        // deinitialize and initialize run again.
        streamSize = parameters.get(SCameraProcessor.STREAM_SIZE);
        stillSize = parameters.get(SCameraProcessor.STILL_SIZE);

        inputFormat = parameters.get(SCameraProcessor.STILL_INPUT_FORMAT);
        outputFormat = parameters.get(SCameraProcessor.STILL_OUTPUT_FORMAT);

        startBackgroundThread();
        startStreamThread();

        // Input reader at stream size in YUV_420_888 that holds at most three images. Each image
        // must be closed before a fourth can be acquired, which imageListener does in its finally
        // block.
        imageReader = ImageReader.newInstance(streamSize.getWidth(), streamSize.getHeight(),
                ImageFormat.YUV_420_888, 3);

        // Native processing is bound to processHandler, so the background thread must already be
        // running.
        nativeProcessor.initialize(processHandler);

        byteBufferHelper = new ByteBufferHelper();

        setInitialized(true);
    }

    @Override
    public void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Streaming stops first so that no frame handler runs against the reader, buffer or
        // surface released below.
        if (streaming) {
            stopStreamProcessing();
        }

        nativeProcessor.deinitialize();

        stopStreamThread();
        stopBackgroundThread();

        imageReader.close();

        byteBufferHelper = null;
        // Cleared under bufferLock, so a frame handler still inside its locked block finishes with
        // the buffer first. The next session reallocates it for the stream size current at that
        // time.
        synchronized (bufferLock) {
            nativeBuffer = null;
        }

        // Reset original surface format
        if (privateSurface != null) {
            try {
                NativeUtil.setSurfaceFormat(privateSurface, surfaceType);
            } catch (NativeUtil.BufferQueueAbandonedException e) {
                SDKUtil.Log.e(TAG, "BufferQueueAbandoned", e);
            }

            try {
                if (NativeUtil.getNativeUtilVersion() >= 2) {
                    NativeUtil.disconnectSurface(privateSurface);
                }
            } catch (Exception e) {
                SDKUtil.Log.e(TAG, "Fail to disconnect.", e);
            }
        }

        privateSurface = null;
        outputSurface = null;

        setInitialized(false);
    }

    @Override
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        return new ProcessorParameterImpl(parameters.getNativeParameter(), getClass()
                .getSuperclass());
    }

    @Override
    public void setParameters(SCameraProcessorParameter parameters) {
        throwIfProcessorIsClosed();

        Precondition.checkNotNull(parameters, "SCameraProcessorParameter must not null");

        if (!(parameters instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SProcessorParameter.");
        }

        ProcessorParameterImpl processorParameters = (ProcessorParameterImpl) parameters;
        // Native checks and stores the values, and the wrapper is rebuilt from native so
        // getParameters reports what native accepted. Sizes and formats cached by initialize are
        // not refreshed here.
        this.nativeProcessor.setParameters(processorParameters.getNativeParameter());

        this.parameters = new ProcessorParameterImpl(this.nativeProcessor.getParameters(),
                getClass().getSuperclass());
    }

    @Override
    public Surface getInputSurface() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Frames written to this surface are handled only while streaming.
        return imageReader.getSurface();
    }

    @Override
    public void setOutputSurface(Surface surface) {
        throwIfProcessorIsClosed();
        checkInitialized();
        Precondition.checkNotNull(surface, "output must not null");

        if (!surface.isValid()) {
            throw new IllegalArgumentException("Output surface must valid");
        }

        // Passing the surface that is already set does nothing, so its connection and format are
        // not reset.
        if (outputSurface == surface) {
            return;
        }

        try {
            // The output surface must match the stream size exactly, because frames are produced
            // at that size.
            if (!NativeUtil.getSurfaceSize(surface).equals(streamSize)) {
                throw new IllegalArgumentException("Surface invalid: size must same with " +
                        "streamSize:" + NativeUtil.getSurfaceSize(surface).toString());
            }

            // Reset previous surface
            try {
                if (privateSurface != null) {
                    NativeUtil.setSurfaceFormat(privateSurface, surfaceType);
                    if (NativeUtil.getNativeUtilVersion() >= 2) {
                        NativeUtil.disconnectSurface(privateSurface);
                    }
                }
            } catch (Exception e) {
                SDKUtil.Log.w(TAG, "Fail to disconnect previous surface.", e);
            }

            // Set new surface
            privateSurface = null;
            // Both fields are cleared before the new surface is set up. If a step below throws, no
            // output surface remains set and startStreamProcessing refuses to start.
            outputSurface = null;

            Surface privateSurface = surface;
            // On native util version 2 or later, a private surface is created from the caller's
            // surface and connected; earlier versions use the caller's surface directly.
            if (NativeUtil.getNativeUtilVersion() >= 2) {
                try {
                    privateSurface = NativeUtil.createPrivateSurface(surface);
                    NativeUtil.connectSurface(privateSurface);
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                            "Surface invalid: Unable to connect to given output surface");
                }
            }

            int type;
            try {
                // The original type is captured before configureSurface sets the surface to stream
                // size and NV21, so deinitialize or a later replacement can restore it.
                type = NativeUtil.detectSurfaceType(privateSurface);
                NativeUtil.configureSurface(privateSurface, streamSize.getWidth(),
                        streamSize.getHeight(), ImageFormat.NV21, true);
            } catch (NativeUtil.BufferQueueAbandonedException e) {
                // The private surface connected above is not kept, so it does not stay connected.
                if (NativeUtil.getNativeUtilVersion() >= 2) {
                    NativeUtil.disconnectSurface(privateSurface);
                }
                throw e;
            }

            // All checks were passed, point privateSurface to this object
            this.privateSurface = privateSurface;
            outputSurface = surface;
            surfaceType = type;

        } catch (NativeUtil.BufferQueueAbandonedException e) {
            // An abandoned buffer queue during the size query or configuration reaches the caller
            // as an invalid-argument error.
            throw new IllegalArgumentException("Surface invalid: BufferQueueAbandoned");
        }
    }

    @Override
    public void startStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();

        // Requires an earlier successful setOutputSurface.
        Precondition.checkNotNull(privateSurface, "Set OutputSurface first.");

        if (streaming) {
            throw new IllegalStateException(
                    "don't invoke startStreamProcessing() in the Streamming state.");
        }

        streaming = true;
        // Frames are delivered on the stream thread, not on the caller's thread.
        imageReader.setOnImageAvailableListener(imageListener, streamHandler);
    }

    @Override
    public void stopStreamProcessing() {
        throwIfProcessorIsClosed();
        checkInitialized();

        if (!streaming) {
            throw new IllegalStateException(
                    "don't invoke stopStreamProcessing() in the Stop state.");
        }

        streaming = false;
        // Detaching the listener stops frame handling; images already queued in the reader stay
        // there.
        imageReader.setOnImageAvailableListener(null, null);
    }

    @Override
    public void requestProcess(Image data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null");

        Size imageSize = new Size(data.getWidth(), data.getHeight());

        // The format must equal the STILL_INPUT_FORMAT and the size must equal the STILL_SIZE,
        // both cached at initialize.
        if (data.getFormat() != inputFormat || !imageSize.equals(stillSize)) {
            String description = imageSize.equals(stillSize) ? "format is invalid." : "size is invalid";
            SDKUtil.Log.e(TAG, String.format(
                        "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(),
                        data.getFormat(), description));
            throw new IllegalArgumentException(String.format(
                        "Image with size (w=%d, h=%d) and format 0x%x is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(),
                        data.getFormat(), description));
        }

        // Sent with event type 64, and the result returns asynchronously through
        // nativeEventCallback under the same type, so this call does not wait for processing.
        nativeProcessor.sendToNative(64,
                byteBufferHelper.getByteBuffer(data));
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Handler newHandler = checkHandler(handler, callback);

        if (callback != null) {
            this.callbackHandler = newHandler;
            this.eventCallback = callback;
        } else {
            callbackHandler = null;
            this.eventCallback = null;
        }
    }

    private void startBackgroundThread() {
        processThread = new HandlerThread("Haze_BG_Thread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper());
    }

    private void stopBackgroundThread() {

        if(processThread != null) {
            // Unlike stopStreamThread, this waits without a time limit for the thread to end.
            processThread.quitSafely();
            try {
                processThread.join();
                processThread = null;
                processHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private void startStreamThread() {
        streamThread = new HandlerThread("Haze_Stream_BG_Thread");
        streamThread.start();
        streamHandler = new Handler(streamThread.getLooper());
    }

    private void stopStreamThread() {
        if(streamThread != null) {
            streamThread.quitSafely();
            try {
                // Waits at most 50 ms for the thread to end, then drops the references whether it
                // has ended or not.
                streamThread.join(50);
                streamThread = null;
                streamHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private NativeProcessor.NativeEventCallback nativeEventCallback =
            new NativeProcessor.NativeEventCallback() {
                @Override
                public void onEvent(int eventType, final int arg1, final int arg2,
                        final ByteBuffer buffer) {
                    // Events are dropped while no callback is set. The callback is read once, so a
                    // task posted here keeps it if the caller clears it before the task runs.
                    final EventCallback callback = eventCallback;
                    if (callback == null) {
                        return;
                    }
                    if (eventType == 64) {
                        // Processed still image is ready
                        Runnable out = new Runnable() {
                            @Override
                            public void run() {
                                // The buffer is wrapped as an Image using outputFormat and
                                // stillSize as cached at initialize.
                                Image image = ProcessorImageUtil.createInstance(buffer,
                                        outputFormat, stillSize.getWidth(),
                                        stillSize.getHeight());
                                callback.onProcessCompleted(image);
                            }
                        };
                        callbackHandler.post(out);
                    } else if (eventType == 1) {
                        // For event type 1, an arg2 of 1 is only logged as a preview error, and
                        // any other arg2 posts onError with the code in arg1. Event types other
                        // than 64 and 1 are ignored.
                        if (arg2 == 1) {
                            SDKUtil.Log.e(TAG, "Error processing preview haze remove("
                                    + arg2 + ")");
                        } else {
                            Runnable error = new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(arg1);
                                }
                            };
                            callbackHandler.post(error);
                        }
                    }
                }
            };


    private ImageReader.OnImageAvailableListener imageListener =
            new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    SDKUtil.Log.v(TAG, "onImageAvailable");
                    Image image = null;
                    try {
                        // acquireLatestImage skips older queued frames, so when processing falls
                        // behind, only the newest preview frame is handled.
                        image = imageReader.acquireLatestImage();
                        if (image != null) {
                            synchronized (bufferLock) {
                                if (nativeBuffer == null) {
                                    // NV21 needs one byte per pixel for luma plus half that for
                                    // interleaved chroma, so 1920x1080 gives 2073600 + 1036800 =
                                    // 3110400 bytes.
                                    nativeBuffer = ByteBuffer
                                            .allocateDirect(streamSize.getWidth()
                                                    * streamSize.getHeight() * 3 / 2);
                                }
                                try {
                                    // A failure to set the transform is logged, and the frame is
                                    // still processed.
                                    NativeUtil.setTransformImage(privateSurface, image, false);
                                } catch (NativeUtil.BufferQueueAbandonedException e) {
                                    SDKUtil.Log.e(TAG,
                                            "Skip set transform: BufferQueueAbandoned");
                                }

                                NativeUtil.convertFlexibleToNV21(image, nativeBuffer);

                                try {
                                    // A native failure is logged and the converted frame is still
                                    // forwarded to the output surface, so the preview keeps
                                    // updating.
                                    nativeProcessor.sendToNative(16, nativeBuffer);
                                } catch (RuntimeException e) {
                                    SDKUtil.Log.e(TAG, "Failed to process preview image");
                                }

                                try {
                                    // Send to output surface
                                    NativeUtil.produceFrame(privateSurface,
                                            nativeBuffer,
                                            streamSize.getWidth(), streamSize.getHeight(),
                                            ImageFormat.NV21);
                                } catch (NativeUtil.BufferQueueAbandonedException e) {
                                    SDKUtil.Log.e(TAG,
                                            "Skip update to user surface: BufferQueueAbandoned");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any other failure drops only this frame, and streaming continues with
                        // the next one.
                        SDKUtil.Log.w(TAG, "Failed to handle preview image");
                    } finally {
                        // Closing frees a reader slot; with at most three images allowed, images
                        // left open would stop further frames from arriving.
                        if (image != null) image.close();
                    }

                }
            };
}

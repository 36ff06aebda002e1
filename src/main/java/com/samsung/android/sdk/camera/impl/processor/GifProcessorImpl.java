/*
 * Encodes a list of equal-size ARGB_8888 bitmaps into an animated GIF and hands the bytes to a
 * caller-supplied callback. initialize starts a dedicated handler thread and a fixed worker pool.
 * requestMultiProcess checks the frames on the calling thread, then posts one encoding job to the
 * handler thread. That job fans frame preparation out to the pool and writes the results back in
 * input order. A lock-guarded processing flag allows one job at a time and lets deinitialize block
 * until the running job ends, while results and errors are posted to the handler given to
 * setEventCallback.
 */
package com.samsung.android.sdk.camera.impl.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import com.samsung.android.sdk.camera.impl.internal.AnimatedGifEncoder;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessorParameters;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.internal.SDKUtil;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class GifProcessorImpl extends SCameraGifProcessor {
    private static final String TAG =
            "SEC_SDK/" + GifProcessorImpl.class.getSimpleName();

    private Handler callbackHandler;
    private EventCallback eventCallback;

    private HandlerThread processThread;
    private Handler processHandler;

    private final Object lock = new Object();
    /**
     * True from the moment requestMultiProcess accepts a job until that job's finally block clears
     * it. It is read and written only while holding lock, and notifyAll on lock wakes a waiting
     * deinitialize.
     */
    private boolean processing = false;

    /**
     * Worker pool that prepares frames in parallel; initialize creates it and deinitialize shuts
     * it down.
     */
    private ExecutorService executor;

    private ProcessorParameterImpl parameters;

    public GifProcessorImpl(Context context, Size[] supportedSizes) {
        super(context, supportedSizes);

        // Keys are resolved against the superclass, SCameraGifProcessor. The defaults are a frame
        // duration of 100 and a 320x240 still size, and setParameters also accepts both.
        parameters = new ProcessorParameterImpl(getClass().getSuperclass());
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 100);
        parameters.set(SCameraProcessor.STILL_SIZE, new Size(320,240));

        NativeProcessorParameters nativeParam = parameters.getNativeParameter();
        // Advertises only frame duration and still size as settable keys, which are the only two
        // that setParameters copies.
        nativeParam.set(NativeProcessorParameters.AVAILABLE_KEY_LIST, new String[] {
            SCameraGifProcessor.GIF_FRAME_DURATION.getName(), SCameraGifProcessor.STILL_SIZE.getName()});
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void performClose() {
    }

    @Override
    public void initialize() {
        throwIfProcessorIsClosed();
        checkNotInitialized();

        startBackgroundThread();
        // One worker per available processor, for example 8 workers on an 8-core device; frames
        // beyond that count wait in the pool's queue.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        setInitialized(true);
    }

    @Override
    public synchronized void deinitialize() {
        throwIfProcessorIsClosed();
        checkInitialized();

        synchronized (lock) {
            while(processing){
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            SDKUtil.Log.v(TAG, "Wait processing done.");
        }

        try {
            // Waits at most two seconds on the pool before shutting it down, then stops the
            // handler thread, which discards any runnable still queued there.
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        executor.shutdown();

        stopBackgroundThread();
        setInitialized(false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SCameraProcessorParameter getParameters() {
        throwIfProcessorIsClosed();

        return new ProcessorParameterImpl(parameters.getNativeParameter(), getClass().getSuperclass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void setParameters(SCameraProcessorParameter parameters) {
        throwIfProcessorIsClosed();

        Precondition.checkNotNull(parameters, "SCameraProcessorParameter must not null");

        if (!(parameters instanceof ProcessorParameterImpl)) {
            throw new IllegalArgumentException("Malformed SCameraProcessorParameter.");
        }

        // Both values are read and range-checked before either is stored, so a rejected request
        // leaves the current parameters untouched. For example, a 1280x720 still size fails the
        // width check against the bound of 1024, and a duration of 5 fails against the lower bound
        // of 10.
        try {
            ProcessorParameterImpl processorParameters = (ProcessorParameterImpl) parameters;

            Size size = processorParameters.get(SCameraGifProcessor.STILL_SIZE);
            Integer duration = processorParameters.get(SCameraGifProcessor.GIF_FRAME_DURATION);

            Precondition.checkNotNull(size, "STILL_SIZE must not null");
            Precondition.checkNotNull(duration, "GIF_FRAME_DURATION must not null");

            Precondition.checkArgumentInRange(duration, 10, 60*1000,
                    "GIF_FRAME_DURATION");

            Precondition.checkArgumentInRange(size.getWidth(), 1, 1024,
                    "STILL_SIZE");
            Precondition.checkArgumentInRange(size.getHeight(), 1, 1024,
                    "STILL_SIZE");

            this.parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, duration);
            this.parameters.set(SCameraGifProcessor.STILL_SIZE, size);

        } catch (RuntimeException e ){
            // Precondition failures pass through unchanged, while any checked exception is wrapped
            // with its message prefixed.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("setParameters failed: " + e.getMessage(), e);
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void requestMultiProcess(final List<Bitmap> data) {
        throwIfProcessorIsClosed();
        checkInitialized();

        Precondition.checkNotNull(data, "data must not null");
        Precondition.checkCollectionElementsNotNull(data, "data");

        if (data.isEmpty()) {
            throw new IllegalArgumentException("data must not empty");
        }

        // Snapshot read under this method's monitor; the posted job uses these values even if
        // setParameters changes them before the job runs.
        final Size stillSize = parameters.get(SCameraGifProcessor.STILL_SIZE);
        final int frameDuration = parameters.get(SCameraGifProcessor.GIF_FRAME_DURATION);

        for(Bitmap image : data){
            Size imageSize = new Size(image.getWidth(), image.getHeight());
            // Every bitmap must be ARGB_8888 and exactly the still size. When the size matches,
            // the mismatch must be the config, and that choice picks the error text.
            if(image.getConfig() != Bitmap.Config.ARGB_8888 || !imageSize.equals(stillSize)){
                String description = imageSize.equals(stillSize) ? "format is invalid." :"size is invalid";
                SDKUtil.Log.e(TAG, String.format(
                        "Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(), image.getConfig().toString(), description));
                throw new IllegalArgumentException(String.format(
                        "Image with size (w=%d, h=%d) and format %s is not valid, %s",
                        imageSize.getWidth(), imageSize.getHeight(), image.getConfig().toString(), description));
            }
        }

        synchronized (lock){
            // Only one job may be pending or running, so a second call made before the first job's
            // finally block throws instead of queuing.
            if(processing){
                throw new RuntimeException("requestProcess fail. previous requestMultiProcess not finished.");
            }
            processing = true;
            SDKUtil.Log.v(TAG, "Post Processing runnable.");
        }

        processHandler.post(new Runnable() {
            @Override
            public void run() {
                SDKUtil.Log.v(TAG, "Processing started.");

                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    final AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                    encoder.setDelay(frameDuration);
                    encoder.setRepeat(0);
                    encoder.setSize(stillSize.getWidth(), stillSize.getHeight());
                    // ret starts as the result of start and is AND-ed with every writeFrame result
                    // and with finish, so any single false fails the whole job with onError.
                    boolean ret = encoder.start(baos);

                    List<Future<AnimatedGifEncoder.FrameData>> futures = new ArrayList<>();
                    for(int i = 0; i < data.size(); i++){
                        final Bitmap bitmap = data.get(i);
                        final int frameIdx = i;
                        // Frames are prepared concurrently on the pool, each task getting its
                        // index and the one shared encoder.
                        futures.add(executor.submit(new Callable<AnimatedGifEncoder.FrameData>() {
                            @Override
                            public AnimatedGifEncoder.FrameData call() throws Exception {
                                return AnimatedGifEncoder.processFrame(encoder, bitmap, frameIdx);
                            }
                        }));
                    }



                    // Futures are drained in submission order, so frames are written in input
                    // order even when later ones finish first. get blocks per frame and rethrows a
                    // task failure as ExecutionException, which the catch below turns into
                    // onError.
                    for(Future<AnimatedGifEncoder.FrameData> future : futures){
                        AnimatedGifEncoder.FrameData frameData = future.get();
                        if(frameData == null){
                            throw new RuntimeException("No frmaedata.");
                        }
                        ret &= encoder.writeFrame(frameData);
                    }

                    ret &= encoder.finish();
                    if (!ret) {
                        throw new RuntimeException("Fail to processing.");
                    }

                    // With no callback set, the encoded bytes are discarded. The callback is read
                    // once, so the posted result keeps it if the caller clears it before it runs.
                    final EventCallback callback = eventCallback;
                    if (callback != null){
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProcessCompleted(baos.toByteArray());
                            }
                        });
                    }


                } catch (Throwable e) {
                    // Any failure is reported as error code 5003 on the callback handler, and no
                    // bytes are delivered.
                    SDKUtil.Log.e(TAG, "Processing error.", e);
                   final EventCallback callback = eventCallback;
                   if (callback != null) {
                       callbackHandler.post(new Runnable() {
                           @Override
                           public void run() {
                               callback.onError(5003);
                           }
                       });
                   }
                } finally {
                    // Runs on success and failure alike, so processing is cleared and a waiting
                    // deinitialize is woken after every job.
                    synchronized (lock) {
                        processing = false;
                        SDKUtil.Log.v(TAG, "Processing done.");
                        lock.notifyAll();
                    }
                }
            }
        });
    }

    @Override
    public void setEventCallback(EventCallback callback, Handler handler) {
        throwIfProcessorIsClosed();
        checkInitialized();

        // A null callback clears both fields, so the next finished job drops its result.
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
        processThread = new HandlerThread("DOF_BG_Thread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper());
    }

    private void stopBackgroundThread() {

        if(processThread != null) {
            // Queued jobs that have not started are removed before quitting, and join waits for
            // the thread to end. If join is interrupted, the fields keep their values.
            processHandler.removeCallbacksAndMessages(null);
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
}

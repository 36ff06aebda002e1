/*
 * Wraps a framework CameraCaptureSession so callers work with SCaptureRequest objects and
 * SCameraCaptureSession callbacks instead of the framework types. Single captures and repeating
 * requests are wrapped into one-element lists and routed through the two burst methods. Those
 * methods unwrap each SCaptureRequest into its framework CaptureRequest and give the session a new
 * proxy callback for each call. The proxy maps each framework request back to the caller's
 * wrapper, collects partial results by frame number until the total result or failure arrives, and
 * posts every event to the caller's Handler. A shared closed flag makes every public operation
 * except close throw once the session has been closed.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of SCameraCaptureSession that wraps a framework CameraCaptureSession.
 */
class SCameraCaptureSessionImpl21 extends SCameraCaptureSession {

    /**
     * Framework session that every operation delegates to; the subclass also passes it to its
     * compat helpers.
     */
    protected final CameraCaptureSession session;
    protected final SCameraDevice device;
    /**
     * Set by close and read by checkNotClosed; the atomic getAndSet lets close and finalize run on
     * different threads without both reaching session.close.
     */
    protected final AtomicBoolean closed = new AtomicBoolean();

    SCameraCaptureSessionImpl21(SCameraDevice device, CameraCaptureSession session) {
        this.device = device;
        this.session = session;
    }

    @Override
    public SCameraDevice getDevice() {
        checkNotClosed();
        return device;
    }

    @Override
    public synchronized int capture(SCaptureRequest request, CaptureCallback callback,
                                    Handler handler) throws CameraAccessException {
        checkNotClosed();
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        handler = resolveHandler(handler, callback);

        List<SCaptureRequest> requests = new ArrayList<>();
        requests.add(request);
        // A single request becomes a one-element burst so it gets the same validation and proxy
        // setup; captureBurst resolves the handler again, which changes nothing because it is
        // already non-null whenever a callback is given.
        return captureBurst(requests, callback, handler);
    }

    @Override
    public synchronized int captureBurst(List<SCaptureRequest> requests, CaptureCallback callback,
                                         Handler handler) throws CameraAccessException {
        checkNotClosed();
        if (requests == null) {
            throw new IllegalArgumentException("requests must not be null");
        } else if (requests.isEmpty()) {
            throw new IllegalArgumentException("requests must have at least one element");
        }
        handler = resolveHandler(handler, callback);

        // A new proxy for each call keeps its request map and pending partial results limited to
        // this burst.
        SessionCaptureCallbackProxy proxy = new SessionCaptureCallbackProxy(callback, handler, requests);
        // With a null callback no proxy is registered, so the framework sends no events and the
        // proxy's null callback field is never used; the framework's sequence id is returned
        // unchanged.
        return session.captureBurst(
                proxy.getCameraRequests(), (callback == null) ? null : proxy, handler);
    }

    @Override
    public synchronized int setRepeatingRequest(SCaptureRequest request, CaptureCallback callback,
                                                Handler handler) throws CameraAccessException {
        checkNotClosed();
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        handler = resolveHandler(handler, callback);

        List<SCaptureRequest> requests = new ArrayList<>();
        requests.add(request);
        return setRepeatingBurst(requests, callback, handler);
    }

    @Override
    public synchronized int setRepeatingBurst(List<SCaptureRequest> requests,
                                              CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        checkNotClosed();
        if (requests == null) {
            throw new IllegalArgumentException("requests must not be null");
        } else if (requests.isEmpty()) {
            throw new IllegalArgumentException("requests must have at least one element");
        }
        handler = resolveHandler(handler, callback);

        SessionCaptureCallbackProxy proxy = new SessionCaptureCallbackProxy(callback, handler, requests);
        // Same unwrapping as captureBurst; the framework replaces any earlier repeating request or
        // burst with this one.
        return session.setRepeatingBurst(
                proxy.getCameraRequests(), (callback == null) ? null : proxy, handler);
    }

    @Override
    public synchronized void stopRepeating() throws CameraAccessException {
        checkNotClosed();
        session.stopRepeating();
    }

    @Override
    public synchronized void abortCaptures() throws CameraAccessException {
        checkNotClosed();
        session.abortCaptures();
    }

    @Override
    public synchronized void close() {
        // Only the first call sees false and closes the framework session; later calls, including
        // the one from finalize, return at once.
        if (closed.getAndSet(true)) {
            return;
        }
        session.close();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Closes the framework session if the object is collected without an explicit close;
            // the finally block makes super.finalize run even if close throws.
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Falls back to a Handler on the calling thread's Looper; a thread with no Looper has nowhere
     * to receive callbacks, so the call is rejected.
     */
    static Handler ensureHandler(Handler handler) {
        if (handler == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException(
                    "No handler given, and current thread has no looper!");
            }
            handler = new Handler(looper);
        }
        return handler;
    }

    /**
     * A handler is required only when there is a callback to deliver; with a null callback, a null
     * handler is passed through unchanged to the framework.
     */
    static <T> Handler resolveHandler(Handler handler, T callback) {
        if (callback != null) {
            handler = ensureHandler(handler);
        }
        return handler;
    }

    protected void checkNotClosed() {
        if (closed.get()) {
            throw new IllegalStateException("Session has been closed; further changes are"
                    + " illegal.");
        }
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        checkNotClosed();
        // The closed check runs first, so a closed session reports IllegalStateException rather
        // than the unsupported error.
        throw new UnsupportedOperationException("Pre-allocation all buffers for an output Surface"
                + " is not supported in this device");
    }

    @Override
    public boolean isReprocessable() {
        checkNotClosed();
        // The base session reports no reprocessing support, and getInputSurface likewise returns
        // null.
        return false;
    }

    @Override
    public Surface getInputSurface() {
        checkNotClosed();
        return null;
    }

    /**
     * Adapts framework capture events to the caller's callback for a single burst and forwards
     * each one to the caller's handler.
     */
    private class SessionCaptureCallbackProxy extends CameraCaptureSession.CaptureCallback {

        private final SCameraCaptureSession.CaptureCallback callback;
        private final Handler handler;
        private final List<SCaptureRequest> requests;
        private final List<CaptureRequest> cameraRequests;
        private final Map<Long, List<SCaptureResult>> pendingResults;
        private final Map<CaptureRequest, SCaptureRequest> requestMap;

        public SessionCaptureCallbackProxy(SCameraCaptureSession.CaptureCallback callback, Handler handler,
                                           List<SCaptureRequest> requests) {
            this.callback = callback;
            this.handler = handler;
            // Copied so later changes to the caller's list cannot break the index pairing between
            // requests and cameraRequests.
            this.requests = new ArrayList<>(requests);
            this.cameraRequests = buildCameraRequests();
            this.pendingResults = new HashMap<>();
            this.requestMap = new HashMap<>();
            // Pairs the two lists by index, because buildCameraRequests fills cameraRequests in
            // the same order; if two wrappers carry the same framework request, the later one
            // replaces the earlier in the map.
            for (int i = 0; i < this.requests.size(); i++) {
                requestMap.put(cameraRequests.get(i), this.requests.get(i));
            }
        }

        private List<CaptureRequest> buildCameraRequests() {
            List<CaptureRequest> cameraRequests = new ArrayList<>();
            for (SCaptureRequest req : requests) {
                cameraRequests.add(req.captureRequest);
            }
            return cameraRequests;
        }

        private void addPendingResult(long frameNumber, SCaptureResult result) {
            List<SCaptureResult> results = pendingResults.get(frameNumber);
            if (results == null) {
                results = new ArrayList<>();
                pendingResults.put(frameNumber, results);
            }
            results.add(result);
        }

        private List<SCaptureResult> removePendingResults(long frameNumber) {
            return pendingResults.remove(frameNumber);
        }

        /**
         * Every per-request framework callback resolves its wrapper here; a request that did not
         * come from this burst raises a RuntimeException on the framework's callback thread.
         */
        private SCaptureRequest findOriginalRequest(final CaptureRequest request) {
            SCaptureRequest originalRequest = requestMap.get(request);
            if (originalRequest == null) {
                throw new RuntimeException("No original request found.");
            }
            return originalRequest;
        }

        List<CaptureRequest> getCameraRequests() {
            return cameraRequests;
        }

        @Override
        public void onCaptureStarted(final CameraCaptureSession session, CaptureRequest request,
                                     final long timestamp, final long frameNumber) {
            // The wrapper is looked up before posting, so the Runnable captures only final values.
            final SCaptureRequest originalRequest = findOriginalRequest(request);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureStarted(SCameraCaptureSessionImpl21.this,
                            originalRequest, timestamp, frameNumber);
                }
            };
            handler.post(r);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            final SCaptureRequest originalRequest = findOriginalRequest(request);
            final SCaptureResult result = new SCaptureResult(partialResult, originalRequest);
            // Partial results for a frame accumulate; for example, two onCaptureProgressed calls
            // for frame 7 leave a two-element list under key 7 until that frame completes or
            // fails.
            addPendingResult(partialResult.getFrameNumber(), result);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureProgressed(SCameraCaptureSessionImpl21.this,
                            originalRequest, result);
                }
            };
            handler.post(r);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult totalResult) {
            final SCaptureRequest originalRequest = findOriginalRequest(request);
            // removePendingResults hands the collected partials to the total result and drops the
            // map entry; if the frame had no partials, null is passed.
            final STotalCaptureResult totalCaptureResult = new STotalCaptureResult(totalResult,
                    removePendingResults(totalResult.getFrameNumber()), originalRequest);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureCompleted(SCameraCaptureSessionImpl21.this,
                            originalRequest, totalCaptureResult);
                }
            };
            handler.post(r);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                                    CaptureFailure failure) {
            final SCaptureRequest originalRequest = findOriginalRequest(request);
            // Drops the partials for the failed frame, because no completion will arrive to remove
            // them.
            removePendingResults(failure.getFrameNumber());
            final SCaptureFailure sCaptureFailure = new SCaptureFailure(failure, originalRequest);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureFailed(SCameraCaptureSessionImpl21.this,
                            originalRequest, sCaptureFailure);
                }
            };
            handler.post(r);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId,
                                               long frameNumber) {
            // Sequence events carry no request, so no lookup is needed and they are only reposted
            // to the handler.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureSequenceCompleted(SCameraCaptureSessionImpl21.this,
                            sequenceId, frameNumber);
                }
            };
            handler.post(r);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureSequenceAborted(SCameraCaptureSessionImpl21.this, sequenceId);
                }
            };
            handler.post(r);
        }
    }
}

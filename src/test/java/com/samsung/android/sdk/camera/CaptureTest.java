/*
 * Tests the SDK's capture wrappers over camera2. SCaptureResult must read framework keys and
 * vendor keys from a result's metadata. SCameraCaptureSessionImpl21 must pass a framework
 * session's callbacks on to the caller's callback, with the caller's own SCaptureRequest objects
 * and on the caller's looper. FakeSession plays the framework side by posting a scripted burst on
 * whatever handler it is given. Recorder logs each callback as a string and notes whether every
 * call ran on its expected looper. Because the callbacks arrive later on another thread, the
 * session test waits with the inherited waitUntil before it checks the log.
 */
package com.samsung.android.sdk.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.gallarel.cleardoc.ServerCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CaptureTest extends ServerCase {

    /**
     * Builds a framework request with empty metadata that differs from others only by its tag.
     * Recorder uses the tag to name requests in its log, and FakeSession fails any request tagged
     * "fail".
     */
    private static CaptureRequest request(String tag) {
        CaptureRequest.Builder builder = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", null);
        builder.setTag(tag);
        return builder.build();
    }

    @Test
    public void readsFrameworkAndVendorKeys() {
        SCaptureRequest request = new SCaptureRequest(request("a"));
        // The result is bound to the wrapped framework request, with sequence id 3 and frame
        // number 42; the frame number is checked again below.
        CaptureResult captured = new CaptureResult("0", new CameraMetadataNative(), request.captureRequest, 3, 42L);
        // The metadata is reached by reflection so that keys can be set after construction; the
        // checks below pass only if SCaptureResult reads this same object.
        CameraMetadataNative metadata = ReflectionHelpers.getField(captured, "mResults");
        metadata.set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON);
        metadata.set(CaptureResult.LENS_POSE_ROTATION, new float[] {0f, 0f, 0f, 1f});
        // the vendor's tag, as the device reports it
        metadata.set(new CaptureResult.Key<>("samsung.android.control.meteringMode", int.class), 2);
        SCaptureResult result = new SCaptureResult(captured, request);

        assertEquals(CaptureResult.CONTROL_AE_MODE_ON, (int) result.get(SCaptureResult.CONTROL_AE_MODE));
        assertEquals(2, (int) result.get(SCaptureResult.METERING_MODE));
        assertArrayEquals(new float[] {0f, 0f, 0f, 1f}, result.get(SCaptureResult.LENS_POSE_ROTATION), 0f);
        // FLASH_STATE was never set, so get returns null rather than a default value.
        assertNull(result.get(SCaptureResult.FLASH_STATE));
        // getKeys must hold exactly the three keys that were set, the vendor key included;
        // comparing them as sets makes their order irrelevant.
        assertEquals(new HashSet<>(Arrays.asList(SCaptureResult.CONTROL_AE_MODE, SCaptureResult.LENS_POSE_ROTATION,
                SCaptureResult.METERING_MODE)), new HashSet<>(result.getKeys()));
        assertEquals(42L, result.getFrameNumber());
        // getRequest returns the very wrapper given to the constructor, not a new one.
        assertSame(request, result.getRequest());
        assertThrows(NullPointerException.class, () -> result.get(null));
    }

    @Test
    public void sessionMapsCallbacksToCallersRequestsOnCallersHandler() throws Exception {
        FakeSession framework = new FakeSession();
        SCameraCaptureSessionImpl21 session = new SCameraCaptureSessionImpl21(null, framework);
        SCaptureRequest ok = new SCaptureRequest(request("ok"));
        SCaptureRequest fails = new SCaptureRequest(request("fail"));
        HandlerThread thread = new HandlerThread("caller");
        thread.start();
        Recorder recorder = new Recorder(thread.getLooper());

        // The returned 7 is FakeSession's sequence id. Trace: "ok" starts as frame 10, progresses
        // and completes with one partial; "fail" starts as frame 11 and fails; sequence 7 then
        // completes with last frame 11.
        assertEquals(7, session.captureBurst(Arrays.asList(ok, fails), recorder, new Handler(thread.getLooper())));
        waitUntil(() -> recorder.events.contains("sequence 7 11"));
        assertEquals(Arrays.asList("started ok 10", "progressed ok", "completed ok 1", "started fail 11",
                "failed fail", "sequence 7 11"), recorder.events);
        // The total result carries the caller's wrapper, and its partial list holds the same
        // object that onCaptureProgressed received.
        assertSame(ok, recorder.completed.getRequest());
        assertSame(recorder.partial, recorder.completed.getPartialResults().get(0));
        assertTrue(recorder.onLooper);

        // without a handler, the callbacks come on the calling thread's looper
        Recorder main = new Recorder(Looper.getMainLooper());
        // FakeSession.capture throws, so this passes only if a single capture goes through
        // captureBurst; one request gives frame 10, so the sequence ends at "sequence 7 10".
        session.capture(ok, main, null);
        waitUntil(() -> main.events.contains("sequence 7 10"));
        assertTrue(main.onLooper);
        thread.quitSafely();

        // Once closed, the session refuses captures with IllegalStateException and has closed the
        // framework session too.
        session.close();
        assertThrows(IllegalStateException.class, () -> session.capture(ok, main, null));
        assertTrue(framework.closed);
    }

    /**
     * Collects callbacks into a CopyOnWriteArrayList, because the looper thread writes events
     * while the test thread reads them through waitUntil.
     */
    private static class Recorder extends SCameraCaptureSession.CaptureCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        final Looper looper;
        /**
         * Starts true and is ANDed at each event, so one call off the expected looper makes it
         * false for good; volatile lets the test thread see the result.
         */
        volatile boolean onLooper = true;
        /**
         * Kept so the test can check object identity between the partial and total results.
         */
        SCaptureResult partial;
        STotalCaptureResult completed;

        Recorder(Looper looper) {
            this.looper = looper;
        }

        private void add(String event) {
            onLooper &= Looper.myLooper() == looper;
            events.add(event);
        }

        private static String tag(SCaptureRequest request) {
            return (String) request.captureRequest.getTag();
        }

        @Override
        public void onCaptureStarted(SCameraCaptureSession session, SCaptureRequest request, long timestamp, long frameNumber) {
            add("started " + tag(request) + " " + frameNumber);
        }

        @Override
        public void onCaptureProgressed(SCameraCaptureSession session, SCaptureRequest request, SCaptureResult partialResult) {
            partial = partialResult;
            add("progressed " + tag(request));
        }

        @Override
        public void onCaptureCompleted(SCameraCaptureSession session, SCaptureRequest request, STotalCaptureResult result) {
            completed = result;
            add("completed " + tag(request) + " " + result.getPartialResults().size());
        }

        @Override
        public void onCaptureFailed(SCameraCaptureSession session, SCaptureRequest request, SCaptureFailure failure) {
            add("failed " + tag(request));
        }

        @Override
        public void onCaptureSequenceCompleted(SCameraCaptureSession session, int sequenceId, long frameNumber) {
            add("sequence " + sequenceId + " " + frameNumber);
        }
    }

    /**
     * The framework's session as a device runs it: on the given handler, each request of a burst
     * starts as frame 10, 11, ..., then fails when tagged "fail", else gives a partial and a total
     * result; then the sequence (id 7) completes.
     */
    private static class FakeSession extends CameraCaptureSession {
        boolean closed;

        @Override
        public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
            // The whole script is posted as one runnable, so captureBurst returns 7 before any
            // callback runs, as a device session does.
            handler.post(() -> {
                long frame = 10;
                for (CaptureRequest request : requests) {
                    listener.onCaptureStarted(this, request, 1000 + frame, frame);
                    if ("fail".equals(request.getTag())) {
                        listener.onCaptureFailed(this, request,
                                new CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 7, frame, null));
                    } else {
                        CameraMetadataNative metadata = new CameraMetadataNative();
                        // The progressed and the completed result share one metadata object and
                        // the same frame number.
                        listener.onCaptureProgressed(this, request, new CaptureResult("0", metadata, request, 7, frame));
                        listener.onCaptureCompleted(this, request, new TotalCaptureResult("0", metadata, request, 7, frame,
                                Collections.emptyList(), 0, new PhysicalCaptureResultInfo[0]));
                    }
                    frame++;
                }
                // frame has already moved one past the last request, so frame - 1 is the last
                // frame used; a burst of two requests ends at 11.
                listener.onCaptureSequenceCompleted(this, 7, frame - 1);
            });
            return 7;
        }

        @Override
        public void close() {
            closed = true;
        }

        // not used by the SDK's session here
        @Override public int capture(CaptureRequest r, CaptureCallback l, Handler h) { throw no(); }
        @Override public CameraDevice getDevice() { throw no(); }
        @Override public void prepare(Surface surface) { throw no(); }
        @Override public void prepare(int maxCount, Surface surface) { throw no(); }
        @Override public void tearDown(Surface surface) { throw no(); }
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { throw no(); }
        @Override public int setRepeatingRequest(CaptureRequest r, CaptureCallback l, Handler h) { throw no(); }
        @Override public int setRepeatingBurst(List<CaptureRequest> r, CaptureCallback l, Handler h) { throw no(); }
        @Override public void stopRepeating() { throw no(); }
        @Override public void abortCaptures() { throw no(); }
        @Override public boolean isReprocessable() { throw no(); }
        @Override public Surface getInputSurface() { throw no(); }

        /**
         * Every framework method the wrapper should not reach throws this, so any unexpected call
         * fails the test.
         */
        private static UnsupportedOperationException no() {
            return new UnsupportedOperationException();
        }
    }
}

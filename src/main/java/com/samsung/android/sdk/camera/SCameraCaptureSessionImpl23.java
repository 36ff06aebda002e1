/*
 * Extends the base session so that buffer preparation, the reprocessable flag and the input
 * surface are answered by SCameraCaptureSessionCompat23 on the wrapped framework session, instead
 * of the fixed base results, while capture and lifecycle behaviour stay inherited.
 */
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

/**
 * SCameraCaptureSession implementation that delegates buffer preparation and
 * reprocessing queries to SCameraCaptureSessionCompat23.
 */
class SCameraCaptureSessionImpl23 extends SCameraCaptureSessionImpl21 {

    SCameraCaptureSessionImpl23(SCameraDevice device, CameraCaptureSession session) {
        super(device, session);
    }

    @Override
    public void prepare(Surface surface) throws CameraAccessException {
        // Each override runs the closed check first, so a closed session throws
        // IllegalStateException before the framework session is touched.
        checkNotClosed();
        getDevice().getId();
        SCameraCaptureSessionCompat23.prepare(session, surface);
    }

    @Override
    public boolean isReprocessable() {
        checkNotClosed();
        return SCameraCaptureSessionCompat23.isReprocessable(session);
    }

    @Override
    public Surface getInputSurface() {
        checkNotClosed();
        return SCameraCaptureSessionCompat23.getInputSurface(session);
    }

}

// Stands in for the vendor camera SDK's SCameraCaptureSessionCompat23: the capture session calls
// that the framework has from API 23 on.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.view.Surface;

final class SCameraCaptureSessionCompat23 {
    private SCameraCaptureSessionCompat23() {
    }

    static void prepare(CameraCaptureSession session, Surface surface) throws CameraAccessException {
        session.prepare(surface);
    }

    static boolean isReprocessable(CameraCaptureSession session) {
        return session.isReprocessable();
    }

    static Surface getInputSurface(CameraCaptureSession session) {
        return session.getInputSurface();
    }
}

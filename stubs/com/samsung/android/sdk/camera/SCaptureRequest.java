// Stands in for the vendor camera SDK's SCaptureRequest: a framework CaptureRequest wrapped.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureRequest;

public final class SCaptureRequest {
    final CaptureRequest captureRequest;

    SCaptureRequest(CaptureRequest captureRequest) {
        this.captureRequest = captureRequest;
    }
}

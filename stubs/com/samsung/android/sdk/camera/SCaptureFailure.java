// Stands in for the vendor camera SDK's SCaptureFailure: a framework CaptureFailure paired with
// the SCaptureRequest that failed.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CaptureFailure;

public class SCaptureFailure {
    final CaptureFailure captureFailure;
    final SCaptureRequest request;

    SCaptureFailure(CaptureFailure failure, SCaptureRequest request) {
        this.captureFailure = failure;
        this.request = request;
    }
}

// Stands in for the vendor camera SDK's SCameraCharacteristics: framework CameraCharacteristics
// wrapped.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraCharacteristics;

public final class SCameraCharacteristics {
    final CameraCharacteristics cameraCharacteristics;

    SCameraCharacteristics(CameraCharacteristics cameraCharacteristics) {
        this.cameraCharacteristics = cameraCharacteristics;
    }
}

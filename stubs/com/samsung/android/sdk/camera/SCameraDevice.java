// Stands in for the vendor camera SDK's SCameraDevice: a framework CameraDevice wrapped.
package com.samsung.android.sdk.camera;

import android.hardware.camera2.CameraDevice;

public class SCameraDevice {
    final CameraDevice cameraDevice;

    SCameraDevice(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
    }

    public String getId() {
        return cameraDevice.getId();
    }
}

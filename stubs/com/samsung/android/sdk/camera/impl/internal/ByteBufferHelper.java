// Stands in for the vendor camera SDK's ByteBufferHelper: puts the data of an Image into one
// direct buffer for the native side.
package com.samsung.android.sdk.camera.impl.internal;

import android.media.Image;

import java.nio.ByteBuffer;

public final class ByteBufferHelper {
    private ByteBuffer buffer;

    /**
     * The bytes of every plane, in plane order, in a direct buffer positioned at 0. The buffer is
     * kept and reused for the next image when it is large enough.
     */
    public ByteBuffer getByteBuffer(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int size = 0;
        for (Image.Plane plane : planes) {
            size += plane.getBuffer().limit();
        }
        if (buffer == null || buffer.capacity() < size) {
            buffer = ByteBuffer.allocateDirect(size);
        }
        buffer.clear();
        for (Image.Plane plane : planes) {
            ByteBuffer data = plane.getBuffer().duplicate();
            data.position(0);
            buffer.put(data);
        }
        buffer.flip();
        return buffer;
    }
}

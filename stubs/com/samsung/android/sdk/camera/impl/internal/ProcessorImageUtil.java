// Stands in for the vendor camera SDK's ProcessorImageUtil: an Image over a buffer of processed
// data.
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public final class ProcessorImageUtil {
    private ProcessorImageUtil() {
    }

    /**
     * YUV data (NV21 or YUV_420_888) is read in NV21 layout: a Y plane, then V and U interleaved.
     * Any other format is one plane over the whole buffer.
     */
    public static Image createInstance(ByteBuffer buffer, int format, int width, int height) {
        Image.Plane[] planes;
        if (format == ImageFormat.NV21 || format == ImageFormat.YUV_420_888) {
            int ySize = width * height;
            planes = new Image.Plane[] {
                    new BufferPlane(slice(buffer, 0, ySize), width, 1),
                    new BufferPlane(slice(buffer, ySize + 1, ySize / 2 - 1), width, 2),
                    new BufferPlane(slice(buffer, ySize, ySize / 2 - 1), width, 2)};
        } else {
            int bytesPerPixel = Math.max(ImageFormat.getBitsPerPixel(format), 0) / 8;
            planes = new Image.Plane[] {
                    new BufferPlane(slice(buffer, 0, buffer.limit()), width * bytesPerPixel, bytesPerPixel)};
        }
        return new BufferImage(format, width, height, planes);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer data = buffer.duplicate();
        data.position(offset);
        data.limit(offset + length);
        return data.slice();
    }

    private static final class BufferPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        BufferPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private static final class BufferImage extends Image {
        private final int format;
        private final int width;
        private final int height;
        private final Plane[] planes;

        BufferImage(int format, int width, int height, Plane[] planes) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            throwISEIfImageIsInvalid();
            return format;
        }

        @Override
        public int getWidth() {
            throwISEIfImageIsInvalid();
            return width;
        }

        @Override
        public int getHeight() {
            throwISEIfImageIsInvalid();
            return height;
        }

        @Override
        public long getTimestamp() {
            throwISEIfImageIsInvalid();
            // This stub always returns 0, unlike an Image from an ImageReader, which carries the
            // frame's timestamp.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            // This close only marks the image invalid and releases nothing. After it, the getters
            // that call throwISEIfImageIsInvalid throw IllegalStateException, while getTransform
            // and getScalingMode still return 0.
            mIsImageValid = false;
        }
    }
}

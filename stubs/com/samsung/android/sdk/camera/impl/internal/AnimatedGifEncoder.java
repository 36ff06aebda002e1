// Stands in for the vendor camera SDK's AnimatedGifEncoder: it hands the GIF encoding on to
// com.madgag:animated-gif-lib. processFrame turns a bitmap into the library's frame (it may run
// on several frames at once); writeFrame adds the frames in order.
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class AnimatedGifEncoder extends com.madgag.gif.fmsware.AnimatedGifEncoder {

    public static final class FrameData {
        final BufferedImage image;

        FrameData(BufferedImage image) {
            this.image = image;
        }
    }

    /** The bitmap's pixels as the library encodes them (3-byte BGR); alpha is dropped. */
    public static FrameData processFrame(AnimatedGifEncoder encoder, Bitmap bitmap, int frameIndex) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return new FrameData(image);
    }

    public boolean writeFrame(FrameData frame) {
        return addFrame(frame.image);
    }
}

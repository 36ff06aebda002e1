/*
 * Tests GifProcessorImpl. Each test starts from an initialized processor with 32x24 stills and a
 * frame duration of 50, whose callback stores the GIF bytes on the main looper and fails on any
 * error; the processor is closed after each test. One test decodes the output with GifDecoder and
 * checks its size, frame count, delay, loop count and colours. Another checks that a result queued
 * before the callback is cleared still reaches the old callback. The last checks that rejected
 * bitmaps and parameters throw and leave the earlier parameters unchanged.
 */
package com.samsung.android.sdk.camera.impl.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.gallarel.cleardoc.ServerCase;
import com.madgag.gif.fmsware.GifDecoder;
import com.samsung.android.sdk.camera.processor.SCameraGifProcessor;
import com.samsung.android.sdk.camera.processor.SCameraProcessorParameter;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GifProcessorImplTest extends ServerCase {
    private GifProcessorImpl processor;
    private byte[] gif;

    @Before
    public void setUpProcessor() {
        processor = new GifProcessorImpl(RuntimeEnvironment.getApplication(), new Size[] {new Size(32, 24)});
        processor.initialize();
        SCameraProcessorParameter parameters = processor.getParameters();
        parameters.set(SCameraGifProcessor.STILL_SIZE, new Size(32, 24));
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 50);
        // Parameters are applied before the callback is set, so each test starts from 32x24 and
        // 50.
        processor.setParameters(parameters);
        processor.setEventCallback(new SCameraGifProcessor.EventCallback() {
            @Override
            public void onProcessCompleted(byte[] result) {
                gif = result;
            }

            @Override
            public void onError(int code) {
                // Throwing here makes any processing error fail the test when the main looper runs
                // the callback.
                throw new AssertionError("error " + code);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @After
    public void closeProcessor() {
        processor.close();
    }

    private static Bitmap bitmap(int width, int height, Bitmap.Config config, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void turnsBitmapsIntoGifWithThatManyFrames() throws Exception {
        List<Bitmap> frames = Arrays.asList(bitmap(32, 24, Bitmap.Config.ARGB_8888, Color.RED),
                bitmap(32, 24, Bitmap.Config.ARGB_8888, Color.GREEN), bitmap(32, 24, Bitmap.Config.ARGB_8888, Color.BLUE));
        // Processing is asynchronous; gif is set only when the main looper delivers the result.
        processor.requestMultiProcess(frames);
        waitUntil(() -> gif != null);

        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif)));
        assertEquals(3, decoder.getFrameCount());
        assertEquals(new java.awt.Dimension(32, 24), decoder.getFrameSize());
        // The third frame carries the configured duration of 50.
        assertEquals(50, decoder.getDelay(2));
        // A GIF loop count of 0 means the animation repeats forever.
        assertEquals(0, decoder.getLoopCount());
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // One pixel is sampled per frame. The tolerance of 8 per channel allows for GIF's
            // palette quantization.
            int rgb = decoder.getFrame(i).getRGB(5, 5);
            assertEquals(Color.red(colors[i]), Color.red(rgb), 8);
            assertEquals(Color.green(colors[i]), Color.green(rgb), 8);
            assertEquals(Color.blue(colors[i]), Color.blue(rgb), 8);
        }
    }

    @Test
    public void resultQueuedBeforeTheCallbackIsClearedStillArrives() throws Exception {
        processor.requestMultiProcess(Arrays.asList(bitmap(32, 24, Bitmap.Config.ARGB_8888, Color.RED)));
        // the result waits on the main looper, which runs only when the test idles it
        for (long end = System.currentTimeMillis() + 30_000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The callback is cleared after the result is queued but before the looper runs it.
        processor.setEventCallback(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(gif);
    }

    @Test
    public void refusesBitmapsAndParametersOutsideTheRules() {
        // The second bitmap is 24x32, so the sizes differ.
        assertThrows(IllegalArgumentException.class, () -> processor.requestMultiProcess(Arrays.asList(
                bitmap(32, 24, Bitmap.Config.ARGB_8888, Color.RED), bitmap(24, 32, Bitmap.Config.ARGB_8888, Color.RED))));
        // RGB_565 is refused; only the ARGB_8888 bitmaps in these tests pass.
        assertThrows(IllegalArgumentException.class, () -> processor.requestMultiProcess(
                Arrays.asList(bitmap(32, 24, Bitmap.Config.RGB_565, Color.RED))));
        assertThrows(IllegalArgumentException.class, () -> processor.requestMultiProcess(Arrays.asList()));

        SCameraProcessorParameter parameters = processor.getParameters();
        // A duration of 9 is refused.
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 9);
        assertThrows(IllegalArgumentException.class, () -> processor.setParameters(parameters));
        // This parameter set is refused as a whole; the checks below show that neither of its
        // values was applied.
        parameters.set(SCameraGifProcessor.GIF_FRAME_DURATION, 60_000);
        parameters.set(SCameraGifProcessor.STILL_SIZE, new Size(1025, 10));
        assertThrows(IllegalArgumentException.class, () -> processor.setParameters(parameters));
        assertEquals(50, (int) processor.getParameters().get(SCameraGifProcessor.GIF_FRAME_DURATION));
        assertEquals(new Size(32, 24), processor.getParameters().get(SCameraGifProcessor.STILL_SIZE));
    }
}

/*
 * Tests that camera commands the server sends to this device change the camera screen's repeating
 * capture request, its media recorder and the values it acks back. backCamera gives the back
 * camera fixed limits before the cameras are registered, and enter brings the screen up on that
 * camera. command then emits an event and returns the ack, while LastRequestSession records each
 * repeating request so that request() can read what the camera was told. Most checks send an
 * out-of-range value and expect both the ack and the request to hold the clamped value. The last
 * test checks what the front camera, which has none of these limits, acks.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Every capture session created in these tests uses this shadow, so request() always sees the
 * newest repeating request of whichever session set it.
 */
@Config(shadows = CameraSettingsTest.LastRequestSession.class)
public class CameraSettingsTest extends CameraCase {

    /** The host's capture session, keeping the request it last repeats. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class LastRequestSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so the helpers can read it without a session instance. It is overwritten
         * whenever any session repeats a request, including the session opened after a camera
         * flip.
         */
        static CaptureRequest request;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            LastRequestSession.request = request;
            return 1;
        }
    }

    /** The back camera's limits; the front camera says little. */
    @Override
    protected void backCamera(ShadowCameraCharacteristics b) {
        // With a 4000x3000 active array, zoom z crops a centred (4000/z)x(3000/z) rectangle. Zoom
        // 2 gives (1000,750,3000,2250) and zoom 4 gives (1500,1125,2500,1875). At zoom 8 the crop
        // is 500x375 with its top at 1312.5, which becomes 1312..1687.
        b.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // Zoom is held between 1 and this maximum: 20 acks 8.0 and 0.5 acks 1.0.
        b.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        // Manual focus distances above this are clamped, so 50 acks 10.0.
        b.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        // Off, auto and continuous video are offered. Auto focus on maps to
        // CONTROL_AF_MODE_CONTINUOUS_VIDEO, and manual focus maps to CONTROL_AF_MODE_OFF.
        b.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 1, 3});
        b.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{0, 1});
        // With a compensation step of 1/3 EV, this range spans -2 to +2 EV. set_exposure 1 becomes
        // 1/(1/3) = 3 steps, and 5 is clamped to 2.0, which is 6 steps.
        b.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
        b.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
        // With auto exposure off, set_exposure is read as seconds: 0.01 becomes 10_000_000 ns, and
        // 2 is clamped to 0.5 s, which is 500_000_000 ns.
        b.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100_000L, 500_000_000L));
        // With auto exposure off, ISO starts at 100, the lower end of this range. Requests are
        // clamped into it, so 10 acks 100 and 99999 acks 3200.
        b.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        // Only auto, daylight and cloudy daylight are offered, so "shade" acks "auto" and sets
        // CONTROL_AWB_MODE_AUTO.
        b.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{1, 5, 6});
        // Without this flag, as on the front camera, set_flashlight 1 acks 0 and the flash stays
        // off.
        b.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // A rate of 60 selects (60,60). For 24, the test expects an ack of 30 and the range
        // (30,30).
        b.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        // Only these sizes can be recorded, so "2000x1000" acks "1920x1080".
        b.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(3840, 2160)).addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
    }

    /** Sends the command to this device and returns the app's ack. */
    private JSONObject command(String event, String ack, Object... keyValues) throws Exception {
        // Clearing first makes sure the ack found below is this command's reply and not an earlier
        // ack with the same name.
        server.clearEmitted();
        // The payload addresses this session and this device, ME. keyValues must alternate key and
        // value; an odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
        JSONObject payload = new JSONObject().put("SessionID", String.valueOf(sessionId)).put("identityArr", new JSONArray().put(ME));
        for (int i = 0; i < keyValues.length; i += 2) {
            payload.put((String) keyValues[i], keyValues[i + 1]);
        }
        server.emit(sessionId, event, payload);
        waitUntil(() -> server.emitted().stream().anyMatch(e -> e.event.equals(ack)));
        JSONObject answer = server.waitFor(ack, 0).payload;
        assertEquals(String.valueOf(sessionId), answer.getString("SessionID"));
        assertEquals("1", answer.getString("stat"));
        assertEquals(ME, answer.getString("identity"));
        return answer;
    }

    /** The value the app acked as applied for the command's value. */
    private Object set(String event, String ack, Object value) throws Exception {
        // The command carries its value under the event's own name, and the ack returns the
        // applied value under that same key. For example, set("set_zoom", "ack_set_zoom", 20)
        // returns 8.0.
        return command(event, ack, event, value).get(event);
    }

    private static double num(Object value) {
        // Acked numbers can come back as an Integer or a Double. Widening to double lets a single
        // delta comparison check either.
        return ((Number) value).doubleValue();
    }

    private static <T> T request(CaptureRequest.Key<T> key) {
        // Reads from the last request any session repeated. A key the request does not set gives
        // null, as for the front camera's crop region.
        return LastRequestSession.request.get(key);
    }

    private static String lastEvent() {
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
        // The name of the most recently logged analytics event. The list must not be empty.
        return events.get(events.size() - 1).name;
    }

    private ShadowMediaRecorder record(String videoId) throws Exception {
        // The same string serves as both the video id and its name. The recorder is read only
        // after the start ack, so it carries the settings sent earlier.
        command("start_video", "ackforrecordstart", "videoid", videoId, "videoname", videoId);
        return shadowOf(video.mediaRecorder);
    }

    @Test
    public void zoomFocusPointsAndTorchGoIntoTheRepeatingRequest() throws Exception {
        enter(1201);
        // An acked zoom of 2 appears as the centred half-size crop of the 4000x3000 array.
        assertEquals(2.0, num(set("set_zoom", "ack_set_zoom", 2)), 0);
        assertEquals(new Rect(1000, 750, 3000, 2250), request(CaptureRequest.SCALER_CROP_REGION));
        assertEquals("socketListen_cameraActionZoom", lastEvent());

        // A manual focus distance turns autofocus off and is passed straight through as
        // LENS_FOCUS_DISTANCE.
        assertEquals(2.5, num(set("set_focus", "ack_set_focus", 2.5)), 0);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) request(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(2.5f, request(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertEquals("socketListen_cameraActionFocus", lastEvent());
        assertEquals(1, set("set_auto_focus", "ack_autoFocus", 1));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) request(CaptureRequest.CONTROL_AF_MODE));

        JSONObject point = (JSONObject) set("focuspoint", "ack_focuspoint", new JSONObject().put("x", 0.5).put("y", 0.25));
        assertEquals(0.25, point.getDouble("y"), 0);
        // The metering box is a tenth of each side, 400x300, centred on the point. (0.5, 0.25) is
        // centred at (2000, 750), giving left 1800 and top 600 at weight 1000.
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(1800, 600, 400, 300, 1000)}, request(CaptureRequest.CONTROL_AF_REGIONS));
        set("exposurepoint", "ack_exposurepoint", new JSONObject().put("x", 0.1).put("y", 0.9));
        // (0.1, 0.9) is centred at (400, 2700), giving a box from (200, 2550).
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(200, 2550, 400, 300, 1000)}, request(CaptureRequest.CONTROL_AE_REGIONS));
        assertEquals("socketListen_cameraActionExposer", lastEvent());
        // The settings before stay in the rebuilt request.
        assertEquals(new Rect(1000, 750, 3000, 2250), request(CaptureRequest.SCALER_CROP_REGION));

        // Torch mode is used, not a one-shot flash. 0 turns it back off.
        assertEquals(1, set("set_flashlight", "ack_set_flashlight", 1));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request(CaptureRequest.FLASH_MODE));
        assertEquals("socketListen_cameraActionFlash", lastEvent());
        assertEquals(0, set("set_flashlight", "ack_set_flashlight", 0));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void exposureIsCompensationUnderAutoExposureAndTimeWithIsoWithout() throws Exception {
        enter(1202);
        // Under auto exposure, the value is in EV and becomes 1 / (1/3) = 3 compensation steps.
        assertEquals(1.0, num(set("set_exposure", "ack_set_exposure", 1)), 1e-9);
        assertEquals(3, (int) request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        assertEquals(0, set("set_auto_exposure", "ack_autoExposure", 0));
        // Turning auto exposure off sets a starting exposure time of 33_333_333 ns (1/30 s) and
        // ISO 100, the low end of the sensitivity range.
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) request(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(33_333_333L, (long) request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(100, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
        // With auto exposure off, the same command is read as seconds.
        assertEquals(0.01, num(set("set_exposure", "ack_set_exposure", 0.01)), 1e-9);
        assertEquals(10_000_000L, (long) request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals(800, set("set_iso", "ack_set_iso", 800));
        assertEquals(800, (int) request(CaptureRequest.SENSOR_SENSITIVITY));
        assertEquals("socketListen_cameraActionExposer", lastEvent());
        assertEquals(1, set("set_auto_exposure", "ack_autoExposure", 1));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) request(CaptureRequest.CONTROL_AE_MODE));

        assertEquals("daylight", set("set_white_balance", "ack_set_white_balance", "daylight"));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, (int) request(CaptureRequest.CONTROL_AWB_MODE));

        // Several at once, each acked under its name.
        JSONObject all = command("set_all_camera_settings", "ack_set_all_camera_settings",
                "set_zoom", 4, "set_white_balance", "cloudy_daylight", "set_flashlight", 1).getJSONObject("set_all_camera_settings");
        assertEquals(4.0, num(all.get("set_zoom")), 0);
        assertEquals("cloudy_daylight", all.get("set_white_balance"));
        assertEquals(1, all.get("set_flashlight"));
        assertEquals(new Rect(1500, 1125, 2500, 1875), request(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, (int) request(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void recorderTakesSizeRatesAndMicrophoneFromTheNextRecording() throws Exception {
        enter(1203);
        // These recorder settings are stored and only applied when the next recording starts. The
        // frame rate also goes into the repeating request at once.
        assertEquals("1280x720", set("set_resolution", "ack_set_resolution", "1280x720"));
        assertEquals(4_000_000, set("bit_rate", "ack_bit_rate", 4_000_000));
        assertEquals(48_000, set("set_audio_sample_rate", "ack_set_audio_sample_rate", 48_000));
        assertEquals(60, set("set_frame_rate", "ack_frameRateSet", 60));
        assertEquals(new Range<>(60, 60), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals("socketListen_cameraActionFrameRate", lastEvent());

        ShadowMediaRecorder first = record("r1");
        assertEquals(1280, first.getVideoWidth());
        assertEquals(720, first.getVideoHeight());
        assertEquals(4_000_000, first.getVideoEncodingBitRate());
        assertEquals(60, first.getVideoFrameRate());
        assertEquals(48_000, first.getAudioSamplingRate());
        assertEquals(MediaRecorder.AudioSource.MIC, first.getAudioSource());
        // The recording session's request keeps the settings.
        assertEquals(new Range<>(60, 60), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));

        // The microphone change does not touch the running recorder, which is still recording. It
        // takes effect only in the next recording.
        assertEquals(0, set("set_microphone_sound", "ack_set_microphone_sound", 0));
        assertEquals("socketListen_videoWithoutMic", lastEvent());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.getState());
        command("stop_video", "ackforrecordstop", "videoid", "r1");
        ShadowMediaRecorder second = record("r2");
        // Without the microphone, no audio is set up, so the sampling rate stays 0, while the
        // stored resolution still applies.
        assertNotEquals(MediaRecorder.AudioSource.MIC, second.getAudioSource());
        assertEquals(0, second.getAudioSamplingRate());
        assertEquals(1280, second.getVideoWidth());

        assertEquals(1, set("set_microphone_sound", "ack_set_microphone_sound", 1));
        assertEquals("socketListen_videoWithMic", lastEvent());
    }

    @Test
    public void valuesAreClampedToWhatTheCameraAllows() throws Exception {
        enter(1204);
        assertEquals(8.0, num(set("set_zoom", "ack_set_zoom", 20)), 0);
        assertEquals(new Rect(1750, 1312, 2250, 1687), request(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(1.0, num(set("set_zoom", "ack_set_zoom", 0.5)), 0);
        // The front camera is not involved yet; all of these clamp against the back camera's
        // limits.
        assertEquals(10.0, num(set("set_focus", "ack_set_focus", 50)), 0);
        assertEquals(2.0, num(set("set_exposure", "ack_set_exposure", 5)), 1e-9);
        assertEquals(6, (int) request(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(100, set("set_iso", "ack_set_iso", 10));
        assertEquals(0.5, num(set("set_exposure", "ack_set_exposure", 2)), 1e-9);
        assertEquals(500_000_000L, (long) request(CaptureRequest.SENSOR_EXPOSURE_TIME));
        assertEquals("auto", set("set_white_balance", "ack_set_white_balance", "shade"));
        assertEquals(CaptureRequest.CONTROL_AWB_MODE_AUTO, (int) request(CaptureRequest.CONTROL_AWB_MODE));
        assertEquals(30, set("set_frame_rate", "ack_frameRateSet", 24));
        assertEquals(new Range<>(30, 30), request(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
        assertEquals("1920x1080", set("set_resolution", "ack_set_resolution", "2000x1000"));
        // Point coordinates are clamped to 0..1, giving (1, 0). A box centred on (4000, 0) is then
        // shifted to stay inside the array, so it starts at (4000 - 400, 0) = (3600, 0).
        JSONObject point = (JSONObject) set("exposurepoint", "ack_exposurepoint", new JSONObject().put("x", 7).put("y", -1));
        assertEquals(1.0, point.getDouble("x"), 0);
        assertEquals(0.0, point.getDouble("y"), 0);
        assertArrayEquals(new MeteringRectangle[]{new MeteringRectangle(3600, 0, 400, 300, 1000)}, request(CaptureRequest.CONTROL_AE_REGIONS));
        JSONObject all = command("set_all_camera_settings", "ack_set_all_camera_settings", "set_zoom", 100, "set_iso", 99999)
                .getJSONObject("set_all_camera_settings");
        assertEquals(8.0, num(all.get("set_zoom")), 0);
        assertEquals(3200, all.get("set_iso"));

        // The flip opens the front camera without the back camera's settings; it has no zoom,
        // torch or focus modes to give.
        assertEquals("front", set("camera_flip", "ack_flipCameraSet", 1));
        waitUntil(() -> video.cameraDevice != null && video.cameraDevice.getId().equals("0") && video.captureSession != null);
        // The front camera's request has no crop region because the back camera's zoom is not
        // carried over.
        assertNull(request(CaptureRequest.SCALER_CROP_REGION));
        // The front camera offers no zoom, flash or focus modes, so each command acks its neutral
        // value instead of the one sent.
        assertEquals(1.0, num(set("set_zoom", "ack_set_zoom", 3)), 0);
        assertEquals(0, set("set_flashlight", "ack_set_flashlight", 1));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) request(CaptureRequest.FLASH_MODE));
        assertEquals(0, set("set_auto_focus", "ack_autoFocus", 1));
        // A second flip returns to the back camera, "1".
        assertEquals("back", set("camera_flip", "ack_flipCameraSet", 1));
        waitUntil(() -> video.cameraDevice != null && video.cameraDevice.getId().equals("1") && video.captureSession != null);
    }
}

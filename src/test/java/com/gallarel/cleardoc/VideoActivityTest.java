package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.utils.Preferences;

import io.socket.client.Socket;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import standin.RemoteServer;

public class VideoActivityTest extends CameraCase {

    private void command(String event, String identity, Object... keyValues) throws Exception {
        JSONObject payload = new JSONObject().put("SessionID", String.valueOf(sessionId))
                .put("identityArr", new JSONArray().put(identity));
        for (int i = 0; i < keyValues.length; i += 2) {
            payload.put((String) keyValues[i], keyValues[i + 1]);
        }
        server.emit(sessionId, event, payload);
    }

    /** The first such event the app emitted, running the main looper until it comes. */
    private JSONObject await(String event) throws Exception {
        waitUntil(() -> count(event) > 0);
        return server.waitFor(event, 0).payload;
    }

    /** The recorder, once the app acked the command for that video. */
    private ShadowMediaRecorder recording(String event, String videoId) throws Exception {
        JSONObject ack = await(event);
        assertEquals(videoId, ack.getString("videoid"));
        assertEquals(String.valueOf(sessionId), ack.getString("SessionID"));
        assertEquals("1", ack.getString("stat"));
        assertEquals(ME, ack.getString("identity"));
        waitUntil(() -> video.mediaRecorder != null);
        ShadowMediaRecorder recorder = shadowOf(video.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        return recorder;
    }

    private static Map<String, String> row(String videoId) {
        Map<String, String> row = new HashMap<>();
        try (Cursor c = DataHelper.getDataHelper(RuntimeEnvironment.getApplication())
                .rawQuery("select * from VIDEOS where videoid=?", new String[]{videoId})) {
            if (c.moveToFirst()) {
                for (String column : c.getColumnNames()) {
                    row.put(column, c.getString(c.getColumnIndex(column)));
                }
            }
        }
        return row;
    }

    private static String videoPath(String name) {
        return Environment.getExternalStorageDirectory() + "/ClearDoc/Videos/" + name;
    }

    /** Back to the session screen, as the back key does. */
    private void back() {
        videoCtl.pause();
        sessionCtl.restart().resume();
        videoCtl.stop().destroy();
    }

    @Test
    public void inFrontPreviewsTheBackCameraAndLeavingClosesIt() throws Exception {
        enter(1001);
        CameraDevice camera = video.cameraDevice;
        assertEquals("1", camera.getId());

        Socket socket = ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket();
        int connectListeners = socket.listeners(Socket.EVENT_CONNECT).size();
        videoCtl.pause();
        assertEquals(connectListeners - 1, socket.listeners(Socket.EVENT_CONNECT).size());
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertNull(video.captureSession);
        for (String event : new String[]{"start_video", "stop_video", "capture_preview", "ack_recording_complete"}) {
            assertFalse(event, socket.hasListeners(event));
        }
    }

    @Test
    public void recordingBecomesAnAcknowledgedRowThatTheSessionScreenListsAndUploads() throws Exception {
        enter(1002);
        command("start_video", ME, "videoid", "v1", "videoname", "take1");
        ShadowMediaRecorder recorder = recording("ackforrecordstart", "v1");
        assertEquals(videoPath("take1.mp4"), recorder.getOutputPath());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals("v1", GlobalVariable.currentVideoID);
        // The encoder would write the file; the shadow writes nothing.
        Files.write(new File(recorder.getOutputPath()).toPath(), new byte[2048]);

        command("stop_video", ME, "videoid", "v1");
        assertEquals("v1", await("ackforrecordstop").getString("videoid"));
        JSONObject complete = await("recording_complete");
        assertEquals("take1.mp4", complete.getString("videoname"));
        assertEquals("2 KB", complete.getString("file_size"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // The stand-in answers recording_complete with ack_recording_complete.
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE.equals(row("v1").get("status")));
        Map<String, String> row = row("v1");
        assertEquals("take1.mp4", row.get("filename"));
        assertEquals("take1.mp4", row.get("videoname"));
        assertEquals("2048", row.get("videolength"));
        assertEquals("2048", row.get("videosize"));
        assertEquals(videoPath("take1.mp4"), row.get("videopath"));
        assertEquals(String.valueOf(sessionId), row.get("sessionid"));
        String loginId = new Preferences(video).getStringPreference(video, "LOGIN_ID");
        assertFalse(loginId.isEmpty());
        assertEquals(loginId, row.get("employeeid"));
        assertTrue(row.get("datetime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));

        back();
        shadowOf(Looper.getMainLooper()).idle();
        View item = sessionCtl.get().rvVideoList.getChildAt(0);
        assertEquals("take1.mp4", ((TextView) item.findViewById(R.id.tvVideoName)).getText().toString());
        item.findViewById(R.id.ibUpload).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> server.uploads().stream().anyMatch(u -> u.videoId.equals("v1") && u.bytes.length == 2048));
    }

    @Test
    public void leavingWhileRecordingKeepsAnInterruptedRowThatTheSessionScreenRestores() throws Exception {
        enter(1003);
        command("start_video", ME, "videoid", "v2", "videoname", "take2");
        ShadowMediaRecorder recorder = recording("ackforrecordstart", "v2");

        videoCtl.pause();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        Map<String, String> row = row("v2");
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED, row.get("status"));
        // Nothing was written, so the row holds an empty file.
        assertEquals("0", row.get("videolength"));

        server.clearEmitted();
        sessionCtl.restart().resume();
        videoCtl.stop().destroy();
        JSONObject restore = await("restore_record");
        assertEquals("v2", restore.getString("videoid"));
        assertEquals("take2.mp4", restore.getString("videoname"));
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE.equals(row("v2").get("status")));
    }

    @Test
    public void previewClipOfTheGivenSecondsIsUploadedAndReported() throws Exception {
        enter(1004);
        command("capture_preview", ME, "videoid", "p1", "duration", 3);
        ShadowMediaRecorder recorder = recording("ackforpreviewrecordstart", "p1");
        assertEquals(GlobalVariable.previewVideoPath, recorder.getOutputPath());
        Files.write(new File(recorder.getOutputPath()).toPath(), new byte[1500]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        JSONObject done = await("receive_video");
        RemoteServer.Upload held = server.uploads().stream().filter(u -> u.kind.equals("preview")).findFirst().get();
        assertEquals("p1", held.videoId);
        assertEquals(1500, held.bytes.length);
        assertEquals(new File(GlobalVariable.previewVideoPath).getName(), done.getString("VideoName"));
        assertEquals("1500", done.getString("VideoSize"));
        assertEquals(held.fileName, done.getString("Videofilepath"));
        assertEquals(String.valueOf(sessionId), done.getString("SessionID"));
        assertTrue(row("p1").isEmpty());
    }

    @Test
    public void commandsForOtherDevicesChangeNothing() throws Exception {
        enter(1005);
        DataHelper db = DataHelper.getDataHelper(RuntimeEnvironment.getApplication());
        for (String id : new String[]{"a", "b"}) {
            ContentValues cv = new ContentValues();
            cv.put("videoid", id);
            cv.put("status", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE);
            db.insert("VIDEOS", cv);
        }
        // Commands reach the app in the order sent, so the last one, for this device, comes after
        // the others have been handled.
        command("start_video", "ios_other", "videoid", "x", "videoname", "other");
        command("capture_preview", "ios_other", "videoid", "p", "duration", 1);
        command("start_video", ME, "videoid", "v3", "videoname", "mine");
        ShadowMediaRecorder recorder = recording("ackforrecordstart", "v3");
        assertEquals(videoPath("mine.mp4"), recorder.getOutputPath());

        command("stop_video", "ios_other", "videoid", "v3");
        command("ack_recording_complete", "ios_other", "videoid", "a");
        command("ack_recording_complete", ME, "videoid", "b");
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE.equals(row("b").get("status")));
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE, row("a").get("status"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(1, count("ackforrecordstart"));
        assertEquals(0, count("ackforpreviewrecordstart") + count("ackforrecordstop"));
    }
}

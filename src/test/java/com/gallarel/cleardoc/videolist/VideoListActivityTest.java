package com.gallarel.cleardoc.videolist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.OtpActivity;
import com.gallarel.cleardoc.R;
import com.gallarel.cleardoc.ServerCase;
import com.gallarel.cleardoc.SessionActivity;
import com.gallarel.cleardoc.VideoPlayerActivity;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.utils.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.RemoteServer;

@Config(qualifiers = "h1200dp")
public class VideoListActivityTest extends ServerCase {

    private static File insert(String sessionId, String videoId, String status) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), videoId + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("bytes of " + videoId).getBytes());
        }
        ContentValues cv = new ContentValues();
        cv.put("datetime", "2019-05-04 13-05-00");
        cv.put("employeeid", "1");
        cv.put("filename", videoId + ".mp4");
        cv.put("sessionid", sessionId);
        cv.put("status", status);
        cv.put("videoid", videoId);
        cv.put("videolength", "16");
        cv.put("videoname", "Take " + videoId);
        cv.put("videosize", "16");
        cv.put("videopath", file.getAbsolutePath());
        DataHelper.getDataHelper(RuntimeEnvironment.getApplication()).insert("VIDEOS", cv);
        return file;
    }


    private static int rows() {
        return DataHelper.getDataHelper(RuntimeEnvironment.getApplication()).getDataCount("VIDEOS");
    }

    private static VideoListActivity open(Intent intent) throws InterruptedException {
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        waitUntil(() -> ((BaseApplication) a.getApplication()).getSocket().connected());
        return a;
    }

    private static Intent list() {
        return new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class);
    }

    private static View row(Activity a, int position) {
        return ((RecyclerView) a.findViewById(R.id.rv_video_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Activity a, int position, int id) throws InterruptedException {
        waitUntil(() -> true);
        row(a, position).findViewById(id).performClick();
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void poll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil(() -> true);
    }

    private static String nextStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /** The first event of that name the app emitted, running the main looper while waiting. */
    private static RemoteServer.Emitted emitted(String event) throws InterruptedException {
        RemoteServer.Emitted[] found = new RemoteServer.Emitted[1];
        waitUntil(() -> (found[0] = server.emitted().stream().filter(e -> e.event.equals(event)).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static JSONObject command(int sessionId, String videoId, String identity) throws Exception {
        return new JSONObject().put("SessionID", String.valueOf(sessionId)).put("videoid", videoId)
                .put("identityArr", new JSONArray().put(identity));
    }

    @Test
    public void fromTheDrawerListsEveryVideoUnderItsSessionWithControlsByStatusAndBackReturns() throws Exception {
        Intent login = login(801, false);
        ActivityController<SessionActivity> session = Robolectric.buildActivity(SessionActivity.class, login).setup();
        ((DrawerLayout) session.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) session.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txt_video_list).performClick();
        Intent intent = shadowOf(session.get()).getNextStartedActivity();
        session.pause().stop();

        insert("801", "a1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        insert("802", "b1", Constants.FILE_UPLOAD_STATUS_UPLOADING);
        insert("801", "a2", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD);
        insert("802", "b2", Constants.FILE_UPLOAD_STATUS_UPLOADING_DONE);
        VideoListActivity a = open(intent);
        assertEquals("Video List", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shown(a.getWindow().getDecorView(), R.id.ibBack));
        assertFalse(shown(a.getWindow().getDecorView(), R.id.tvDone));

        String[] expected = {"801", "Take a2", "Take a1", "802", "Take b2", "Take b1"};
        assertEquals(expected.length, ((RecyclerView) a.findViewById(R.id.rv_video_list)).getAdapter().getItemCount());
        for (int i = 0; i < expected.length; i++) {
            assertNotNull(expected[i], findText(row(a, i), expected[i]));
        }
        View queued = row(a, 1), recorded = row(a, 2), done = row(a, 4), uploading = row(a, 5);
        assertTrue(shown(recorded, R.id.ibPlay) && shown(recorded, R.id.ibUpload) && shown(recorded, R.id.ibDelete));
        assertFalse(shown(recorded, R.id.rlProgressLayout));
        assertTrue(shown(queued, R.id.ibPlay) && shown(queued, R.id.ibUpload));
        assertFalse(shown(queued, R.id.ibDelete));
        assertTrue(shown(uploading, R.id.progressUpload));
        assertFalse(shown(uploading, R.id.ibPlay) || shown(uploading, R.id.ibUpload) || shown(uploading, R.id.ibDelete));
        assertTrue(shown(done, R.id.rlProgressLayout));
        assertFalse(shown(done, R.id.progressUpload) || shown(done, R.id.ibPlay));

        a.findViewById(R.id.ibBack).performClick();
        assertEquals(SessionActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rowButtonsUploadDeleteAndPlayThatVideo() throws Exception {
        login(803, false);
        File file = insert("803", "u1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        insert("803", "d1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        VideoListActivity a = open(list());
        server.clearEmitted();

        click(a, 2, R.id.ibUpload);
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status("u1"));
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, status("d1"));

        click(a, 1, R.id.ibDelete);
        assertTrue(dialogShows("Are you sure you want to delete this Video?"));
        clickInDialog("Cancel");
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, status("d1"));
        click(a, 1, R.id.ibDelete);
        clickInDialog("Yes");
        assertEquals("FileDeleted", status("d1"));
        RemoteServer.Emitted end = server.waitFor(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, 10_000);
        assertEquals("d1", end.payload.getString("videoid"));
        assertEquals("803", end.payload.getString("SessionID"));
        assertEquals("1", end.payload.getString("isdeleted"));
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status("u1"));

        click(a, 2, R.id.ibPlay);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), play.getStringExtra("VIDEO_PATH_TO_PLAY"));
    }

    @Test
    public void uploadAllQueuesTheRecordedRowsAndThePollUploadsThemOneByOne() throws Exception {
        login(804, false);
        File first = insert("804", "r1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        File second = insert("804", "r2", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE);
        insert("804", "gone", "FileDeleted");
        VideoListActivity a = open(list());

        a.findViewById(R.id.fabUploadAll).performClick();
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status("r1"));
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status("r2"));
        assertEquals("FileDeleted", status("gone"));

        server.clearEmitted();
        poll();
        String started = emitted(Constants.SOCKET_EVENT_ACK_START_UPLOAD).payload.getString("videoid");
        waitUntil(() -> rows() == 2);
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status(started.equals("r1") ? "r2" : "r1"));
        poll();
        waitUntil(() -> rows() == 1);
        assertEquals("FileDeleted", status("gone"));
        assertFalse(first.exists() || second.exists());

        // The stand-in is shared by every test: this session's uploads are the ones made here.
        List<RemoteServer.Upload> uploads = server.uploads().stream().filter(u -> "804".equals(u.sessionId)).collect(Collectors.toList());
        assertEquals(2, uploads.size());
        for (RemoteServer.Upload u : uploads) {
            assertEquals(ME, u.identity);
            assertEquals("bytes of " + u.videoId, new String(u.bytes));
            // The upload's end status, not the report of a recorded row that the resume may send late.
            RemoteServer.Emitted end = server.emitted().stream().filter(e -> e.event.equals(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS)
                    && e.payload.optString("videoid").equals(u.videoId) && e.payload.has("file_path")).findFirst().get();
            assertEquals(u.fileName, end.payload.getString("file_path"));
            assertEquals(String.valueOf(u.bytes.length), end.payload.getString("file_size"));
        }

        // A failed upload (its file is gone) puts the row back to recorded, out of the queue.
        insert("804", "lost", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD).delete();
        poll();
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE.equals(status("lost")));
    }

    @Test
    public void rowsBoundAgainShowTheirOwnStateAndThePollStaysOneAcrossResumes() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        login(807, false);
        File recorded = insert("807", "g1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(recorded)),
                new ShadowMediaPlayer.MediaInfo(61_000, 0));
        insert("807", "g2", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD);
        insert("807", "g3", Constants.FILE_UPLOAD_STATUS_UPLOADING_DONE);
        ActivityController<VideoListActivity> screen = Robolectric.buildActivity(VideoListActivity.class, list()).setup();
        screen.pause().resume();
        screen.pause().resume();
        VideoListActivity a = screen.get();
        assertEquals(1, pending(a.checkTimeThread));

        // Under the header, g3, g2, g1.
        waitUntil(() -> true);
        assertQueuedRowBoundAgainShowsEachVideo(a.findViewById(R.id.rv_video_list), 2, 3, "1:1 Min", 1, players);
    }

    @Test
    public void anotherAppsBroadcastUnderTheUploadActionsChangesNothing() throws Exception {
        login(808, false);
        insert("808", "f1", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD);
        VideoListActivity a = open(list());
        server.clearEmitted();
        a.sendBroadcast(new Intent("ACTION_PROGRESS_ERROR").putExtra("videoid", "f1"));
        a.sendBroadcast(new Intent("ACTION_PROGRESS_COMPLETED").putExtra("type", "preview").putExtra("videoid", "f1")
                .putExtra("file_name", "f1.mp4").putExtra("file_path", "/elsewhere/f1.mp4").putExtra("file_size", "1"));
        waitUntil(() -> true);
        assertEquals(Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, status("f1"));
        assertNull(server.waitFor(Constants.SOCKET_EVENT_SET_PREVIEW_UPLOAD_DONE, 1_000));
    }

    @Test
    public void aDeclinedRestoreDropsTheRowAndTheSameAnswerAgainIsHarmless() throws Exception {
        login(809, false);
        server.setOpen(809, false);
        File dropped = insert("809", "i1", Constants.FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED);
        open(list());
        waitUntil(() -> status("i1") == null);
        assertFalse(dropped.exists());

        insert("809", "i2", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE);
        JSONObject again = command(809, "i1", ME).put("stat", "0");
        server.emit(809, Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, again);
        server.emit(809, Constants.SOCKET_ACK_EVENT_RESTORE_RECORD, command(809, "i2", ME).put("stat", "1"));
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE.equals(status("i2")));
    }

    @Test
    public void roomCommandsActOnTheListedVideos() throws Exception {
        login(805, false);
        insert("805", "s1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        File file = insert("805", "x1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        open(list());
        server.clearEmitted();

        server.emit(805, Constants.SOCKET_EVENT_START_UPLOAD, command(805, "s1", "ios_other"));
        server.emit(805, Constants.SOCKET_EVENT_DELETE_VIDEO, command(805, "x1", "ios_other"));
        server.emit(805, Constants.SOCKET_EVENT_START_UPLOAD, command(805, "s1", ME));
        assertEquals("s1", emitted(Constants.SOCKET_EVENT_ACK_START_UPLOAD).payload.getString("videoid"));
        waitUntil(() -> Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD.equals(status("s1")));
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, status("x1"));
        assertNull(server.waitFor(Constants.SOCKET_EVENT_ACK_DELETE_VIDEO, 0));

        server.emit(805, Constants.SOCKET_EVENT_DELETE_VIDEO, command(805, "x1", ME));
        assertEquals("x1", emitted(Constants.SOCKET_EVENT_ACK_DELETE_VIDEO).payload.getString("videoid"));
        waitUntil(() -> status("x1") == null);
        assertFalse(file.exists());
        assertEquals(1, rows());
    }

    @Test
    public void fromTheLauncherDoneAsksDeletesEveryRowAndTheEmptyListLeaves() throws Exception {
        login(806, false);
        insert("806", "o1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE);
        insert("9", "o2", Constants.FILE_UPLOAD_STATUS_UPLOADING);
        VideoListActivity a = open(list().putExtra("FromActivity", "LauncherActivity"));
        assertEquals("Previous Video List", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        View top = a.getWindow().getDecorView();
        assertFalse(shown(top, R.id.ibBack));
        assertTrue(shown(top, R.id.tvDone));

        a.findViewById(R.id.tvDone).performClick();
        assertTrue(dialogShows("Delete All Videos"));
        clickInDialog("Cancel");
        assertEquals(2, rows());
        a.findViewById(R.id.tvDone).performClick();
        clickInDialog("Yes");
        assertEquals(0, rows());
        assertEquals("1.0.25", new Preferences(a).getStringPreference(a, "PREVIOUS_VERSION"));
        assertTrue(shown(top, R.id.ibBack));
        assertNull(shadowOf(a).getNextStartedActivity());
        poll();
        assertEquals(SessionActivity.class.getName(), nextStarted(a));
        assertTrue(a.isFinishing());

        new Preferences(a).storeBooleanPreference(a, "IS_LOGGED", false);
        VideoListActivity out = open(list().putExtra("FromActivity", "LauncherActivity"));
        poll();
        assertEquals(OtpActivity.class.getName(), nextStarted(out));
    }
}

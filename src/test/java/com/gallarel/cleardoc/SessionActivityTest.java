/*
 * Drives the session screen end to end under Robolectric against the local test server that the
 * shared base class runs, seeding the VIDEOS table the way the camera screen fills it. The tests
 * check several behaviours: the header, the video list and each row's controls for each upload
 * status; live progress broadcasts; which screen each action starts; what the server receives on
 * join, delete and logout; and that one poll and one connect listener survive pause/resume cycles.
 * The helpers share one pattern. A test opens the screen through setup, waits for background work,
 * and then reads rows from the recycler by adapter position. Started screens are read from the
 * shadow's queue, and `nextStarted` consumes one entry per call.
 */
package com.gallarel.cleardoc;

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
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.videolist.VideoListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import standin.RemoteServer;

/**
 * The tall screen qualifier makes the recycler lay out every seeded row, so
 * `findViewHolderForAdapterPosition` finds a holder for each position the tests read.
 */
@Config(qualifiers = "h1200dp")
public class SessionActivityTest extends ServerCase {

    /** Inserts a VIDEOS row as the camera screen does, its file holding a few bytes. */
    private static File insertVideo(String sessionId, String videoId, String status, long length, String datetime) throws Exception {
        // The video file gets 16 real bytes so it exists on disk; the size the row shows comes
        // from the stored `videosize`, since 16 bytes could never read as 3 MB.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), videoId + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        ContentValues cv = new ContentValues();
        cv.put("datetime", datetime);
        cv.put("employeeid", "1");
        cv.put("filename", videoId + ".mp4");
        cv.put("sessionid", sessionId);
        cv.put("status", status);
        cv.put("videoid", videoId);
        // The same `length` fills both `videolength` and `videosize`; the tests pick it to drive
        // the size text, e.g. 3_145_728 shows as "3 MB".
        cv.put("videolength", String.valueOf(length));
        cv.put("videoname", "Take " + videoId);
        cv.put("videosize", String.valueOf(length));
        cv.put("videopath", file.getAbsolutePath());
        // Each call adds one more row; nothing here clears earlier rows, so each test uses its own
        // session id to keep its list apart.
        DataHelper.getDataHelper(RuntimeEnvironment.getApplication()).insert("VIDEOS", cv);
        return file;
    }


    /**
     * `setup` runs create, start, post-create and resume, so the list is already loaded; the extra
     * wait lets work the screen queued on resume finish before the test reads it.
     */
    private static SessionActivity open(Intent intent) throws InterruptedException {
        SessionActivity a = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
        waitUntil(() -> true);
        return a;
    }

    private static View row(SessionActivity a, int position) {
        // Rows are fetched fresh on each call, because a rebind after a broadcast can put a
        // different holder at the same position.
        return a.rvVideoList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View navItem(SessionActivity a, int id) {
        ((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        return ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(id);
    }

    /** How many of the socket's connect listeners belong to the session screen. */
    private static long screenListeners(Socket socket) {
        // A listener is counted when its class is nested inside `SessionActivity`, so listeners
        // other code registered on the shared socket do not affect the count.
        return socket.listeners(Socket.EVENT_CONNECT).stream().filter(l -> l.getClass().getEnclosingClass() == SessionActivity.class).count();
    }

    private static String nextStarted(Activity a) throws InterruptedException {
        // The one-slot array lets the lambda store the intent it popped; `getNextStartedActivity`
        // removes that intent from the queue, so each call sees a different start.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Test
    public void showsHeaderAndTheSessionsVideosNewestFirstWithControlsByStatus() throws Exception {
        // The controller is kept rather than just the activity, so the test can pause the screen,
        // seed rows and resume it to make it reload.
        ActivityController<SessionActivity> screen = Robolectric.buildActivity(SessionActivity.class, login(501, false)).setup();
        SessionActivity a = screen.get();
        assertEquals("Session 501", a.tvSession.getText().toString());
        assertEquals("501", a.tvSessionID.getText().toString());
        // With no videos yet, the upload-all button stays hidden; it appears after the resume
        // below, once uploadable rows exist.
        assertEquals(View.GONE, a.fabUploadAll.getVisibility());
        // Pausing before the inserts means the rows only show through the reload that `resume`
        // triggers, not through the first load.
        screen.pause();

        File first = insertVideo("501", "v1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 5_000_000, "2019-05-04 13-05-00");
        // Registering 125_000 ms for this file lets the row's duration lookup succeed: 125 s is 2
        // min 5 s, shown unpadded as "2:5 Min".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(first)),
                new ShadowMediaPlayer.MediaInfo(125_000, 0));
        // This row belongs to session 777, so it must not appear; the list therefore holds 4 rows,
        // not 5.
        insertVideo("777", "other", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 1, "2019-05-04 13-06-00");
        insertVideo("501", "v2", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, 3_145_728, "2019-05-04 13-07-00");
        insertVideo("501", "v3", Constants.FILE_UPLOAD_STATUS_UPLOADING, 1, "2019-05-04 13-08-00");
        insertVideo("501", "v4", Constants.FILE_UPLOAD_STATUS_UPLOADING_DONE, 1, "2019-05-04 13-09-00");

        screen.resume();
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, a.fabUploadAll.getVisibility());
        assertEquals(4, a.rvVideoList.getAdapter().getItemCount());

        // Rows are ordered newest first by `datetime`: v4 (13-09) at position 0, then v3, v2 and
        // v1 (13-05) at position 3.
        View done = row(a, 0), uploading = row(a, 1), queued = row(a, 2), recorded = row(a, 3);
        assertEquals("Take v4", text(done, R.id.tvVideoName));
        assertTrue(shown(done, R.id.rlProgressLayout));
        assertFalse(shown(done, R.id.progressUpload) || shown(done, R.id.ibPlay) || shown(done, R.id.ibUpload));
        assertEquals(R.drawable.svg_upload_completed,
                shadowOf(done.findViewById(R.id.rlProgressLayout).getBackground()).getCreatedFromResId());

        assertTrue(shown(uploading, R.id.progressUpload));
        assertFalse(shown(uploading, R.id.ibPlay) || shown(uploading, R.id.ibUpload) || shown(uploading, R.id.ibDelete));
        assertEquals("0%", text(uploading, R.id.tvProgressText));
        // The broadcast reports 50 of 200 bytes for video v3, which is 25 %; its `videoid` picks
        // the uploading row at position 1.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("ACTION_PROGRESS_BROADCAST").putExtra("videoid", "v3").putExtra("type", "original")
                .putExtra("totalBytesToBeUploaded", 200L).putExtra("bytesUploaded", 50L));
        // The row is looked up again inside the condition, because the progress update can rebind
        // it.
        waitUntil(() -> "25%".equals(text(row(a, 1), R.id.tvProgressText)));

        assertEquals("Take v2", text(queued, R.id.tvVideoName));
        // 3_145_728 bytes is exactly 3 × 1_048_576, giving "3 MB".
        assertEquals("3 MB", text(queued, R.id.tv_video_size));
        assertTrue(shown(queued, R.id.ibPlay) && shown(queued, R.id.ibUpload));
        assertFalse(shown(queued, R.id.ibDelete) || shown(queued, R.id.rlProgressLayout));
        assertEquals(R.drawable.svg_video_queue,
                shadowOf(queued.findViewById(R.id.ibUpload).getBackground()).getCreatedFromResId());

        assertEquals("Take v1", text(recorded, R.id.tvVideoName));
        // 5_000_000 / 1_048_576 ≈ 4.77, shown as "4 MB", so the fraction is dropped rather than
        // rounded up.
        assertEquals("4 MB", text(recorded, R.id.tv_video_size));
        assertEquals("2:5 Min", text(recorded, R.id.tv_video_time));
        // The stored "2019-05-04 13-05-00" is shown as day-month name-year with a 12-hour clock.
        assertEquals("04-May-2019 01:05 PM", text(recorded, R.id.tvDateTime));
        assertTrue(shown(recorded, R.id.ibPlay) && shown(recorded, R.id.ibUpload) && shown(recorded, R.id.ibDelete));
        assertFalse(shown(recorded, R.id.rlProgressLayout));
    }

    @Test
    public void aRowBoundAgainToAnotherVideoShowsThatVideosStateAndEachDurationPlayerIsReleased() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created from now on is collected, so the shared assertion can check
        // that each duration lookup's player was released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = login(510, false);
        File recorded = insertVideo("510", "c1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 1, "2019-05-04 13-05-00");
        // 1_000 ms is 0 minutes 1 second, which the recorded row shows as "0:1 Min".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(recorded)),
                new ShadowMediaPlayer.MediaInfo(1_000, 0));
        insertVideo("510", "c2", Constants.FILE_UPLOAD_STATUS_SHOULD_UPLOAD, 1, "2019-05-04 13-06-00");
        insertVideo("510", "c3", Constants.FILE_UPLOAD_STATUS_UPLOADING_DONE, 1, "2019-05-04 13-07-00");
        SessionActivity a = open(intent);

        // Newest first: c3, c2, c1.
        assertQueuedRowBoundAgainShowsEachVideo(a.rvVideoList, 1, 2, "0:1 Min", 0, players);
    }

    @Test
    public void returningToTheScreenKeepsOnePollAndOneConnectListenerUntilDestroyed() throws Exception {
        ActivityController<SessionActivity> screen = Robolectric.buildActivity(SessionActivity.class, login(511, false)).setup();
        Socket socket = ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket();
        // Two extra pause/resume cycles would register a second poll or listener if resume added
        // one without pause removing it.
        screen.pause().resume();
        screen.pause().resume();
        waitUntil(socket::connected);
        // Exactly one pending run of the time-check thread shows that the resumes replaced the
        // poll rather than stacking copies.
        assertEquals(1, pending(screen.get().checkTimeThread));
        assertEquals(1, screenListeners(socket));
        // Destroying the screen must remove its connect listener from the application-wide socket,
        // which outlives the activity.
        screen.pause().stop().destroy();
        assertEquals(0, screenListeners(socket));
    }

    @Test
    public void sessionItemJoinSwitchesTheCurrentSession() throws Exception {
        Intent intent = login(502, false);
        insertVideo("503", "w1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 1, "2019-05-04 13-05-00");
        // The join-from-list extras override the logged-in session: the header, the stored
        // `SESSION_ID` and the list all switch to 503.
        SessionActivity a = open(intent.putExtra("FROM_SESSION_ITEM_JOIN", "503").putExtra("FROM_SESSION_LIST_NAME", "Other"));
        assertEquals("Other", a.tvSession.getText().toString());
        assertEquals("503", a.tvSessionID.getText().toString());
        assertEquals("503", new Preferences(a).getStringPreference(a, "SESSION_ID"));
        // Only w1 shows, because it was seeded under 503 and not under the login session 502.
        assertEquals(1, a.rvVideoList.getAdapter().getItemCount());
        assertEquals("Take w1", text(row(a, 0), R.id.tvVideoName));
    }

    @Test
    public void joinOpensTheCameraOnlyForAnOpenSession() throws Exception {
        SessionActivity a = open(login(504, false));
        a.btnJoin.performClick();
        assertEquals(VideoActivity.class.getName(), nextStarted(a));
        // The last recorded request is the join's session check, and it carries the session id as
        // a form field.
        RemoteServer.Request check = server.requests().get(server.requests().size() - 1);
        assertEquals("check-session", check.path);
        assertEquals("504", check.fields.get("session_id"));

        // Once the server marks 504 closed, the same click must show the error dialog and start
        // nothing.
        server.setOpen(504, false);
        a.btnJoin.performClick();
        waitUntil(() -> dialogShows("This session is invalid or closed"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void autoJoinJoinsByItself() throws Exception {
        // The second argument of `login` asks for auto-join, so opening the screen alone starts
        // the camera.
        SessionActivity a = open(login(505, true));
        assertEquals(VideoActivity.class.getName(), nextStarted(a));
    }

    @Test
    public void playOpensThePlayerOnTheVideosFile() throws Exception {
        Intent intent = login(506, false);
        File file = insertVideo("506", "p1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 1, "2019-05-04 13-05-00");
        SessionActivity a = open(intent);
        row(a, 0).findViewById(R.id.ibPlay).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        // The player is built from the exact intent the play button started, so the asserted path
        // proves the intent carried this row's file.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(file.getAbsolutePath(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void deleteAsksThenMarksTheRowDeletedAndTellsTheServer() throws Exception {
        Intent intent = login(507, false);
        insertVideo("507", "d1", Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, 1, "2019-05-04 13-05-00");
        SessionActivity a = open(intent);
        // Earlier socket events are cleared, so `waitFor` below can only match the one this delete
        // sends.
        server.clearEmitted();

        row(a, 0).findViewById(R.id.ibDelete).performClick();
        assertTrue(dialogShows("Are you sure you want to delete this Video?"));
        // Cancel must leave the row's status unchanged.
        clickInDialog("Cancel");
        assertEquals(Constants.FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, status("d1"));

        row(a, 0).findViewById(R.id.ibDelete).performClick();
        clickInDialog("Yes");
        // Deleting marks the row with a status instead of removing it, which is why `status` still
        // finds it.
        assertEquals("FileDeleted", status("d1"));
        RemoteServer.Emitted end = server.waitFor(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, 10_000);
        assertNotNull(end);
        assertEquals("d1", end.payload.getString("videoid"));
        assertEquals("507", end.payload.getString("SessionID"));
        // The end-status event carries the video, its session and the deleted flag as a string.
        assertEquals("1", end.payload.getString("isdeleted"));
    }

    @Test
    public void drawerOpensTheOtherScreens() throws Exception {
        SessionActivity a = open(login(508, false));
        // Each click queues a start, and `nextStarted` consumes it, so each assertion sees only
        // the screen its own click opened.
        navItem(a, R.id.txt_nav_close).performClick();
        assertEquals(SessionListActivity.class.getName(), nextStarted(a));
        navItem(a, R.id.txt_video_list).performClick();
        assertEquals(VideoListActivity.class.getName(), nextStarted(a));
        navItem(a, R.id.txt_nav_privacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted(a));
        navItem(a, R.id.txt_nav_info).performClick();
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen is built from the started intent, to check it shows its content rather
        // than only that it was launched.
        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertNotNull(findText(screen.getWindow().getDecorView(), "About this app"));
    }

    @Test
    public void logoutAsksThenLogsOutOrReportsTheError() throws Exception {
        Intent intent = login(509, false);
        // A copy of the intent is used, so the extra naming session 9999, which the server does
        // not know, does not carry into the second open.
        ActivityController<SessionActivity> first = Robolectric.buildActivity(SessionActivity.class,
                new Intent(intent).putExtra("FROM_SESSION_ITEM_JOIN", "9999")).setup();
        SessionActivity unknown = first.get();
        navItem(unknown, R.id.txt_nav_logout).performClick();
        clickInDialog("Yes");
        // A failed logout shows an error and leaves `IS_LOGGED` set, so the user stays logged in.
        waitUntil(() -> dialogShows("Error logging out"));
        assertTrue(new Preferences(unknown).getBooleanPreference(unknown, "IS_LOGGED"));
        // The first screen is torn down, so its listeners and poll cannot act during the second
        // half.
        first.pause().stop().destroy();

        SessionActivity a = open(intent.putExtra("FROM_SESSION_ITEM_JOIN", "509"));
        // The request count is taken before "No", so the assertion proves that declining sends
        // nothing.
        int before = server.requests().size();
        navItem(a, R.id.txt_nav_logout).performClick();
        assertTrue(dialogShows("Are you sure you want to logout?"));
        clickInDialog("No");
        assertEquals(before, server.requests().size());

        navItem(a, R.id.txt_nav_logout).performClick();
        clickInDialog("Yes");
        assertEquals(OtpActivity.class.getName(), nextStarted(a));
        RemoteServer.Request out = server.requests().get(server.requests().size() - 1);
        assertEquals("session-logout", out.path);
        // `ME` is the identity that the shared login used, and logout sends it as the `identity`
        // field.
        assertEquals(ME, out.fields.get("identity"));
        assertFalse(new Preferences(a).getBooleanPreference(a, "IS_LOGGED"));
        assertTrue(a.isFinishing());
    }
}

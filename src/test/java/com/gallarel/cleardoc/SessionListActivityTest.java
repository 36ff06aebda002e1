/*
 * Drives the session list screen under Robolectric against the local test server, reaching it from
 * the session screen's drawer as a user would. The tests log in to several sessions, open the list
 * and check several behaviours: the stored rows and their order; their refresh from the server on
 * resume; sorting; deletion rules; row taps and swipe-join; live socket updates; upload progress;
 * and network errors. Live updates come from the server's socket events and from local progress
 * broadcasts, and several tests also check what the server stored or received. Because changed
 * rows only redraw on a later frame, `row` forces a layout before reading a holder.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.service.UploadService;
import com.gallarel.cleardoc.utils.Preferences;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.RemoteServer;

/**
 * The tall screen lets every session row be laid out, so each position has a view holder.
 */
@Config(qualifiers = "h1200dp")
public class SessionListActivityTest extends ServerCase {

    private static DataHelper db() {
        // Tests read and seed the app's own database directly to check what the screen stored or
        // to create conditions it refuses on.
        return DataHelper.getDataHelper(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the link, as ServerCase.login does, to a session set up without an inviter. */
    private static Intent loginUninvited(int id) throws Exception {
        // The server-side session is created first, so that the link's token resolves when the
        // deep-link screen runs.
        server.addSession(id, "Session " + id, "O" + id, "token" + id, null, false, true);
        DeepLinkingActivity link = Robolectric.buildActivity(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://remoteapi.example/join?token=token" + id))).setup().get();
        Intent[] started = new Intent[1];
        // The intent the deep-link screen starts is the session screen's intent, which is returned
        // for the caller to open.
        waitUntil(() -> (started[0] = shadowOf(link).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the session screen, enters the list from its drawer and waits for the refresh and the socket. */
    private static ActivityController<SessionListActivity> openList(Intent session) throws Exception {
        // The session screen must exist because the list is only reached through its drawer's
        // close item.
        ActivityController<SessionActivity> s = Robolectric.buildActivity(SessionActivity.class, session).setup();
        ((DrawerLayout) s.get().findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        ((NavigationView) s.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txt_nav_close).performClick();
        Intent next = shadowOf(s.get()).getNextStartedActivity();
        // The session screen is paused before the list opens, as it would be when another activity
        // comes to the front.
        s.pause();
        ActivityController<SessionListActivity> list = Robolectric.buildActivity(SessionListActivity.class, next).setup();
        awaitRefresh();
        return list;
    }

    private static void awaitRefresh() throws InterruptedException {
        // A refresh counts as done once the latest dialog has closed and the shared socket is
        // connected, so that socket-driven tests can emit right away.
        waitUntil(() -> !latestDialog().isShowing()
                && ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket().connected());
    }

    private static RecyclerView rv(SessionListActivity a) {
        return a.findViewById(R.id.rvSessionList);
    }

    private static View row(SessionListActivity a, int position) {
        RecyclerView rv = rv(a);
        rv.requestLayout(); // a frame: a row changed by notifyItemChanged waits for one
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> ids(SessionListActivity a) {
        // Session ids are read from each laid-out row, so the list reflects what is displayed, not
        // the adapter's data.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rv(a).getAdapter().getItemCount(); i++) {
            ids.add(text(row(a, i), R.id.tvSessionID));
        }
        return ids;
    }

    private static String stored(String column, String sessionId) {
        // The session id is bound as an argument, and `null` comes back when no row exists, which
        // the delete test uses to prove removal.
        Cursor c = db().rawQuery("select " + column + " from SESSIONS where session_id=?", new String[]{sessionId});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    /** Opens the row's swipe by its menu button and taps the action. */
    private static void swipe(SessionListActivity a, int position, int action) {
        View row = row(a, position);
        // The menu button opens the swipe, which reveals the action buttons on the same row view.
        row.findViewById(R.id.ibMenu).performClick();
        row.findViewById(action).performClick();
    }

    private static int linkIcon(View row) {
        // The link state is the left compound drawable on the name text, identified by the
        // resource it was created from.
        return shadowOf(((TextView) row.findViewById(R.id.tvSessionName)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void showsTheStoredSessionsNewestFirstAndRefreshesThemOnResume() throws Exception {
        // Each login stores its session, so after three logins the list holds three rows, newest
        // first: 703, 702, 701.
        login(701, false);
        login(702, false);
        ActivityController<SessionListActivity> screen = openList(loginUninvited(703));
        SessionListActivity a = screen.get();
        assertEquals(List.of("703", "702", "701"), ids(a));
        View uninvited = row(a, 0), invited = row(a, 1);
        assertEquals("Session 703", text(uninvited, R.id.tvSessionName));
        assertEquals("N/A", text(uninvited, R.id.tvInvitedBy));
        assertEquals("Director", text(invited, R.id.tvInvitedBy));
        // A fresh invited session shows one participant, no videos ("0/0") and status "New".
        assertEquals("1", text(invited, R.id.tvParticipants));
        assertEquals("0/0", text(invited, R.id.tvVideos));
        assertEquals("New", text(invited, R.id.tvStatus));

        // Another phone joins 702 and records one video there, then starts recording in 701; the director closes 703.
        server.clearEmitted();
        IO.Options one = new IO.Options();
        one.transports = new String[]{"websocket"}; // one channel: the server takes its events in order
        // A second socket client acts as another phone, sending events the server handles for
        // those sessions.
        Socket other = IO.socket(server.baseUrl(), one);
        other.connect();
        other.emit("join_to_room", new JSONObject().put("SessionID", "702").put("status", "1").put("identity", "ios_other"));
        other.emit("recording_complete", new JSONObject().put("SessionID", "702").put("videoid", "r1"));
        other.emit("ackforrecordstart", new JSONObject().put("SessionID", "701").put("identity", "ios_other"));
        server.setOpen(703, false);
        try {
            // Waiting for the last of the three events means, with in-order delivery, that the
            // earlier two were also handled before the refresh.
            server.waitFor("ackforrecordstart", 10_000);
            // Pause and resume start the refresh that pulls the new statuses from the server.
            screen.pause().resume();
            awaitRefresh();
            assertEquals("Closed", text(row(a, 0), R.id.tvStatus));
            assertEquals("Active", text(row(a, 1), R.id.tvStatus));
            // One `recording_complete` on 702 shows as "0/1".
            assertEquals("0/1", text(row(a, 1), R.id.tvVideos));
            assertEquals("Recording", text(row(a, 2), R.id.tvStatus));
            assertEquals(R.drawable.svg_linked, linkIcon(row(a, 1)));
            // The refresh also writes back to SESSIONS: closed 703 is stored as "0" and recording
            // 701 as "3".
            assertEquals("0", stored("status", "703"));
            assertEquals("3", stored("status", "701"));
        } finally {
            other.close();
        }
        RemoteServer.Request refresh = server.requests().get(server.requests().size() - 1);
        assertEquals("multiple-session-data", refresh.path);
        // The refresh request lists the ids in displayed order, each followed by a comma.
        assertEquals("703,702,701,", refresh.fields.get("sessionids"));
    }

    @Test
    public void sortSheetOrdersByNameOrDateAndMarksTheChoice() throws Exception {
        login(713, false);
        login(711, false);
        SessionListActivity a = openList(login(712, false)).get();
        TextView[] choices = new TextView[4];
        // `ids` holds the sort sheet's four choices, in the same order as `orders`.
        int[] ids = {R.id.txt_sort_a_z, R.id.txt_sort_z_a, R.id.txt_sort_by_new_to_old, R.id.txt_sort_old_to_new};
        // With logins in the order 713, 711, 712, the newest-first order is 712, 711, 713 and the
        // oldest-first order is 713, 711, 712; the name orders follow the numbers in the names.
        List<List<String>> orders = List.of(List.of("711", "712", "713"), List.of("713", "712", "711"),
                List.of("712", "711", "713"), List.of("713", "711", "712"));
        int accent = a.getResources().getColor(R.color.colorAccent);
        for (int i = 0; i < 4; i++) {
            // The sheet is opened anew on each pass, so its choices are looked up again from the
            // latest dialog.
            a.findViewById(R.id.ibSort).performClick();
            assertTrue(latestDialog().isShowing());
            for (int j = 0; j < 4; j++) {
                choices[j] = latestDialog().findViewById(ids[j]);
            }
            choices[i].performClick();
            waitUntil(() -> !latestDialog().isShowing());
            assertEquals(orders.get(i), ids(a));
            for (int j = 0; j < 4; j++) {
                // Only the chosen entry is tinted with the accent color, and the other three stay
                // black.
                assertEquals(i == j ? accent : Color.BLACK, choices[j].getCurrentTextColor());
            }
        }
    }

    @Test
    public void deleteRefusesTheCurrentSessionAndOneWithVideosAndAsksForAnyOther() throws Exception {
        login(721, false);
        login(722, false);
        SessionListActivity a = openList(login(723, false)).get();
        ContentValues video = new ContentValues();
        video.put("sessionid", "722");
        video.put("videoid", "x722");
        // A VIDEOS row tied to 722 is enough for the screen to refuse deleting that session.
        db().insert("VIDEOS", video);

        // Position 0 is 723, the session logged in last, which is the current one and cannot be
        // removed.
        swipe(a, 0, R.id.iv_swipe_delete);
        assertTrue(dialogShows("Current sesion can not be removed. Please join another session first."));
        clickInDialog("Ok");
        swipe(a, 1, R.id.iv_swipe_delete);
        assertTrue(dialogShows("Unable to remove this session as this session has pending video files."));
        clickInDialog("Ok");

        swipe(a, 2, R.id.iv_swipe_delete);
        assertTrue(dialogShows("Are you sure you want to delete this Session?"));
        clickInDialog("Cancel");
        assertEquals("Session 721", stored("session_name", "721"));
        // After "Cancel" the row's swipe is still open, so its delete button is clicked directly.
        row(a, 2).findViewById(R.id.iv_swipe_delete).performClick();
        clickInDialog("Yes");
        assertNull(stored("session_name", "721"));
        // Only 721 is removed; the rows and stored data of the other sessions are kept.
        assertEquals(List.of("723", "722"), ids(a));
        assertNotNull(stored("session_name", "722"));
    }

    @Test
    public void tappingARowOpensThatSession() throws Exception {
        login(731, false);
        SessionListActivity a = openList(login(732, false)).get();
        // Row 1 is 731, the older session, so the started intent must name 731 and not the current
        // 732.
        row(a, 1).findViewById(R.id.ll_item_container).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("731", next.getStringExtra("FROM_SESSION_ITEM_JOIN"));
        assertEquals("Session 731", next.getStringExtra("FROM_SESSION_LIST_NAME"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void swipeJoinOpensTheCameraOnlyForAnOpenSession() throws Exception {
        login(741, false);
        ActivityController<SessionListActivity> screen = openList(login(742, false));
        SessionListActivity a = screen.get();
        // 742 is closed and 741 stays open, so joining row 1 (741) succeeds and joining row 0
        // (742) fails.
        server.setOpen(742, false);
        swipe(a, 1, R.id.iv_swipe_join);
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), next[0].getComponent().getClassName());
        RemoteServer.Request check = server.requests().get(server.requests().size() - 1);
        assertEquals("check-session", check.path);
        assertEquals("741", check.fields.get("session_id"));

        swipe(a, 0, R.id.iv_swipe_join);
        waitUntil(() -> dialogShows("This session is invalid or closed"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The camera screen joins the swiped session's room; the closed one stored nothing.
        screen.pause();
        server.clearEmitted();
        // The camera screen is built from the intent the swipe-join started, to check which room
        // it joins.
        Robolectric.buildActivity(VideoActivity.class, next[0]).setup();
        waitUntil(() -> server.emitted().stream().anyMatch(e -> e.event.equals("join_to_room")));
        for (RemoteServer.Emitted e : server.emitted()) {
            if (e.event.equals("join_to_room")) {
                // Every `join_to_room` sent must name 741, never the closed 742.
                assertEquals("741", e.payload.optString("SessionID"));
            }
        }
        // The successful join stored 741's name as the current session name.
        assertEquals("Session 741", new Preferences(a).getStringPreference(a, "SESSION_NAME"));
    }

    @Test
    public void directorLiveStatusAndVideoCountsUpdateTheirSessionsRow() throws Exception {
        login(751, false);
        login(752, false);
        SessionListActivity a = openList(login(753, false)).get();
        assertEquals(R.drawable.svg_linked_grey, linkIcon(row(a, 2)));
        // The event is sent to 751's room; row 2 is 751, and only its link icon turns live.
        server.emit(751, Constants.SOCKET_EVENT_LIVE_STATUS, new JSONObject().put("SessionID", "751").put("is_online", 1));
        waitUntil(() -> linkIcon(row(a, 2)) == R.drawable.svg_linked);
        assertEquals(R.drawable.svg_linked_grey, linkIcon(row(a, 1)));
        server.emit(751, Constants.SOCKET_EVENT_LIVE_STATUS, new JSONObject().put("SessionID", "751").put("is_online", 0));
        waitUntil(() -> linkIcon(row(a, 2)) == R.drawable.svg_linked_grey);

        server.emit(752, Constants.SOCKET_EVENT_UPDATE_VIDEO_COUNT, new JSONObject().put("SessionID", "752")
                .put("videorecordcount", 5).put("videouploadcount", 2));
        // A record count of 5 and an upload count of 2 display as "3/5", i.e. 5 − 2 over 5.
        waitUntil(() -> "3/5".equals(text(row(a, 1), R.id.tvVideos)));
        assertEquals("0/0", text(row(a, 2), R.id.tvVideos));
        // Both counts are also written to the stored session row.
        assertEquals("5", stored("videorecordcount", "752"));
        assertEquals("2", stored("videouploadcount", "752"));
    }

    @Test
    public void uploadProgressShowsOnTheSessionsRow() throws Exception {
        login(761, false);
        ActivityController<SessionListActivity> screen = openList(login(762, false));
        // A full stop and restart checks that the progress receiver is registered again on
        // re-entry.
        screen.pause().stop().restart().start().resume(); // left and entered again, as from the camera screen
        awaitRefresh();
        SessionListActivity a = screen.get();
        UploadService[] service = new UploadService[1];
        // The service is bound to get its instance and call `upload` directly.
        a.bindService(new Intent(a, UploadService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((UploadService.MyBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitUntil(() -> service[0] != null);
        // A report of the service's progress shows on the session's row, not on the other one.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("ACTION_PROGRESS_BROADCAST").putExtra("type", "original")
                .putExtra("sessionId", "762").putExtra("videoid", "u762").putExtra("totalBytesToBeUploaded", 4L).putExtra("bytesUploaded", 1L));
        waitUntil(() -> row(a, 0).findViewById(R.id.upload_progress).getVisibility() == View.VISIBLE);
        assertEquals(25, ((ProgressBar) row(a, 0).findViewById(R.id.upload_progress)).getProgress());
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.upload_progress).getVisibility());

        File file = new File(a.getExternalFilesDir(null), "u762.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 1 MiB file is large enough for the upload to report progress between 0 and 100.
            out.write(new byte[1 << 20]);
        }
        server.clearEmitted();
        service[0].upload(file.getPath(), "762", "u762", ME);
        waitUntil(() -> server.emitted().stream().anyMatch(e -> e.event.equals(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS)));
        // The bar is hidden again once the upload ends.
        waitUntil(() -> row(a, 0).findViewById(R.id.upload_progress).getVisibility() == View.GONE);
        RemoteServer.Upload stored = server.uploads().get(server.uploads().size() - 1);
        // The server received the whole file.
        assertEquals(1 << 20, stored.bytes.length);
        // The real upload's progress reached the screen, and its end went to the server.
        assertTrue(server.emitted().stream().anyMatch(e -> e.event.equals(Constants.SOCKET_EVENT_UPDATE_VIDEO_STATUS)
                && e.payload.optInt("upload_percentage") > 0 && e.payload.optInt("upload_percentage") < 100));
        // A timeout of 0 is enough, since the end event was already seen above.
        RemoteServer.Emitted end = server.waitFor(Constants.SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, 0);
        assertEquals("u762", end.payload.getString("videoid"));
        // The end event reports the file name under which the server stored the upload.
        assertEquals(stored.fileName, end.payload.getString("file_path"));
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        SessionListActivity a = openList(login(771, false)).get();
        a.findViewById(R.id.ibBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshAndJoinReportANetworkError() throws Exception {
        ActivityController<SessionListActivity> screen = openList(login(781, false));
        // The server is stopped, so both the refresh and the join fail on the network.
        server.stop();
        try {
            screen.pause().resume();
            waitUntil(() -> dialogShows("Network error. Please check your internet connection."));
            clickInDialog("Ok");
            swipe(screen.get(), 0, R.id.iv_swipe_join);
            waitUntil(() -> dialogShows("Network error. Please check your internet connection."));
            // A failed refresh keeps the stored rows on screen.
            assertEquals("Session 781", text(row(screen.get(), 0), R.id.tvSessionName));
        } finally {
            // The server is restarted on the same port in `finally`, so later tests can still
            // reach it.
            server.start(port());
        }
    }
}

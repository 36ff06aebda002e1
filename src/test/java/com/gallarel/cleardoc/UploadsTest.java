/*
 * Exercises the upload path of the session screen against the test server. Rows are inserted into
 * the VIDEOS table as the camera screen does, SessionActivity is opened, and the tests then drive
 * its five-second poll, its buttons, room commands, connectivity broadcasts and the upload
 * service. Progress is observed three ways: the row's status, the events the app emitted to the
 * server, and the local broadcasts that a receiver registered before each test adds to the shared
 * local list. Some waits run on the test thread while background work proceeds, and stepUntil runs
 * main-looper tasks one at a time so that a test can stop in the middle of an upload.
 * MediaStoreProvider serves the MediaStore authority for the resumable upload test.
 */
package com.gallarel.cleardoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gallarel.cleardoc.base.Constants.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.GlobalVariable;
import com.gallarel.cleardoc.service.UploadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.RemoteServer;

/**
 * A tall screen gives the session list room to lay out enough rows that the one at adapter
 * position 3 has a view holder.
 */
@Config(qualifiers = "h1200dp")
public class UploadsTest extends ServerCase {

    /**
     * Short aliases for the row statuses and the end-status event from Constants.
     */
    private static final String END = SOCKET_EVENT_UPDATE_VIDEO_END_STATUS, QUEUED = FILE_UPLOAD_STATUS_SHOULD_UPLOAD,
            UPLOADING = FILE_UPLOAD_STATUS_UPLOADING, DONE = FILE_UPLOAD_STATUS_UPLOADING_DONE,
            ACK_DONE = FILE_UPLOAD_STATUS_RECORDING_ACK_DONE, ACK_NOT_DONE = FILE_UPLOAD_STATUS_RECORDING_ACK_NOT_DONE;

    /** The host's media store as UploadService uses it: a row per file path, opened as that file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A path's index plus one is its row id, so the first path inserted has id 1.
         */
        private final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Video.Media._ID});
            // Only args[0] is read, so the caller's selection must put the file path first; an
            // unknown path gives an empty cursor.
            if (paths.contains(args[0])) {
                c.addRow(new Object[]{paths.indexOf(args[0]) + 1});
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Video.Media.DATA));
            // The id appended is the new list size, the same id that query later returns for this
            // path.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file behind the id read-only; an id that was never inserted makes the list
            // lookup throw IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(new File(paths.get((int) ContentUris.parseId(uri) - 1)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The app's local broadcasts of this test, oldest first. */
    private static final List<Intent> local = new ArrayList<>();

    @Before
    public void noUploadRunning() {
        // The flag is static and would otherwise carry over from an earlier test.
        GlobalVariable.isOriginalVideoUploading = false;
        local.clear();
        IntentFilter actions = new IntentFilter(ACTION_CANCEL_UPLOAD);
        actions.addAction("ACTION_PROGRESS_BROADCAST");
        actions.addAction("ACTION_PROGRESS_COMPLETED");
        actions.addAction("ACTION_PROGRESS_ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, actions);
    }

    /** A VIDEOS row as the camera screen inserts it; a new file of size random bytes unless one is given. */
    private static File insertVideo(String sessionId, String videoId, String status, int size, File... given) throws Exception {
        // Files go in the app's external files directory, named after the video id.
        File file = given.length > 0 ? given[0] : new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), videoId + ".mp4");
        if (given.length == 0) {
            byte[] bytes = new byte[size];
            // Seeded by the size, so a given size always produces the same bytes.
            new Random(size).nextBytes(bytes);
            Files.write(file.toPath(), bytes);
        }
        ContentValues cv = new ContentValues();
        // Key and value pairs in one flat array; videolength and videosize both take the size.
        String[] values = {"datetime", "2019-05-04 13-05-00", "employeeid", "1", "filename", file.getName(), "sessionid", sessionId,
                "status", status, "videoid", videoId, "videolength", "" + size, "videoname", "Take " + videoId, "videosize", "" + size,
                "videopath", file.getAbsolutePath()};
        for (int i = 0; i < values.length; i += 2) {
            cv.put(values[i], values[i + 1]);
        }
        // The row goes in through the app's own DataHelper, the same store that SessionActivity
        // reads.
        DataHelper.getDataHelper(RuntimeEnvironment.getApplication()).insert("VIDEOS", cv);
        return file;
    }


    /** What the app emitted of that event (about that video, "" for none, when one is given). */
    private static List<JSONObject> emitted(String event, String... videoId) {
        // With a videoId given, only payloads whose videoid matches are kept; optString gives ""
        // when the key is absent, which is why "" selects events that carry no videoid.
        return server.emitted().stream().filter(e -> e.event.equals(event)).map(e -> e.payload)
                .filter(p -> videoId.length == 0 || videoId[0].equals(p.optString("videoid"))).collect(Collectors.toList());
    }

    /** The first such event about the video that the server received, waiting for it without running the app. */
    private static JSONObject sent(String event, String videoId) throws InterruptedException {
        // Polls every 10 ms without running the main looper, so the event must come from work
        // already done or from background threads; the assert fails the test after thirty seconds.
        for (long end = System.currentTimeMillis() + 30_000; emitted(event, videoId).isEmpty(); Thread.sleep(10)) {
            assertTrue("not sent: " + event, System.currentTimeMillis() < end);
        }
        return emitted(event, videoId).get(0);
    }

    private static List<Intent> broadcasts(String action, String videoId) {
        return local.stream()
                .filter(i -> action.equals(i.getAction()) && videoId.equals(i.getStringExtra("videoid"))).collect(Collectors.toList());
    }

    private static ActivityController<SessionActivity> open(Intent intent) throws InterruptedException {
        // Clearing first makes the join wait and every later check see only what this screen
        // sends.
        server.clearEmitted();
        ActivityController<SessionActivity> screen = Robolectric.buildActivity(SessionActivity.class, intent).setup();
        // The screen counts as ready once it has joined the session's room.
        waitUntil(() -> !emitted("join_to_room").isEmpty());
        return screen;
    }

    /** The director's command to the session's room, for the device named. */
    private static void command(int sessionId, String event, String videoId, String identity) throws Exception {
        // A null videoId leaves the key out, as for room-wide commands such as upload-all and
        // auto-join.
        JSONObject p = new JSONObject().put("SessionID", String.valueOf(sessionId)).put("identityArr", new JSONArray().put(identity));
        server.emit(sessionId, event, videoId == null ? p : p.put("videoid", videoId));
    }

    /** The next run of the 5-second poll comes due (nothing runs yet). */
    private static void fiveSecondsPass() {
        // Only the clock moves; the poll task becomes due and runs when the main looper next runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    /** Runs the main looper's due tasks one at a time until the condition holds, for thirty seconds at most. */
    private static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle the test thread sleeps so background threads can post work;
            // otherwise exactly one task runs before the condition is checked again.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
    }

    /** The file the server holds for that video of that session, or null. */
    private static RemoteServer.Upload held(String sessionId, String videoId) {
        // Takes the first match and returns null when nothing was uploaded for that session and
        // video.
        return server.uploads().stream().filter(u -> u.sessionId.equals(sessionId) && u.videoId.equals(videoId)).findFirst().orElse(null);
    }

    @Test
    public void pollUploadsQueuedRowsOneAtATimeAndTheServersAckRemovesThem() throws Exception {
        Intent intent = login(601, false);
        File first = insertVideo("601", "q1", QUEUED, 30_000);
        File second = insertVideo("601", "q2", QUEUED, 200_000);
        byte[] secondBytes = Files.readAllBytes(second.toPath());
        SessionActivity a = open(intent).get();

        fiveSecondsPass();
        // A single poll starts one row, here q2, and q1 stays queued behind it.
        stepUntil(() -> UPLOADING.equals(status("q2")));
        assertEquals(QUEUED, status("q1"));

        // completion: the row is done and its end status goes out (the server's ack not yet handled)
        stepUntil(() -> !emitted(END).isEmpty());
        assertEquals(DONE, status("q2"));
        // Status "3" goes out when the upload starts, and only one start ack is sent in the whole
        // test.
        assertEquals("3", sent(SOCKET_EVENT_ACK_START_UPLOAD, "q2").getString("status"));
        assertEquals(1, emitted(SOCKET_EVENT_ACK_START_UPLOAD).size());
        List<JSONObject> progress = emitted(SOCKET_EVENT_UPDATE_VIDEO_STATUS, "q2");
        assertTrue(progress.size() > 1);
        assertEquals("100", progress.get(progress.size() - 1).getString("upload_percentage"));
        assertEquals("100", a.vidArr.stream().filter(v -> v.getVideoid().equals("q2")).findFirst().get().getUploadPercentage());
        JSONObject end = emitted(END).get(0);
        assertEquals("q2", end.getString("videoid"));
        // The stored path joins session id, video id and file name, 601_q2_q2.mp4.
        assertEquals("601_q2_q2.mp4", end.getString("file_path"));
        assertEquals("200000", end.getString("file_size"));
        assertEquals("0", end.getString("isdeleted"));
        assertArrayEquals(secondBytes, held("601", "q2").bytes);
        assertEquals(ME, held("601", "q2").identity);

        // Once the server's ack is handled the row is deleted and its file removed.
        waitUntil(() -> status("q2") == null);
        assertFalse(second.exists());

        // The next poll then takes q1.
        fiveSecondsPass();
        waitUntil(() -> status("q1") == null);
        assertFalse(first.exists());
        assertEquals(30_000, held("601", "q1").bytes.length);
    }

    @Test
    public void uploadButtonQueuesItsRowAndUploadAllQueuesTheRecordedRows() throws Exception {
        Intent intent = login(602, false);
        insertVideo("602", "b1", ACK_DONE, 16);
        insertVideo("602", "b2", ACK_NOT_DONE, 16);
        insertVideo("602", "b3", ACK_DONE, 16);
        insertVideo("602", "b4", "FileDeleted", 16);
        SessionActivity a = open(intent).get();

        // Clicking position 3 must queue b1, the first row inserted, since b1's status is the one
        // that changes.
        a.rvVideoList.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ibUpload).performClick();
        assertEquals(QUEUED, status("b1"));
        assertEquals(ACK_DONE, status("b3"));
        assertEquals("602", sent(SOCKET_EVENT_ACK_START_UPLOAD, "b1").getString("SessionID"));

        // Upload all queues both acknowledged and unacknowledged recorded rows but leaves the
        // FileDeleted row as it is.
        a.fabUploadAll.performClick();
        assertEquals(QUEUED, status("b2"));
        assertEquals(QUEUED, status("b3"));
        assertEquals("FileDeleted", status("b4"));
    }

    @Test
    public void roomCommandsActOnlyWhenTheyNameThisDevice() throws Exception {
        Intent intent = login(603, false);
        insertVideo("603", "r1", ACK_DONE, 16);
        File deleted = insertVideo("603", "r2", ACK_DONE, 16);
        insertVideo("603", "r3", ACK_NOT_DONE, 16);
        insertVideo("603", "r4", ACK_NOT_DONE, 16);
        SessionActivity a = open(intent).get();

        // A delete naming another device must be ignored; it is checked after the start command,
        // whose wait gives it time to arrive.
        command(603, SOCKET_EVENT_DELETE_VIDEO, "r2", "ios_other");
        command(603, SOCKET_EVENT_START_UPLOAD, "r1", ME);
        waitUntil(() -> QUEUED.equals(status("r1")));
        assertEquals("3", sent(SOCKET_EVENT_ACK_START_UPLOAD, "r1").getString("status"));
        assertEquals(ACK_DONE, status("r2"));
        assertTrue(emitted(SOCKET_EVENT_ACK_DELETE_VIDEO).isEmpty());

        command(603, SOCKET_EVENT_DELETE_VIDEO, "r2", ME);
        waitUntil(() -> status("r2") == null);
        assertFalse(deleted.exists());
        assertEquals("1", sent(SOCKET_EVENT_ACK_DELETE_VIDEO, "r2").getString("stat"));

        // A record-complete ack moves an unacknowledged row to ACK_DONE.
        command(603, SOCKET_EVENT_ACK_RECORD_COMPLETE, "r3", ME);
        waitUntil(() -> ACK_DONE.equals(status("r3")));

        command(603, SOCKET_EVENT_UPLOAD_ALL_VIDEO, null, ME);
        waitUntil(() -> QUEUED.equals(status("r3")) && QUEUED.equals(status("r4")));
        // The upload-all ack carries no videoid, hence "".
        assertEquals("603", sent(SOCKET_EVENT_ACK_UPLOAD_ALL_VIDEO, "").getString("SessionID"));

        // The auto-join for another device must start nothing; the one for this device starts
        // VideoActivity exactly once, and the second getNextStartedActivity call finds no other
        // start.
        command(603, SOCKET_EVENT_SET_AUTO_JOIN, null, "ios_other");
        command(603, SOCKET_EVENT_SET_AUTO_JOIN, null, ME);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(VideoActivity.class.getName(), started[0].getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());
        sent(SOCKET_EVENT_ACK_AUTO_JOIN, "");
        assertEquals(1, emitted(SOCKET_EVENT_ACK_AUTO_JOIN).size());
    }

    @Test
    public void cancelUploadingStopsTheRunningUploadThroughTheService() throws Exception {
        Intent intent = login(604, false);
        insertVideo("604", "k1", QUEUED, 16);
        // a file whose upload waits for its bytes, so that it is still running when the cancel comes
        File slow = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "k2.mp4");
        slow.delete();
        // mkfifo makes a named pipe: reading it blocks until a writer opens it, and its data ends
        // only when the writer closes it.
        assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
        // The given pipe is used as is, so 16 is only the size recorded in the row.
        insertVideo("604", "k2", QUEUED, 16, slow);
        open(intent);

        fiveSecondsPass();
        stepUntil(() -> UPLOADING.equals(status("k2")));
        // opening it for writing returns once the upload has opened it for reading
        OutputStream writer = ForkJoinPool.commonPool().submit(() -> new FileOutputStream(slow)).get(10, TimeUnit.SECONDS);
        // A further poll while k2 is still uploading must leave k1 queued.
        fiveSecondsPass();
        waitUntil(() -> true);
        assertEquals(QUEUED, status("k1"));

        command(604, SOCKET_EVENT_CANCEL_UPLOAD_VIDEO, "k2", ME);
        // Cancelling returns the row to ACK_DONE and is acked with status "2".
        waitUntil(() -> ACK_DONE.equals(status("k2")));
        assertEquals("2", sent(SOCKET_EVENT_ACK_CANCEL_UPLOAD_VIDEO, "k2").getString("status"));
        assertEquals(1, broadcasts(ACTION_CANCEL_UPLOAD, "k2").size());
        // Closing the pipe ends the blocked read, after which the upload reports the error with
        // UserCancelled as its type.
        writer.close();
        waitUntil(() -> !broadcasts("ACTION_PROGRESS_ERROR", "k2").isEmpty());
        assertEquals("UserCancelled", broadcasts("ACTION_PROGRESS_ERROR", "k2").get(0).getStringExtra("cancelationType"));
        assertEquals(ACK_DONE, status("k2"));
        assertFalse(GlobalVariable.isOriginalVideoUploading);
        // The server keeps nothing for the cancelled video.
        assertNull(held("604", "k2"));
    }

    @Test
    public void networkLossRequeuesTheUploadingRowAndAnUploadErrorOnlineStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = login(605, false);
        insertVideo("605", "w1", UPLOADING, 16);
        // w2's file is deleted straight after the insert, so its upload must fail.
        insertVideo("605", "w2", QUEUED, 16).delete();
        open(intent);

        // Losing the network turns the uploading row back to queued.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> QUEUED.equals(status("w1")));
        assertEquals("Disconnected", ShadowToast.getTextOfLatestToast());
        // While offline the poll sends nothing, so no request reaches this session's upload path.
        fiveSecondsPass();
        waitUntil(() -> true);
        assertEquals(QUEUED, status("w2"));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.startsWith("upload-recorded-videos/605")));

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        fiveSecondsPass();
        // Back online, w2's upload fails on its missing file and the row goes to ACK_DONE rather
        // than back to the queue, while w1 stays queued.
        waitUntil(() -> ACK_DONE.equals(status("w2")));
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals(QUEUED, status("w1"));
    }

    @Test
    public void resumeReportsDeletedUnacknowledgedAndInterruptedRows() throws Exception {
        Intent intent = login(606, false);
        insertVideo("606", "e1", "FileDeleted", 16);
        insertVideo("606", "e2", ACK_NOT_DONE, 1536);
        File kept = insertVideo("606", "e3", FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED, 16);
        ActivityController<SessionActivity> screen = open(intent);

        // On resume the interrupted row e3 is restored to ACK_DONE and keeps its file.
        waitUntil(() -> ACK_DONE.equals(status("e3")));
        assertTrue(kept.exists());
        assertEquals("1", sent(END, "e1").getString("isdeleted"));
        // 1536 bytes is reported as 1536 / 1024 = 1.5 KB.
        assertEquals("1.5 KB", sent(END, "e2").getString("file_size"));
        JSONObject restore = sent(SOCKET_EVENT_RESTORE_RECORD, "e3");
        assertEquals("Take e3", restore.getString("videoname"));
        assertEquals(ME, restore.getString("identity"));

        screen.pause();
        // With the room closed, an interrupted row found on the next resume is deleted along with
        // its file.
        server.setOpen(606, false);
        File dropped = insertVideo("606", "e4", FILE_UPLOAD_STATUS_RECORDING_INTERRUPTED, 16);
        screen.resume();
        waitUntil(() -> status("e4") == null);
        assertFalse(dropped.exists());

        // The same answer again, for the row already gone, is harmless: the next answer still acts.
        insertVideo("606", "e5", ACK_NOT_DONE, 16);
        // The answer repeats the stat "0" for e4, whose row is already gone.
        JSONObject again = new JSONObject().put("SessionID", "606").put("videoid", "e4").put("stat", "0")
                .put("identityArr", new JSONArray().put(ME));
        server.emit(606, SOCKET_ACK_EVENT_RESTORE_RECORD, again);
        // The payload is copied through its JSON string so the first one stays unchanged; stat "1"
        // for e5 moves that row to ACK_DONE.
        server.emit(606, SOCKET_ACK_EVENT_RESTORE_RECORD, new JSONObject(again.toString()).put("videoid", "e5").put("stat", "1"));
        waitUntil(() -> ACK_DONE.equals(status("e5")));
    }

    @Test
    public void uploadResumableSendsTheFileByTusWithItsMetadata() throws Exception {
        // The resumable upload looks its file up in the media store, so the provider is registered
        // under that authority.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent intent = login(607, false);
        File file = insertVideo("607", "tus1", ACK_DONE, 25_000);
        byte[] bytes = Files.readAllBytes(file.toPath());
        ActivityController<SessionActivity> screen = open(intent);
        SessionActivity a = screen.get();
        screen.pause();
        UploadService[] service = new UploadService[1];
        // The service is bound directly and its instance is taken from the binder.
        a.bindService(new Intent(a, UploadService.class), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { service[0] = ((UploadService.MyBinder) b).getService(); }
            @Override public void onServiceDisconnected(ComponentName n) { }
        }, Context.BIND_AUTO_CREATE);
        waitUntil(() -> service[0] != null);

        service[0].uploadResumable(a, file.getPath(), "607", "tus1", ME);
        waitUntil(() -> DONE.equals(status("tus1")));
        assertFalse(GlobalVariable.isOriginalVideoUploading);
        List<Intent> progress = broadcasts("ACTION_PROGRESS_BROADCAST", "tus1");
        // The 25,000 bytes are reported in three progress broadcasts, the last one covering all of
        // them.
        assertEquals(3, progress.size());
        assertEquals(25_000L, progress.get(2).getLongExtra("bytesUploaded", 0));
        assertEquals(25_000L, progress.get(2).getLongExtra("totalBytesToBeUploaded", 0));
        assertEquals(1, broadcasts("ACTION_PROGRESS_COMPLETED", "tus1").size());

        RemoteServer.Upload tus = held("607", "tus1");
        assertEquals("tus", tus.kind);
        assertArrayEquals(bytes, tus.bytes);
        // The MD5 digest as lower-case hex padded to 32 digits, the form the checkSum metadata
        // must match.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        // containsAll lets the upload carry metadata keys beyond these five.
        assertTrue(tus.metadata.entrySet().containsAll(Map.of("filename", "tus1.mp4", "v_id", "tus1", "session_id", "607",
                "checkSum", md5, "device_id", ME).entrySet()));
    }
}

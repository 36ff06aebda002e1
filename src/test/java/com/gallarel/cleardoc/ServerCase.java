package com.gallarel.cleardoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallarel.cleardoc.DB.DataHelper;
import com.gallarel.cleardoc.base.BaseApplication;
import com.gallarel.cleardoc.base.Constants;
import com.gallarel.cleardoc.service.UploadService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.RemoteServer;

/**
 * Tests against the stand-in server, which runs where cleardoc.base_url points (set by the build).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {

    protected static RemoteServer server;

    /** This phone's Android ID, and the identity the app gives it, since its Build.SERIAL is "unknown". */
    protected static final String ANDROID_ID = "3f9c2a71d04be865", ME = "ios_" + ANDROID_ID;

    @Before
    public void startServer() {
        if (server == null) {
            server = new RemoteServer();
            server.start(port());
        }
        // The host binds UploadService for the screens that ask for it.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                Robolectric.setupService(UploadService.class).onBind(null));
        // This phone's name was looked up before, so the device-name library asks no outside host.
        app.getSharedPreferences("device_names", 0).edit().putString(Build.DEVICE + ":" + Build.MODEL,
                "{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"market_name\":\"" + Build.MODEL
                        + "\",\"codename\":\"" + Build.DEVICE + "\",\"model\":\"" + Build.MODEL + "\"}").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Logs in to a new open session of the stand-in through a link, as a user does, and returns the
     * intent of the session screen that the app starts.
     */
    protected static Intent login(int sessionId, boolean autoJoin) throws InterruptedException {
        server.addSession(sessionId, "Session " + sessionId, "O" + sessionId, "token" + sessionId, "Director", autoJoin, true);
        DeepLinkingActivity link = Robolectric.buildActivity(DeepLinkingActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://remoteapi.example/join?token=token" + sessionId))).setup().get();
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(link).getNextStartedActivity()) != null);
        assertEquals(SessionActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    protected static int port() {
        return Uri.parse(Constants.BASE_URL).getPort();
    }

    @After
    public void closeApp() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).getSocket().close();
        DataHelper.getDataHelper(RuntimeEnvironment.getApplication()).close();
        // The next test's app gets its own LocalBroadcastManager, without this test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The status of the video's VIDEOS row, null when there is no row. */
    protected static String status(String videoId) {
        Cursor c = DataHelper.getDataHelper(RuntimeEnvironment.getApplication())
                .rawQuery("select status from VIDEOS where videoid=?", new String[]{videoId});
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    /** Runs the main looper until the condition holds, for thirty seconds at most. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** How many runs of the runnable wait in the main looper's queue. */
    protected static int pending(Runnable runnable) {
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            count += m.getCallback() == runnable ? 1 : 0;
        }
        return count;
    }

    /**
     * Binds the queued row's holder again to the recorded video, then to the uploaded one, as a
     * scrolled list recycles it: each shows its own controls, and each duration player is released.
     */
    protected static void assertQueuedRowBoundAgainShowsEachVideo(RecyclerView list, int queued, int recorded, String recordedTime,
            int done, List<ShadowMediaPlayer> players) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(queued);
        list.getAdapter().onBindViewHolder(holder, recorded);
        assertNotNull(findText(holder.itemView, recordedTime));
        assertEquals(R.drawable.ic_upload, shadowOf(holder.itemView.findViewById(R.id.ibUpload).getBackground()).getCreatedFromResId());
        list.getAdapter().onBindViewHolder(holder, done);
        View progress = holder.itemView.findViewById(R.id.rlProgressLayout);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(R.drawable.svg_upload_completed, shadowOf(progress.getBackground()).getCreatedFromResId());
        // Each player that opened a file is released (one that could not open one never was a player).
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
        assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.PREPARED));
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The view in the tree whose text is exactly the given one, or null. */
    protected static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static boolean dialogShows(String text) {
        Dialog dialog = latestDialog();
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    protected static void clickInDialog(String text) {
        findText(latestDialog().getWindow().getDecorView(), text).performClick();
    }
}

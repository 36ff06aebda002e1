package com.gallarel.cleardoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.gallarel.cleardoc.LauncherActivity;
import com.gallarel.cleardoc.ServerCase;
import com.gallarel.cleardoc.utils.Preferences;
import com.gallarel.cleardoc.videolist.VideoListActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AppEventsTest extends ServerCase {

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    private Intent openNotification(JSONObject data) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = data;
        OneSignal.handleNotificationOpen(result);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedNotificationOpensScreenByItsData() throws Exception {
        Intent started = openNotification(new JSONObject().put("event", "storage_limit_warning"));
        assertEquals(VideoListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        started = openNotification(new JSONObject().put("event", "session_started"));
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PUSHNOTIFICATION", started.getStringExtra("test"));
        started = openNotification(new JSONObject().put("other", 1));
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());

        assertNull(openNotification(null));
    }

    private Bundle initialView() throws InterruptedException {
        List<FirebaseAnalytics.Event> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        int before = events.size();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        FirebaseAnalytics.Event event = events.get(before);
        // The version check ends by starting the next screen; nothing of this one is left pending.
        waitUntil(() -> shadowOf(activity).getNextStartedActivity() != null);
        assertEquals("viewAppear_initialView", event.name);
        assertEquals("LauncherActivity", event.params.getString("view"));
        assertEquals("", event.params.getString("parameters"));
        return event.params;
    }

    @Test
    public void launcherLogsInitialViewWithDeviceAndSession() throws Exception {
        Bundle params = initialView();
        assertEquals("", params.getString("deviceid"));
        assertEquals("", params.getString("sessionid"));

        Preferences pref = new Preferences(app);
        pref.storeStringPreference(app, "LOGIN_ID", "77");
        pref.storeStringPreference(app, "SESSION_ID", "1301");
        params = initialView();
        assertEquals("77", params.getString("deviceid"));
        assertEquals("1301", params.getString("sessionid"));
    }

    private boolean broadcastAfter(String sent, String expected) {
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(sent));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> expected.equals(i.getAction()));
    }

    @Test
    public void manifestReceiversRebroadcastHeadsetAndLostNetwork() {
        assertTrue(broadcastAfter(Intent.ACTION_HEADSET_PLUG, "AUDIO_CHANGE"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(broadcastAfter(ConnectivityManager.CONNECTIVITY_ACTION, "NETWORK_CHANGE"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertTrue(broadcastAfter(ConnectivityManager.CONNECTIVITY_ACTION, "NETWORK_CHANGE"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(broadcastAfter(ConnectivityManager.CONNECTIVITY_ACTION, "NETWORK_CHANGE"));
    }

    @Test
    public void clearApplicationDataEmptiesDataFolderButLib() throws Exception {
        File data = app.getCacheDir().getParentFile();
        File lib = new File(data, "lib/libcamera.so");
        File nested = new File(app.getFilesDir(), "Videos/clip.mp4");
        File[] gone = {new File(app.getCacheDir(), "preview.mp4"), nested, new File(data, "loose.txt")};
        lib.getParentFile().mkdirs();
        nested.getParentFile().mkdirs();
        for (File file : gone) {
            Files.write(file.toPath(), new byte[]{1});
        }
        Files.write(lib.toPath(), new byte[]{1});

        app.clearApplicationData();

        for (File file : gone) {
            assertFalse(file.getPath(), file.exists());
        }
        assertTrue(lib.exists());
    }
}

/*
 * Starts the process-wide libraries when the app launches (Crashlytics, AndroidNetworking,
 * Foreground, OneSignal and the Logger) and owns one Socket.IO client that the rest of the app
 * fetches through getSocket. onCreate stores the instance in a static field. getContext and the
 * Android ID fallback of getDeviceSerial depend on that field, so both need onCreate to have run.
 * Tapping a notification starts VideoListActivity or LauncherActivity, depending on the payload's
 * event field. clearApplicationData hands each entry of the data directory to deleteFile, which
 * removes files but keeps directories.
 */
package com.gallarel.cleardoc.base;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.androidnetworking.AndroidNetworking;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.gallarel.cleardoc.LauncherActivity;
import com.gallarel.cleardoc.utils.Foreground;
import com.gallarel.cleardoc.videolist.VideoListActivity;

import io.fabric.sdk.android.Fabric;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;

import org.json.JSONObject;

public class BaseApplication extends Application {

    private static BaseApplication context;
    private Socket mSocket;
    {
        try {
            // Runs at construction, before onCreate, so Constants.BASE_URL and any property
            // override must be settled by then; IO.socket only builds the client and connects
            // nothing.
            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            mSocket = IO.socket(Constants.BASE_URL,opts);
        } catch (Exception e) {
            // IO.socket throws a checked URISyntaxException for a malformed address; rethrowing it
            // unchecked means the application object cannot be created with a bad BASE_URL.
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onCreate() {

        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AndroidNetworking.initialize(getApplicationContext());
        Foreground.init(this);
        // Until this runs, getContext returns null, and getDeviceSerial throws when it reaches the
        // Android ID branch.
        context = this;

        //OneSignal Initialization
        OneSignal.startInit(this)
                .autoPromptLocation(false)
                .setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .methodCount(0)
                .methodOffset(7)
                .tag("OVRA_LOG")
                .build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Returning false for every priority and tag makes this adapter print nothing.
                return false;
            }
        });
    }


    //Application instance
    public static BaseApplication getContext(){
        return context;
    }

    /**
     * This device's serial in the identity "ios_" + serial that the server and the director use.
     * Apps on Android 8 and later read Build.SERIAL as "unknown", alike on every device, so the
     * app's Android ID stands in for it there.
     */
    public static String getDeviceSerial() {
        // Only the fallback branch touches the static context, so a device with a readable serial
        // gets an answer even before onCreate.
        return Build.UNKNOWN.equals(Build.SERIAL)
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : Build.SERIAL;
    }

    public Socket getSocket() {
        return mSocket;
    }

    //Delete all application specific files from internal memory, except the lib folder
    public void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        // The cache directory's parent is the app's data directory; every entry but lib is passed
        // to deleteFile, so directories at every depth stay while the files inside them go.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteFile(new File(applicationDirectory, fileName));
                }
            }
        }
    }


    //Delete a file, or recursively the contents of a directory (the directory itself is kept)
    public static boolean deleteFile(File file) {
        // Starts true, so a null file or an empty directory reports success; a directory reports
        // false if any file below it failed to delete.
        boolean deletedAll = true;
        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call sits before && so that an earlier failure cannot
                    // short-circuit the rest: with children a, b and c where b fails, all three
                    // are attempted and false comes back.
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                deletedAll = file.delete();
            }
        }
        return deletedAll;
    }


    //OneSignal Notification Handler
    private class ExampleNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

        @Override
        public void notificationReceived(OSNotification notification) {
            JSONObject data = notification.payload.additionalData;
            String notificationID = notification.payload.notificationID;
            String title = notification.payload.title;
            String body = notification.payload.body;
            String smallIcon = notification.payload.smallIcon;
            String largeIcon = notification.payload.largeIcon;
            String bigPicture = notification.payload.bigPicture;
            String smallIconAccentColor = notification.payload.smallIconAccentColor;
            String sound = notification.payload.sound;
            String ledColor = notification.payload.ledColor;
            int lockScreenVisibility = notification.payload.lockScreenVisibility;
            String groupKey = notification.payload.groupKey;
            String groupMessage = notification.payload.groupMessage;
            String fromProjectNumber = notification.payload.fromProjectNumber;
            String rawPayload = notification.payload.rawPayload;
        }
    }


    //One Signal Notification Opened Handler
    private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {


            JSONObject data = result.notification.payload.additionalData;
            try {
                if (data != null) {
                    // optString gives an empty string for a missing key, so a payload without
                    // event goes to LauncherActivity instead of throwing.
                    if (data.optString("event").equals("storage_limit_warning")) {
                        System.out.println("OneSignal notificationOpened  try if  true");

                        Intent l_Intent = new Intent(BaseApplication.this.getApplicationContext(), VideoListActivity.class);

                        // NEW_TASK is needed because the start comes from a non-Activity context;
                        // REORDER_TO_FRONT brings an existing instance of the activity forward
                        // within its task instead of stacking another.
                        l_Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        BaseApplication.this.startActivity(l_Intent);
                    } else {
                        Intent mainIntent = new Intent(BaseApplication.this.getApplicationContext(), LauncherActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        mainIntent.putExtra("test", "PUSHNOTIFICATION");
                        BaseApplication.this.startActivity(mainIntent);
                    }

                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so nothing escapes the OneSignal callback.
                e.printStackTrace();
            }

        }
    }
}

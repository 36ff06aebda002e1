// Stand-in for the OneSignal push SDK's result of opening a notification.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification = new OSNotification();
}

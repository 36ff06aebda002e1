// Stand-in for the OneSignal push SDK: it keeps the handlers that the app registers at start and
// hands them each notification that is opened; no push service is reached.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static Builder initBuilder;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * A notification the user opened, handed to the opened handler of the last init.
     */
    public static void handleNotificationOpen(OSNotificationOpenResult result) {
        if (initBuilder != null && initBuilder.openedHandler != null) {
            initBuilder.openedHandler.notificationOpened(result);
        }
    }

    public static class Builder {

        private NotificationOpenedHandler openedHandler;

        public Builder autoPromptLocation(boolean enable) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            initBuilder = this;
        }
    }
}

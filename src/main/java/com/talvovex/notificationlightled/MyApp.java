package com.talvovex.notificationlightled;

import android.app.Application;
import android.content.Context;

import app.log.TLog;

import java.util.ArrayList;

/**
 * The application, and the static bridge between the notification listener, the settings screens,
 * AppScreen and OverlayServicePlus. The service registers its listeners once it has set up its
 * windows; until then every call here does nothing. Lists are handed on as copies, because the
 * service keeps, clears and refills the list it gets.
 */
public class MyApp extends Application {

    public interface NotifyListener {
        void onNotificationsUpdated(ArrayList list);

        void onPreviewRequested(int mode);

        void onNotificationsPosted(ArrayList list);

        void onNotificationsCleared();
    }

    public interface ScreenListener {
        void onAodStarted();

        void onAodStopped();

        void onAodDismissed();
    }

    private static NotifyListener notifyListener;
    private static ScreenListener screenListener;

    public static void setNotifyListener(NotifyListener listener) {
        notifyListener = listener;
    }

    public static void setScreenListener(ScreenListener listener) {
        screenListener = listener;
    }

    public static void onOverlayReady(Context context) {
        TLog.info("MyApp", "overlay ready in %s", context.getPackageName());
    }

    /** New notifications to light up. */
    public static void showNotifications(ArrayList list) {
        if (notifyListener != null) notifyListener.onNotificationsPosted(new ArrayList(list));
    }

    /** The shown notifications changed. */
    public static void updateNotifications(ArrayList list) {
        if (notifyListener != null) notifyListener.onNotificationsUpdated(new ArrayList(list));
    }

    /** Nothing is left to show, or a settings screen left the front: stops the glow and its test frame. */
    public static void hideNotifications() {
        if (notifyListener != null) notifyListener.onNotificationsCleared();
    }

    /** Shows the test frame in a style: -1 the saved one, 1 cam, 2 dot, 3 screen, 4 finger. */
    public static void requestPreview(int mode) {
        if (notifyListener != null) notifyListener.onPreviewRequested(mode);
    }

    static void aodStarted() {
        if (screenListener != null) screenListener.onAodStarted();
    }

    static void aodStopped() {
        if (screenListener != null) screenListener.onAodStopped();
    }

    static void aodDismissed() {
        if (screenListener != null) screenListener.onAodDismissed();
    }
}

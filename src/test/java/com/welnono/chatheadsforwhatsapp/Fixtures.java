/*
 * Builds fake notifications from the messaging app's package and delivers them to NotifyListener
 * the way the system would. notification() assembles a StatusBarNotification, optionally carrying
 * replyAction(), and post() hands it to a listener. When no listener is given, post() first
 * creates ChatHeadService and the listener, so later posts can reuse that pair. Every post ends by
 * idling the main looper, so work the listener queued has run before a test asserts.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Stands in for the messaging app and the host: posts its notifications to the app's listener. */
final class Fixtures {
    /**
     * Action of the broadcast the reply PendingIntent sends; tests register a receiver for it to
     * see what was replied.
     */
    static final String REPLY = "com.whatsapp.REPLY";
    /**
     * Result key of the RemoteInput; a receiver reads the typed reply back under this key.
     */
    static final String KEY = "reply_text";

    private Fixtures() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A reply action whose PendingIntent the test can observe as a broadcast REPLY. */
    static Notification.Action replyAction() {
        // FLAG_MUTABLE lets the sender fill the RemoteInput results into this intent; an immutable
        // one would arrive without the reply text.
        PendingIntent pi = PendingIntent.getBroadcast(app(), 0, new Intent(REPLY), PendingIntent.FLAG_MUTABLE);
        return new Notification.Action.Builder(null, "Reply", pi)
                .addRemoteInput(new RemoteInput.Builder(KEY).build()).build();
    }

    static StatusBarNotification notification(String pkg, String title, String text, Bitmap icon, Notification.Action action) {
        Notification.Builder b = new Notification.Builder(app(), "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setLargeIcon(icon);
        if (action != null) {
            b.addAction(action);
        }
        // Id 1 and a null tag are fixed, so every post from one package carries the same
        // notification identity.
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, b.build(), Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Posts a notification of the messaging app, as the system hands it to NotifyListener, with the head service bindable. */
    static NotifyListener post(NotifyListener listener, StatusBarNotification sbn) {
        // Only on the first post, the service's binder is registered as the answer to bindService
        // for its component, so the listener's bind reaches this instance. Passing null again sets
        // up a fresh service and listener, so later posts should pass the returned listener.
        if (listener == null) {
            ChatHeadService service = Robolectric.setupService(ChatHeadService.class);
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ChatHeadService.class), service.onBind(null));
            listener = Robolectric.setupService(NotifyListener.class);
        }
        listener.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
        return listener;
    }

    static NotifyListener post(String title, String text) {
        // Shortcut for the common case: the messaging package, no large icon, and a reply action.
        return post(null, notification("com.whatsapp", title, text, null, replyAction()));
    }
}

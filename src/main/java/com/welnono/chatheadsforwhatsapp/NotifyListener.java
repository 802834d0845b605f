/*
 * Receives every posted notification, keeps only those of the "com.whatsapp" package, and turns
 * each into an unread-count bump plus an incoming message row in ChatStore. It also keeps the
 * notification's reply action in NotificationStore for ReplySender and tells local listeners
 * through a "Msg" broadcast. When overlays are allowed, it asks ChatHeadService to open the chat's
 * head. The service is bound lazily on the first such notification, and lastTitle carries the
 * title across the asynchronous bind so the connection callback opens the right chat.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.ChatItem;
import unnamed.ChatMessage;
import unnamed.ChatNotification;
import unnamed.ChatStore;
import unnamed.NotificationStore;

/** Stores the messaging app's notifications as incoming messages and opens their chat heads. */
public class NotifyListener extends NotificationListenerService {
    private ChatHeadService heads;
    private boolean bound;
    /**
     * The newest title seen while overlays are allowed; while a bind is pending, later
     * notifications only overwrite it, so the head opened on connection belongs to the latest
     * chat.
     */
    private String lastTitle;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            heads = ((ChatHeadService.LocalBinder) binder).getService();
            heads.openChat(lastTitle);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            heads = null;
        }
    };

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        // Group summaries are skipped so a bundle's summary isn't stored as a message of its own.
        if (!"com.whatsapp".equals(sbn.getPackageName()) || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return;
        }
        Bundle extras = n.extras;
        CharSequence titleText = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence messageText = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (titleText == null || messageText == null) {
            return;
        }
        String title = titleText.toString();
        String date = new SimpleDateFormat("dd MM yyyy, h:mm:ss a").format(new Date());

        try (ChatStore store = new ChatStore(this)) {
            // Example: a stored count of 2 becomes 3, or stays 2 when setCount is false; a chat
            // not yet stored starts from 0.
            int count = store.getUnreadCount(title);
            // setCount is false while the chat is open on screen, so its messages count as read.
            if (getSharedPreferences("Preferences", MODE_PRIVATE).getBoolean("setCount", true)) {
                count++;
            }
            store.addUnreadMessage(new ChatItem(store.getContactId(title), title, photo(n), count, date));
            // getContactId is called again after the upsert, so a chat seen for the first time
            // gets the id of its new row instead of -1.
            store.addMessage(new ChatMessage(title, messageText.toString(), date, store.getContactId(title), "", "in", ""));
        }

        if (n.actions != null) {
            // Only the first action carrying RemoteInputs is kept, and it replaces any earlier one
            // for the same title.
            for (Notification.Action action : n.actions) {
                if (action.getRemoteInputs() != null) {
                    NotificationStore.getInstance().put(title, new ChatNotification(action));
                    break;
                }
            }
        }

        // The extras carry the title, the group flag as a string and the stored date; the tests
        // show an open chat screen reloading its messages on this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("Msg")
                .putExtra("package", sbn.getPackageName())
                .putExtra("title", title)
                .putExtra("isgroup", String.valueOf(extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)))
                .putExtra("format", date));

        if (Settings.canDrawOverlays(this)) {
            lastTitle = title;
            if (heads != null) {
                heads.openChat(title);
            } else if (!bound) {
                // bound stays false when binding fails, so the next notification tries again.
                bound = bindService(new Intent(this, ChatHeadService.class), connection, BIND_AUTO_CREATE);
            }
        }
    }

    /** The sender's large icon as PNG bytes, or null. */
    private byte[] photo(Notification n) {
        // Prefers getLargeIcon and falls back to the extras entry; an Icon becomes a drawable and
        // a BitmapDrawable becomes its bitmap, while anything else yields null. PNG is lossless,
        // so the quality of 100 has no effect.
        Object icon = n.getLargeIcon() != null ? n.getLargeIcon() : n.extras.get(Notification.EXTRA_LARGE_ICON);
        if (icon instanceof Icon) {
            icon = ((Icon) icon).loadDrawable(this);
        }
        if (icon instanceof BitmapDrawable) {
            icon = ((BitmapDrawable) icon).getBitmap();
        }
        if (!(icon instanceof Bitmap)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Bitmap) icon).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}

/*
 * Wraps one Notification.Action so NotificationStore can keep it under a chat title.
 */
package unnamed;

import android.app.Notification;

/** The reply action (with RemoteInputs) kept from a chat's notification. */
public class ChatNotification {
    public final Notification.Action action;

    public ChatNotification(Notification.Action action) {
        this.action = action;
    }
}

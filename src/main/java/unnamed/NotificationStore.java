/*
 * Keeps the latest ChatNotification per title in one process-wide HashMap that lives only as long
 * as the process; ReplySender gets null, and so false, for a title with no entry.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The kept reply actions of the messaging app's notifications, by chat title, for the whole process. */
public class NotificationStore {
    private static final NotificationStore instance = new NotificationStore();
    private final Map<String, ChatNotification> notifications = new HashMap<>();

    public static NotificationStore getInstance() {
        return instance;
    }

    public ChatNotification getNotification(String title) {
        return notifications.get(title);
    }

    public void put(String title, ChatNotification n) {
        notifications.put(title, n);
    }
}

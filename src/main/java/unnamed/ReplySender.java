/*
 * Fills the kept reply action's RemoteInputs with the typed text and fires its PendingIntent,
 * which delivers the answer to the app that posted the notification.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Answers a chat through the reply action kept from its notification. */
public class ReplySender {
    private final Context context;

    public ReplySender(Context context) {
        this.context = context;
    }

    /** False when no reply action is kept for the title or its PendingIntent was cancelled. */
    public boolean sendReply(String title, String text) {
        ChatNotification chat = NotificationStore.getInstance().getNotification(title);
        if (chat == null) {
            return false;
        }
        Notification.Action action = chat.action;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The same text goes under every input's result key.
        for (RemoteInput input : action.getRemoteInputs()) {
            bundle.putCharSequence(input.getResultKey(), text);
        }
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, bundle);
        try {
            // The filled Intent is merged into the PendingIntent's own as fill-in; a cancelled
            // PendingIntent throws, which yields false.
            action.actionIntent.send(context, 0, intent);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}

/*
 * Robolectric tests of the chat-head path. A notification posted through Fixtures is stored by
 * ChatStore, counted as unread, kept in NotificationStore and broadcast, and ChatHeadService shows
 * a head for it. The static helpers reach into ChatHeadService.mChatHeadManager, so they only work
 * after a post has created the service. head() turns a title into its stored contact id, and
 * view() searches the manager's container, which holds the chat view only while a head is open.
 * send() types into the chat view's input, clicks send and idles the looper so the reply's effects
 * are visible.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Notification;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.ChatItem;
import unnamed.ChatMessage;
import unnamed.ChatStore;
import unnamed.NotificationStore;
import unnamed.hu;
import unnamed.ot;

import static com.welnono.chatheadsforwhatsapp.Fixtures.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeadsTest {
    @Before
    public void overlays() {
        // Overlays are granted before each test so the service can draw heads; the executor
        // override runs AsyncTask work inline on the calling thread, so database loads finish
        // before the next assertion.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static ChatStore db() {
        return new ChatStore(app());
    }

    static ot head(String t) {
        // getContactId returns -1 for an unknown title, as capture() asserts for Zed, so a title
        // never posted is looked up under "-1".
        return ChatHeadService.mChatHeadManager.b(String.valueOf(db().getContactId(t)));
    }

    static View view(int id) {
        // Searches the manager's container; once the chat view is closed the container is empty
        // and this yields null.
        return ChatHeadService.mChatHeadManager.container.findViewById(id);
    }

    static RecyclerView list() {
        return (RecyclerView) view(R.id.recyclerView);
    }

    static void send(String text) {
        ((EditText) view(R.id.et_message)).setText(text);
        view(R.id.btn_send).performClick();
        // Idles so the UI updates posted by the send have run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    static NotifyListener post(NotifyListener l, String pkg, String t, String text, Bitmap icon, Notification.Action a) {
        return Fixtures.post(l, Fixtures.notification(pkg, t, text, icon, a));
    }

    /** A notification is stored, counted, its reply kept, broadcast and shown as a head; other apps ignored, count held while open. */
    @Test
    public void capture() {
        List<Intent> got = new ArrayList<>();
        // LocalBroadcastManager delivers only within the process, so this receiver sees the "Msg"
        // broadcasts the listener sends.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, new IntentFilter("Msg"));
        // A real bitmap gives the contact a stored image and the head a photo; the later posts
        // pass null instead.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        NotifyListener l = post(null, "com.whatsapp", "Ann", "hello", icon, Fixtures.replyAction());
        List<ChatMessage> m = db().getMessages("Ann");
        assertEquals(1, m.size());
        assertEquals("hello", m.get(0).text);
        assertEquals("in", m.get(0).direction);
        assertNotNull(db().getContactImage("Ann"));
        assertEquals(1, db().getUnreadCount("Ann"));
        assertNotNull(NotificationStore.getInstance().getNotification("Ann"));
        assertEquals(1, got.size());
        Intent i = got.get(0);
        assertEquals("com.whatsapp", i.getStringExtra("package"));
        assertEquals("Ann", i.getStringExtra("title"));
        assertEquals("false", i.getStringExtra("isgroup"));
        assertNotNull(i.getStringExtra("format"));
        assertNotNull(((hu) head("Ann").getDrawable()).photo);
        // A second post for the same title raises the unread count from 1 to 2 and sends a second
        // broadcast.
        post(l, "com.whatsapp", "Ann", "again", null, Fixtures.replyAction());
        assertEquals(2, db().getUnreadCount("Ann"));

        // A notification from another package is ignored: no contact is created and the broadcast
        // count stays at 2.
        post(l, "com.other", "Zed", "x", null, Fixtures.replyAction());
        assertEquals(-1, db().getContactId("Zed"));
        assertEquals(2, got.size());

        // With the chat view open, the new message is stored and added to the list, making 3, but
        // the unread count stays at 2.
        head("Ann").performClick();
        post(l, "com.whatsapp", "Ann", "seen", null, Fixtures.replyAction());
        assertEquals(3, db().getMessages("Ann").size());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(2, db().getUnreadCount("Ann"));
    }

    /** Head icon with letter, badge and border; foreground; tap toggles the chat view; go to app opens ChatDetail. */
    @Test
    public void chatHead() {
        Fixtures.post("Bob", "hi");
        ot h = head("Bob");
        hu d = (hu) h.getDrawable();
        // Posted without a large icon, the head has no photo and shows the title's first letter
        // instead.
        assertNull(d.photo);
        assertEquals("B", d.letter.text);
        assertEquals("1", d.badge.text);
        assertEquals(3, d.borderWidth);
        // The head's context is the service, and its last foreground notification is the one the
        // service runs under.
        Notification fg = shadowOf((Service) h.getContext()).getLastForegroundNotification();
        assertEquals("You have new messages", fg.extras.getString(Notification.EXTRA_TITLE));

        h.performClick();
        assertEquals("Bob", ((TextView) view(R.id.centerTitle)).getText().toString());
        assertEquals(1, list().getAdapter().getItemCount());
        // A second tap on the same head closes the chat view and empties the container.
        h.performClick();
        assertEquals(0, ChatHeadService.mChatHeadManager.container.getChildCount());

        h.performClick();
        // Going to the app starts ChatDetail and also closes the chat view.
        view(R.id.go_to_app).performClick();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChatDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(0, ChatHeadService.mChatHeadManager.container.getChildCount());
    }

    /** The chat view shows the newest 30; pulling loads 30 older until the first message. */
    @Test
    public void pullForOlder() throws Exception {
        ChatStore s = db();
        // Creates the contact first so getContactId("Cara") in the loop returns a real id for the
        // 64 messages.
        s.addUnreadMessage(new ChatItem(-1, "Cara", null, 0, "01 01 2024, 1:00:00 PM"));
        for (int i = 0; i < 64; i++) {
            s.addMessage(new ChatMessage("Cara", "m" + i, "01 01 2024, 1:00:00 PM", s.getContactId("Cara"), "", "in", ""));
        }
        // After this post the chat holds 65 messages: the 64 seeded plus "last".
        Fixtures.post("Cara", "last");
        head("Cara").performClick();
        assertEquals(30, list().getAdapter().getItemCount());
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection to
        // trigger a pull without a gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener r = (SwipeRefreshLayout.OnRefreshListener) f.get(view(R.id.swipeRefreshLayout));
        // Each pull adds up to 30 older messages: 30 becomes 60; then only 5 remain, giving 65; a
        // pull after the first message changes nothing.
        int[] want = {60, 65, 65};
        for (int n : want) {
            r.onRefresh();
            ShadowLooper.idleMainLooper();
            assertEquals(n, list().getAdapter().getItemCount());
        }
    }

    /** In a chat head the reply goes through the kept action, is stored as "out" and shown, input cleared. */
    @Test
    public void replyInHead() {
        List<CharSequence> sent = new ArrayList<>();
        // The reply PendingIntent is a real broadcast, so an exported receiver for REPLY sees the
        // text filled in under KEY.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                sent.add(RemoteInput.getResultsFromIntent(i).getCharSequence(Fixtures.KEY));
            }
        }, new IntentFilter(Fixtures.REPLY), Context.RECEIVER_EXPORTED);
        Fixtures.post("Dan", "yo?");
        head("Dan").performClick();
        send("on my way");
        assertEquals("[on my way]", sent.toString());
        List<ChatMessage> m = db().getMessages("Dan");
        // The incoming message plus the reply: the reply comes second and is marked "out".
        assertEquals(2, m.size());
        assertEquals("out", m.get(1).direction);
        assertEquals("on my way", m.get(1).text);
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("", ((EditText) view(R.id.et_message)).getText().toString());
    }

    /** In a chat head empty input is ignored; no kept action gives a toast, stores nothing, clears input. */
    @Test
    public void replyRefusedOrEmpty() {
        // Posted with a null action, so no reply action is kept for Eve.
        post(null, "com.whatsapp", "Eve", "hi", null, null);
        head("Eve").performClick();
        // Empty input is dropped before any send attempt, so no toast appears.
        send("");
        assertEquals(0, ShadowToast.shownToastCount());
        send("hey");
        assertEquals("Unable To Send, Try Again Later", ShadowToast.getTextOfLatestToast());
        // The refused reply is not stored; only the incoming "hi" remains.
        assertEquals(1, db().getMessages("Eve").size());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("", ((EditText) view(R.id.et_message)).getText().toString());
    }

    /** In a chat head a long press on a message copies the text after the first ": ". */
    @Test
    public void copyInHead() {
        Fixtures.post("Fay", "Ann: hi there");
        head("Fay").performClick();
        RecyclerView rv = list();
        // Idles so the RecyclerView has laid out its first row before that row's bounds are used
        // for the touch.
        ShadowLooper.idleMainLooper();
        View row = rv.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down event 5 pixels inside the first row, with no up event, is held past the
        // long-press timeout, plus 100 ms, by idling the looper that long.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        ClipboardManager cb = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy keeps the leading space: from "Ann: hi there" the clip is " hi there".
        assertEquals(" hi there", cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}

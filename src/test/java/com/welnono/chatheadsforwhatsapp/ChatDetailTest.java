/*
 * Robolectric tests for the chat screen, ChatDetail, opened as a user would open it through a row
 * click in MainActivity. Chats arrive either through Fixtures.post, which takes the notification
 * path, or through seed, which writes ChatStore directly. The test's own ChatStore opens the same
 * "chats.db" as the app, so both sides see the same rows. The helpers idle the main looper before
 * reading views because updates are posted rather than applied at once.
 */
package com.welnono.chatheadsforwhatsapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.ChatItem;
import unnamed.ChatMessage;
import unnamed.ChatStore;
import unnamed.MessageAdapter;
import unnamed.NotificationStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatDetailTest {
    /**
     * READ is the permission the gallery asks for; NO is the toast text shown when a reply can't
     * be sent.
     */
    static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE, NO = "Unable To Send, Try Again Later";
    Application app;
    ChatStore db;

    @Before
    public void setUp() {
        // AsyncTasks run inline on the calling thread, so background loads end before the next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = Fixtures.app();
        db = new ChatStore(app);
    }

    void seed(String n, int unread, String... texts) {
        // The upsert comes first so getContactId below returns the chat's real id; seeding a title
        // twice updates its unread count instead of adding a second chat.
        db.addUnreadMessage(new ChatItem(-1, n, null, unread, "01 01 2024, 1:00:00 PM"));
        for (String t : texts) {
            db.addMessage(new ChatMessage(n, t, "01 01 2024, 1:00:00 PM", db.getContactId(n), "", "in", ""));
        }
    }

    /**
     * Names run from m0, stored first and oldest, to m(n-1), so an index in an assertion maps
     * directly to a place in the chat.
     */
    static String[] msgs(int n) {
        String[] a = new String[n];
        for (int i = 0; i < n; i++) {
            a[i] = "m" + i;
        }
        return a;
    }

    /** Opens the chat as a user does: a row click in MainActivity, then the started ChatDetail. */
    ChatDetail open(String n) {
        return start(n).get();
    }

    ActivityController<ChatDetail> start(String n) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = m.findViewById(R.id.main_chat_list);
        int i = 0;
        // Walks MainActivity's list until the title matches, so the chat must exist before open is
        // called.
        while (!n.equals(((ChatItem) lv.getItemAtPosition(i)).title)) {
            i++;
        }
        lv.performItemClick(null, i, 0);
        // ChatDetail is built from the intent MainActivity started, carrying the chat as a real
        // click would.
        return Robolectric.buildActivity(ChatDetail.class, shadowOf(m).getNextStartedActivity()).setup();
    }

    static MessageAdapter ad(ChatDetail d) {
        ShadowLooper.idleMainLooper();
        return (MessageAdapter) d.messageList.getAdapter();
    }

    SharedPreferences prefs(String f) {
        return app.getSharedPreferences(f, 0);
    }

    static void send(ChatDetail d, String s) {
        d.messageInput.setText(s);
        d.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Title, letter avatar, the chat's messages, reload on "Msg", Back and toolbar clear unread, Home and return, destroy, no title. */
    @Test
    public void chatDetail() {
        Fixtures.post("Tom", "hello");
        ChatDetail d = open("Tom");
        assertEquals("Tom", ((TextView) d.findViewById(R.id.action_bar_title_1)).getText().toString());
        // With no stored photo, the avatar is a ShapeDrawable.
        assertTrue(((ImageView) d.findViewById(R.id.conversation_contact_photo)).getDrawable() instanceof ShapeDrawable);
        assertEquals("hello", ad(d).getMessageText(0));
        Fixtures.post("Tom", "again");
        // "again" arrives while the chat is open, so the "Msg" reload shows two rows.
        assertEquals(2, ad(d).getItemCount());
        assertEquals("again", ad(d).getMessageText(1));
        // The count stays 1: "hello" raised it from 0 to 1 before opening, and opening set
        // setCount to false, so "again" adds nothing.
        assertEquals(1, db.getUnreadCount("Tom"));
        d.onBackPressed();
        assertEquals(0, db.getUnreadCount("Tom"));
        assertTrue(prefs("Preferences").getBoolean("setCount", false));
        assertTrue(d.isFinishing());
        // A count of 4 set straight in the database must again be cleared, this time by leaving
        // through the toolbar.
        db.setUnreadCount(db.getContactId("Tom"), 4);
        d = open("Tom");
        assertFalse(prefs("Preferences").getBoolean("setCount", true));
        d.findViewById(R.id.toolbar_chats).performClick();
        assertEquals(0, db.getUnreadCount("Tom"));
        assertTrue(prefs("Preferences").getBoolean("setCount", false));
        assertTrue(d.isFinishing());
        ActivityController<ChatDetail> c = start("Tom");
        // Leaving with Home and returning keeps the chat open, so "back" is shown and not counted.
        c.userLeaving().pause().stop().restart().resume();
        Fixtures.post("Tom", "back");
        assertEquals(3, ad(c.get()).getItemCount());
        assertEquals(0, db.getUnreadCount("Tom"));
        c.pause().stop().destroy();
        open("Tom");
        Fixtures.post("Tom", "gone");
        // The destroyed screen's adapter stays at three rows; only a live screen reloads on "Msg".
        assertEquals(3, ad(c.get()).getItemCount());
        Fixtures.post("", "untitled");
        // An empty title still gets a letter avatar.
        assertTrue(((ImageView) open("").findViewById(R.id.conversation_contact_photo)).getDrawable() instanceof ShapeDrawable);
    }

    /** Rule: the newest 30 or all unread are shown; refresh moves the window 30 back and stops at 0. */
    @Test
    public void messageWindow() {
        seed("Win", 5, msgs(65));
        ChatDetail d = open("Win");
        // 65 messages with 5 unread: the newest 30 are shown, m35 to m64.
        assertEquals(30, ad(d).getItemCount());
        assertEquals("m35", ad(d).getMessageText(0));
        ChatDetail.RefreshListener r = d.new RefreshListener(d);
        r.onRefresh();
        // Each refresh reaches 30 further back: m5 to m64 makes 60, the next refresh stops at m0
        // with all 65, and a third changes nothing.
        assertEquals(60, ad(d).getItemCount());
        assertEquals("m5", ad(d).getMessageText(0));
        r.onRefresh();
        assertEquals(65, ad(d).getItemCount());
        r.onRefresh();
        assertEquals(65, ad(d).getItemCount());
        assertEquals("m0", ad(d).getMessageText(0));
        seed("Many", 40, msgs(65));
        d = open("Many");
        // 40 unread is more than 30, so all 40 are shown, starting at m25 (65 - 40).
        assertEquals(40, ad(d).getItemCount());
        assertEquals("m25", ad(d).getMessageText(0));
    }

    /** A reply is sent through the kept action, stored "out" and shown; refused without or with a cancelled action; empty ignored. */
    @Test
    public void reply() {
        // The kept notification has a photo and a reply action whose PendingIntent broadcasts
        // Fixtures.REPLY; the receiver records the text under Fixtures.KEY, so got lists every
        // reply that went out.
        Fixtures.post(null, Fixtures.notification("com.whatsapp", "Rey", "hi", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), Fixtures.replyAction()));
        List<CharSequence> got = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(RemoteInput.getResultsFromIntent(i).getCharSequence(Fixtures.KEY));
            }
        }, new IntentFilter(Fixtures.REPLY), Context.RECEIVER_EXPORTED);
        ChatDetail d = open("Rey");
        // The stored photo is shown as a BitmapDrawable, not a letter.
        assertTrue(((ImageView) d.findViewById(R.id.conversation_contact_photo)).getDrawable() instanceof BitmapDrawable);
        send(d, "yo");
        // The reply went through the action, was stored as the second message with direction
        // "out", was added to the list and cleared the input.
        assertEquals("[yo]", got.toString());
        List<ChatMessage> ms = db.getMessages("Rey");
        assertEquals(2, ms.size());
        assertEquals("yo", ms.get(1).text);
        assertEquals("out", ms.get(1).direction);
        assertEquals(2, ad(d).getItemCount());
        assertEquals("", d.messageInput.getText().toString());
        // Cancelling the kept PendingIntent makes sending fail: the NO toast shows, nothing is
        // stored or added, and the input is still cleared.
        NotificationStore.getInstance().getNotification("Rey").action.actionIntent.cancel();
        send(d, "no");
        assertEquals(NO, ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getMessages("Rey").size());
        assertEquals(2, ad(d).getItemCount());
        assertEquals("", d.messageInput.getText().toString());
        // "Nod" has no kept reply action.
        seed("Nod", 0);
        d = open("Nod");
        ShadowSettings.setCanDrawOverlays(true);
        Fixtures.post("Ben", "hey");
        // Ben's chat head is opened and clicked while Nod's screen stays open; the steps below
        // check that Nod still cannot send.
        ChatHeadService.mChatHeadManager.b(String.valueOf(db.getContactId("Ben"))).performClick();
        int toasts = ShadowToast.shownToastCount();
        send(d, "");
        // Empty input is ignored without a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        send(d, "x");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(NO, ShadowToast.getTextOfLatestToast());
        assertTrue(db.getMessages("Nod").isEmpty());
        assertEquals("", d.messageInput.getText().toString());
        // No reply went out through another chat's action.
        assertEquals("[yo]", got.toString());
    }

    /** A real long press on the row at pos; returns the dialog it opened. */
    static ShadowAlertDialog press(ChatDetail d, int pos) {
        // Rows must be laid out before findViewByPosition can return one.
        ShadowLooper.idleMainLooper();
        View v = d.messageList.getLayoutManager().findViewByPosition(pos);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, 2 pixels inside the row's top-left corner; advancing time past
        // the long-press timeout makes the detector fire the long press with no ACTION_UP.
        d.messageList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 2, v.getTop() + 2, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A long press offers Delete/Copy; Copy takes the text after the first ": " (or all); Delete removes it. */
    @Test
    public void messageActions() {
        seed("Mia", 0, "Ann: hi there", "plain");
        ChatDetail d = open("Mia");
        ClipboardManager cb = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        ShadowAlertDialog s = press(d, 0);
        assertArrayEquals(new CharSequence[]{"Delete", "Copy"}, s.getItems());
        s.clickOnItem(1);
        // The first message copies " hi there": everything after the colon, its leading space
        // included.
        assertEquals(" hi there", cb.getPrimaryClip().getItemAt(0).getText().toString());
        press(d, 1).clickOnItem(1);
        // With no colon, "plain" is copied whole.
        assertEquals("plain", cb.getPrimaryClip().getItemAt(0).getText().toString());
        press(d, 0).clickOnItem(0);
        // Delete on row 0 removes it from both the list and the database, leaving only "plain".
        assertEquals(1, ad(d).getItemCount());
        assertEquals("plain", ad(d).getMessageText(0));
        List<ChatMessage> ms = db.getMessages("Mia");
        assertEquals(1, ms.size());
        assertEquals("plain", ms.get(0).text);
    }

    /** With the storage permission the picker shows the 20 newest files of WhatsApp Images, newest first. */
    @Test
    public void gallery() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images/");
        // mkdirs returns false if the folder already exists, so this assertion requires a fresh
        // folder.
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 22; i++) {
            File f = new File(dir, "p" + (10 + i));
            assertTrue(f.createNewFile());
            // Each file is 10 seconds older than the one before, so p10 is newest and p31 oldest;
            // the picker keeps p10 to p29 and drops p30 and p31.
            f.setLastModified(1_000_000_000L - i * 10_000L);
        }
        seed("Gal", 0);
        ChatDetail d = open("Gal");
        // The permission is granted before the menu click, so the picker opens instead of the
        // permission dialog.
        shadowOf(app).grantPermissions(READ);
        shadowOf(d).clickMenuItem(R.id.action_gallery);
        ShadowLooper.idleMainLooper();
        ListAdapter a = ((GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter();
        assertEquals(20, a.getCount());
        assertEquals(new File(dir, "p10").getAbsolutePath(), a.getItem(0));
        assertEquals(new File(dir, "p29").getAbsolutePath(), a.getItem(19));
    }

    static void accept(ChatDetail d) {
        // Without the permission, the gallery item shows the "Permission Needed!" dialog; pressing
        // its positive button leads to a request or to the settings screen.
        shadowOf(d).clickMenuItem(R.id.action_gallery);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Needed!", shadowOf(a).getTitle().toString());
        a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Rule: without permission, first time requests it (100), asked before opens app settings (101), rationale requests it. */
    @Test
    public void galleryPermission() {
        seed("Perm", 0);
        ChatDetail d = open("Perm");
        accept(d);
        // The first accept requests READ with code 100 and records in "permissionStatus" that it
        // was asked.
        assertEquals(100, shadowOf(d).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{READ}, shadowOf(d).getLastRequestedPermission().requestedPermissions);
        assertTrue(prefs("permissionStatus").getBoolean(READ, false));
        accept(d);
        // Asked before and with no rationale, the second accept opens the app's details settings
        // for result 101 with a package: URI.
        ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, r.intent.getAction());
        assertEquals("package:" + app.getPackageName(), r.intent.getDataString());
        assertEquals(101, r.requestCode);
        d = open("Perm");
        // When the system says a rationale should be shown, accept requests the permission again
        // with code 100.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
        accept(d);
        assertEquals(100, shadowOf(d).getLastRequestedPermission().requestCode);
    }

    static int bgWidth(ChatDetail d) {
        // Reads the width of the bitmap set as the root view's background.
        return ((BitmapDrawable) d.findViewById(R.id.root_view2222).getBackground()).getBitmap().getWidth();
    }

    /** The background item picks an image (code 1); the result becomes the root background, saved and restored. */
    @Test
    public void background() {
        seed("Bg", 0);
        ChatDetail d = open("Bg");
        shadowOf(d).clickMenuItem(R.id.action_background);
        // The background item asks for an image document with request code 1.
        ShadowActivity.IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(1, r.requestCode);
        Uri u = Uri.parse("content://test.images/1");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        // The content resolver serves a 20 by 30 PNG for the URI and an empty cursor for queries
        // on it.
        cr.registerInputStreamSupplier(u, () -> new ByteArrayInputStream(o.toByteArray()));
        RoboCursor c = new RoboCursor();
        c.setResults(new Object[0][]);
        cr.setCursor(u, c);
        shadowOf(d).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The result sets a 480-pixel-wide bitmap as the background, saves the URI under
        // "Background" and sets DefaultColor to false; reopening the chat restores the same
        // background.
        assertEquals(480, bgWidth(d));
        assertEquals(u.toString(), prefs("Preferences").getString("Background", null));
        assertFalse(prefs("Preferences").getBoolean("DefaultColor", true));
        assertEquals(480, bgWidth(open("Bg")));
    }
}

/*
 * Robolectric tests of MainActivity's chat list and the actions around it. Chats are seeded
 * straight into ChatStore or posted through Fixtures, then the activity is built and set up. The
 * tests read its ListView, toolbar menu, dialogs and the SharedPreferences named "Preferences".
 * The empty state shows the animation view with the list gone, and the reverse once any chat
 * exists, which shown() checks in one call. Overlay permission is granted before each test, so the
 * permission dialog only appears where a test clears it.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import unnamed.ChatItem;
import unnamed.ChatStore;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void allowOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void seed(String name, String date) {
        new ChatStore(Fixtures.app()).addUnreadMessage(new ChatItem(-1, name, null, 1, date));
    }

    private static String day(int year) {
        // Builds a parseable timestamp in the store's format; seeded chats differ only by year, so
        // the year alone sets their order.
        return "01 01 " + year + ", 1:00:00 PM";
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.main_chat_list);
    }

    private static List<String> titles(ListView l) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            t.add(((ChatItem) l.getAdapter().getItem(i)).title);
        }
        return t;
    }

    private static void shown(Activity a, boolean chats) {
        assertEquals(chats ? View.GONE : View.VISIBLE, a.findViewById(R.id.animation_view).getVisibility());
        assertEquals(chats ? View.VISIBLE : View.GONE, list(a).getVisibility());
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idles so the dialog's click handler, and anything it posts, has run before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("Preferences", 0);
    }

    /** Empty animation, a posted message reloads the list, a tap saves the chat and opens ChatDetail; destroyed, it stops listening. */
    @Test
    public void chatListReloadsAndOpensChat() {
        // Runs AsyncTask work inline, so the reload triggered by the post finishes before the list
        // is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity a = start();
        shown(a, false);
        Fixtures.post("List Zoe", "hi");
        // Idles again so the reload that the broadcast triggers reaches the adapter.
        ShadowLooper.idleMainLooper();
        shown(a, true);
        ListView l = list(a);
        assertEquals(Arrays.asList("List Zoe"), titles(l));
        // performItemClick needs a row view; getView with a null convertView builds one for
        // position 0.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        // The tap writes the chat title and its contact id to the preferences before starting
        // ChatDetail; -9 only marks a missing id.
        assertEquals("List Zoe", prefs(a).getString("title", null));
        assertEquals(new ChatStore(a).getContactId("List Zoe"), prefs(a).getInt("id", -9));
        assertEquals(ChatDetail.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // mReceivers is LocalBroadcastManager's private map of registered receivers. Its size is
        // compared before and after a second activity's full lifecycle, so destroy must unregister
        // whatever create registered.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(a), "mReceivers");
        int n = receivers.size();
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(n, receivers.size());
    }

    /** Chats are listed newest first; an unparseable date counts as the oldest, and every chat is still listed. */
    @Test
    public void newestFirstWithBadDate() {
        seed("Ord Old", day(2020));
        // A date that cannot be parsed; it must sort after every real date rather than drop the
        // chat.
        seed("Ord Bad", "garbage");
        seed("Ord New", day(2022));
        seed("Ord Mid", day(2021));
        MainActivity a = start();
        shown(a, true);
        assertEquals(Arrays.asList("Ord New", "Ord Mid", "Ord Old", "Ord Bad"), titles(list(a)));
    }

    /** Multi-select, delete, confirm: only the selected chats leave the database and the list. */
    @Test
    public void deleteSelectedChats() {
        seed("Del A", day(2020));
        seed("Del B", day(2021));
        seed("Del C", day(2022));
        MainActivity a = start();
        ListView l = list(a);
        // Deleting row 0, the newest chat, leaves the other two in newest-first order, both in the
        // list and in the database.
        delete(l, 0);
        assertEquals(Arrays.asList("Del B", "Del A"), titles(l));
        assertEquals(2, new ChatStore(a).getAllChats().size());
        shown(a, true);
        // Deleting the remaining two empties both the list and the database and brings back the
        // empty animation.
        delete(l, 0, 1);
        assertEquals(0, l.getAdapter().getCount());
        assertTrue(new ChatStore(a).getAllChats().isEmpty());
        shown(a, false);
    }

    private static void delete(ListView l, int... rows) {
        for (int r : rows) {
            l.setItemChecked(r, true);
        }
        // The contextual action mode is private to ListView and is read by reflection; its title
        // counts the checked rows.
        ActionMode m = ReflectionHelpers.getField(l, "mChoiceActionMode");
        assertEquals(rows.length + " Selected", m.getTitle().toString());
        assertTrue(m.getMenu().performIdentifierAction(R.id.action_delete, 0));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete chat selected", shadowOf(d).getMessage().toString());
        // Confirming the dialog runs the delete; only then are rows removed.
        click(d, BUTTON_POSITIVE);
    }

    /** The search action filters by name ignoring case; clearing shows all. */
    @Test
    public void searchFiltersByName() {
        seed("Anne", day(2020));
        seed("Stan", day(2021));
        seed("Bob", day(2022));
        MainActivity a = start();
        Toolbar t = a.findViewById(R.id.MainChatToolbar);
        android.view.MenuItem item = t.getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView s = (SearchView) item.getActionView();
        // "an" matches Anne and Stan regardless of case; Stan stays before Anne because it was
        // seeded with a later year.
        s.setQuery("an", false);
        assertEquals(Arrays.asList("Stan", "Anne"), titles(list(a)));
        s.setQuery("", false);
        assertEquals(Arrays.asList("Bob", "Stan", "Anne"), titles(list(a)));
    }

    /** Without overlay permission the dialog's Accept opens the system screen for this package. */
    @Test
    public void overlayAcceptOpensSettings() {
        // Cleared before start, so onCreate shows the permission dialog.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = start();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Grant Permission!", shadowOf(d).getTitle().toString());
        click(d, BUTTON_POSITIVE);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
        // The intent data names this package, so the settings screen opens for this app.
        assertEquals("package:" + a.getPackageName(), r.intent.getDataString());
        assertEquals(2084, r.requestCode);
    }

    /** Decline toasts and closes; with permission there is no dialog. */
    @Test
    public void overlayDeclineClosesAndAllowedShowsNoDialog() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertEquals("Permission not granted!", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // reset() forgets the first dialog, so the null check below only sees dialogs from the
        // second start.
        ShadowAlertDialog.reset();
        ShadowSettings.setCanDrawOverlays(true);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The menu's background item picks an image; the result is saved as the chat background. */
    @Test
    public void menuBackgroundPickSaved() {
        MainActivity a = start();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_background));
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals(1, r.requestCode);
        Uri u = Uri.parse("content://media/external/images/media/7");
        // Delivers the picker's result to the activity for request 1, with the read-permission
        // flag set, as a document picker returns it.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        assertEquals(u.toString(), prefs(a).getString("Background", null));
        // Saving a picked background also turns off the default colour flag.
        assertFalse(prefs(a).getBoolean("DefaultColor", true));
    }
}

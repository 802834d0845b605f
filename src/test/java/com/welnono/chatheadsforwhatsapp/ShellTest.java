/*
 * Robolectric tests of the app's outer screens and how they reach the chat head. open() follows
 * navigation by building whatever activity the given one last started. head() grants overlays
 * itself, because this class has no setup method, then posts a notification through Fixtures and
 * looks up the head ChatHeadService made for the title. chatView() taps that head and returns the
 * manager's container holding the opened chat view, and ad() checks that a container's first child
 * is an AdView with text.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import unnamed.ChatStore;
import unnamed.ColorPreferences;
import unnamed.IntroSlide;
import unnamed.PermissionSlide;
import unnamed.hu;
import unnamed.ot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    static Activity open(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so each started activity can be opened only
        // once; if nothing was started the intent is null and the next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    static ot head(String title) {
        ShadowSettings.setCanDrawOverlays(true);
        Fixtures.post(title, "hi");
        // Keyed by the contact id as a string, the same way HeadsTest looks heads up.
        return ChatHeadService.mChatHeadManager.b(String.valueOf(new ChatStore(Fixtures.app()).getContactId(title)));
    }

    static View chatView(String title) {
        head(title).performClick();
        return ChatHeadService.mChatHeadManager.container;
    }

    static void ad(View container) {
        assertTrue(((AdView) ((ViewGroup) container).getChildAt(0)).getText().length() > 0);
    }

    /** Launcher intro, then the access slide and its settings button; Done or granted access opens MainActivity. */
    @Test
    public void onboarding() throws Exception {
        // Uses the package manager's launch intent, so the assertion below confirms the manifest
        // makes IntroActivity the launcher.
        Intent launch = Fixtures.app().getPackageManager().getLaunchIntentForPackage(Fixtures.app().getPackageName());
        Activity a = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        FragmentManager fm = ((IntroActivity) a).getSupportFragmentManager();
        assertTrue(fm.getFragments().get(0) instanceof IntroSlide);
        // The next button is found by its tag; on the last slide its label turns to "Done".
        Button next = a.getWindow().getDecorView().findViewWithTag("next");
        next.performClick();
        assertTrue(fm.getFragments().get(0) instanceof PermissionSlide);
        assertEquals("Done", next.getText().toString());
        // The grant button on the permission slide opens the notification-listener settings
        // screen.
        fm.getFragments().get(0).getView().findViewById(R.id.btn_grant).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
        // Done finishes the intro and starts MainActivity even though access was not granted.
        next.performClick();
        assertTrue(open(a) instanceof MainActivity);
        assertTrue(a.isFinishing());
        // Once notification access is granted through the secure setting, a fresh IntroActivity
        // finishes at once and goes straight to MainActivity.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                a.getPackageName() + "/" + NotifyListener.class.getName());
        a = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        assertTrue(a.isFinishing());
        assertTrue(open(a) instanceof MainActivity);
    }

    /** Settings from the main menu; its border colour and kept position reach the chat head. */
    @Test
    public void settings() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(m).clickMenuItem(R.id.action_settings);
        UserSettingActivity s = (UserSettingActivity) open(m);
        ((ListPreference) s.findPreference("colorType")).setValue("#F44336");
        ((CheckBoxPreference) s.findPreference("key_bubble_position")).setChecked(true);
        // The item at position 2 of the settings list opens ChatSettingsActivity.
        s.getListView().performItemClick(null, 2, 0);
        assertTrue(open(s) instanceof ChatSettingsActivity);
        // Written with the keep-position checkbox set and before the head is posted; the test
        // expects the new head to carry 420 on its vertical spring.
        s.getSharedPreferences("Preferences", 0).edit().putInt("vertical", 420).commit();
        ot h = head("SetA");
        hu icon = (hu) h.getDrawable();
        // The chosen colour string arrives on the head's border as an opaque ARGB int.
        assertEquals(0xFFF44336, icon.borderColour);
        assertEquals(3, icon.borderWidth);
        assertEquals(420, h.getVerticalSpring().b(), 0);
    }

    /** A picker touch saves "#RRGGBB", the preview follows, survives a restart and themes the chat view. */
    @Test
    public void themeColour() {
        ChatSettingsActivity c = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        View p = c.findViewById(R.id.colorPicker);
        // Gives the picker bounds before the touch, since no window has laid it out.
        p.layout(0, 0, 360, 40);
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 5, 0));
        assertEquals("#FFFF00", ColorPreferences.getInstance(c).getColor());
        assertEquals(0xFFFFFF00, ((ColorDrawable) c.findViewById(R.id.imageView).getBackground()).getColor());
        // A fresh instance shows the same colour, so the choice survives a restart.
        c = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        assertEquals(0xFFFFFF00, ((ColorDrawable) c.findViewById(R.id.imageView).getBackground()).getColor());
        View card = chatView("ThemeB").findViewById(R.id.card_view);
        assertEquals(0xFFFFFF00, ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
    }

    /** The main list, chat settings, chat detail and chat head views each show a loaded ad. */
    @Test
    public void ads() throws Exception {
        // Posting AdC first also puts a chat in the main list, which the row 0 click below relies
        // on.
        View chat = chatView("AdC");
        ad(chat.findViewById(R.id.adView));
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ad(m.findViewById(R.id.native_banner_ad_container));
        ((ListView) m.findViewById(R.id.main_chat_list)).performItemClick(null, 0, 0);
        ad(open(m).findViewById(R.id.adView));
        ad(Robolectric.buildActivity(ChatSettingsActivity.class).setup().get().findViewById(R.id.native_ad_container));
    }
}

/*
 * Main screen listing the chats held in ChatStore, newest first, by parsing each chat's date
 * string with the pattern "dd MM yyyy, h:mm:ss a". The list, adapter, views and stores are static
 * fields, so the inner listeners and the static SortChatsTask all read and replace the same
 * objects. The flags "main_chat_container", "detail_chat_container" and "audio_activity" in the
 * "Preferences" file record which screen is in front. They are set in onCreate and onResume and
 * cleared in onPause and onDestroy. The receiver for the local "Msg" broadcast reloads the list
 * only while the main flag is true. Long press selects chats for deletion, the search box filters
 * the adapter, and the menu opens settings or an image picker for the chat background.
 */
package com.welnono.chatheadsforwhatsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.ads.NativeAdLayout;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.ChatItem;
import unnamed.ChatListAdapter;
import unnamed.ChatStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.v40;
import unnamed.w40;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * These are assigned in onCreate, so they stay null until a MainActivity has been created.
     */
    public static SharedPreferences prefs, permissionPrefs;
    public static ChatStore chatStore;
    /**
     * This is replaced on every reload. The click handler indexes it by row position, so it must
     * stay the list the current adapter was built from.
     */
    public static ArrayList<ChatItem> chatList;
    /**
     * This holds the activity itself, not the application context, and the adapters and dialogs
     * are built with it.
     */
    private static Context appContext;
    private static ChatListAdapter chatAdapter;
    private static ListView chatListView;
    private static LottieAnimationView emptyAnimation;
    private Uri backgroundUri;
    private ChatUpdateReceiver chatUpdate;
    private SearchView searchView;
    /**
     * Together with scrollOffset, this is saved in onPause and restored at the end of onResume, so
     * a reload keeps the user's place.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 1 is the image picker started from the background menu item; the overlay
        // settings result (2084) is not handled here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            try {
                // get path of selected image
                backgroundUri = resultData.getData();
                // persist access permission after restart
                final int takeFlags = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getBaseContext().getContentResolver().takePersistableUriPermission(backgroundUri, takeFlags);
                // The toast and both preference writes come after the persist call, so if it
                // throws, nothing is saved and the catch below tells the user.
                Toast.makeText(this, "Background changed successfully!", Toast.LENGTH_LONG).show();
                // saving path of image to send it in chat detail screen
                prefs.edit().putString("Background", backgroundUri.toString()).apply();
                prefs.edit().putBoolean("DefaultColor", false).apply();
            } catch (Exception e) {
                // Any failure, including a null result intent or a refused persist, lands here and
                // leaves the saved background unchanged.
                e.printStackTrace();
                Toast.makeText(this, "Unable To Change Background, Try Again", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, NotifyListener.class));

        NativeAdLayout nativeAdLayout = findViewById(R.id.native_banner_ad_container);
        MyAppl.adManager.showNativeBannerAd(nativeAdLayout);

        // The orientation is locked to portrait, either way up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


        appContext = MainActivity.this;
        chatStore = new ChatStore(appContext);
        prefs = appContext.getSharedPreferences("Preferences", MODE_PRIVATE);
        permissionPrefs = appContext.getSharedPreferences("permissionStatus", MODE_PRIVATE);
        // The main screen is marked as in front and the others as not, which lets
        // ChatUpdateReceiver act on new-message broadcasts.
        prefs.edit().putBoolean("main_chat_container", true).apply();
        prefs.edit().putBoolean("detail_chat_container", false).apply();
        prefs.edit().putBoolean("audio_activity", false).apply();
        prefs.edit().putBoolean("setCount", true).apply();


        /* creating a receiver which will receive new message broadcasts and, while the
         * main screen is shown, will reload the chat list
         */
        chatUpdate = new ChatUpdateReceiver(this);

        Toolbar toolbar = findViewById(R.id.MainChatToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic);
        emptyAnimation = findViewById(R.id.animation_view);
        emptyAnimation.setAnimation("empty.json");
        emptyAnimation.loop(true);
        emptyAnimation.playAnimation();


        chatListView = findViewById(R.id.main_chat_list);
        chatListView.setOnItemClickListener(new ChatItemClickListener(this));
        // Modal multiple choice starts an action mode on long press, which ChatSelectionListener
        // drives.
        chatListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        chatListView.setMultiChoiceModeListener(new ChatSelectionListener(this));
        chatListView.setTextFilterEnabled(true);

        // This first load is unsorted and no adapter is set. onResume, which always follows
        // onCreate, sorts the list and attaches the adapter.
        chatList = chatStore.getAllChats();


        // The empty animation and the list are shown alternately, so exactly one of them is
        // visible.
        if (chatList.size() == 0) {
            emptyAnimation.setVisibility(View.VISIBLE);
            chatListView.setVisibility(View.GONE);
        } else {
            emptyAnimation.setVisibility(View.GONE);
            chatListView.setVisibility(View.VISIBLE);
        }

        /* registering a receiver which will receive a "Msg" broadcast and
         * will update the chat list after receiving a new message
         */
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(chatUpdate, new IntentFilter("Msg"));
        // Below API 23 there is no runtime overlay check, so the dialog is only considered on
        // newer systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            /* DO NOTHING BECAUSE OVER-LAY PERMISSION GRANTED DEFAULT BEFORE MARSHMALLOW */

        } else {
            // When drawing over other apps is not allowed, a dialog is built that cannot be
            // dismissed by cancel.
            if (!Settings.canDrawOverlays(this)) {
                v40 permissionAlert = new v40(this);
                permissionAlert.d("Grant Permission!");
                permissionAlert.a(getResources().getString(R.string.alert_text));
                permissionAlert.b(ContextCompat.getColor(this, R.color.colorAccent));
                permissionAlert.c(ContextCompat.getColor(this, R.color.white));
                permissionAlert.a(ContextCompat.getColor(this, R.color.colorAccent));
                permissionAlert.c("Accept");
                permissionAlert.b("Decline");
                permissionAlert.a(false);
                // This callback opens the system overlay-permission screen for this package with
                // request code 2084.
                permissionAlert.b(new w40() {
                    @Override
                    public void a() {
                        Intent intentSettings = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intentSettings, 2084);
                    }
                });
                // This callback closes the main screen after a toast, so the app cannot continue
                // without the overlay permission.
                permissionAlert.a(new w40() {
                    @Override
                    public void a() {
                        Toast.makeText(MainActivity.this, "Permission not granted!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

                permissionAlert.a();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        //Search
        MenuItem item = menu.findItem(R.id.action_search);
        // The menu's action view must be an androidx SearchView, or this cast throws.
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener(this));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
        MenuItemCompat.setOnActionExpandListener(item, new SearchCollapseListener(this));

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate, so no broadcast can reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatUpdate);
        prefs.edit().putBoolean("main_chat_container", false).apply();
        prefs.edit().putBoolean("detail_chat_container", false).apply();
        prefs.edit().putBoolean("audio_activity", false).apply();
    }


    //On Settings selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_settings:
                startActivity(new Intent(appContext, UserSettingActivity.class));
                return true;
            case R.id.action_background:
                // ACTION_OPEN_DOCUMENT is used because its URIs can be given persistable read
                // access, which onActivityResult takes.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first visible row and its pixel offset below the top padding are saved. For example,
        // a top row at getTop() -40 with padding 0 gives offset -40, and an empty list gives 0.
        scrollPosition = chatListView.getFirstVisiblePosition();
        View v = chatListView.getChildAt(0);
        scrollOffset = (v == null) ? 0 : (v.getTop() - chatListView.getPaddingTop());
        // Clearing the main flag stops the still-registered receiver from reloading the list while
        // another screen is in front.
        prefs.edit().putBoolean("main_chat_container", false).apply();
        prefs.edit().putBoolean("detail_chat_container", false).apply();
        prefs.edit().putBoolean("audio_activity", false).apply();
    }

    @Override
    protected void onResume() {

        super.onResume();
        prefs.edit().putBoolean("main_chat_container", true).apply();
        prefs.edit().putBoolean("detail_chat_container", false).apply();

        prefs.edit().putBoolean("setCount", true).apply();
        // "sets" counts down by one per resume, starting from 7 when unset. The first resume
        // stores 6, the seventh stores 0, and the eighth sees 0 and resets it to 7.
        int sets = prefs.getInt("sets", 7);
        if (sets == 0) {
            Log.e("GGG", "FET");
            prefs.edit().putInt("sets", 7).apply();
        } else {
            prefs.edit().putInt("sets", prefs.getInt("sets", 7) - 1).apply();
        }
        /*Loading chats from data base*/

        chatList = chatStore.getAllChats();
        if (chatList.size() == 0) {
            emptyAnimation.setVisibility(View.VISIBLE);
            chatListView.setVisibility(View.GONE);
        } else {
            emptyAnimation.setVisibility(View.GONE);
            chatListView.setVisibility(View.VISIBLE);
        }

        // With no chats, the old adapter is left in place, but the list view was hidden just
        // above.
        if (chatList.size() > 0) {
            // The list is sorted oldest first and then reversed, so the newest chat is shown
            // first. Collections.sort is stable, so reversing also flips the order of chats that
            // compare equal, including those with unparseable dates, which are shown last.
            Collections.sort(chatList, new ChatDateComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
            Collections.reverse(chatList);
            chatAdapter = new ChatListAdapter(appContext, R.layout.main_chat_adaptor, chatList);
            chatListView.setAdapter(chatAdapter);
            chatListView.setVisibility(View.VISIBLE);
        }
        // restore the last scroll position
        chatListView.setSelectionFromTop(scrollPosition, scrollOffset);

    }


    /**
     * Orders chats by their parsed date strings. Each sort gets its own SimpleDateFormat, which
     * matters because that class holds parse state.
     */
    private class ChatDateComparator implements Comparator<ChatItem> {

        private final SimpleDateFormat dateFormat;

        ChatDateComparator(MainActivity activity, SimpleDateFormat dateFormat) {
            this.dateFormat = dateFormat;
        }

        @Override
        public int compare(ChatItem o1, ChatItem o2) {
            return compareChats(o1, o2);
        }

        /**
         * Both dates are parsed on every comparison. Only a ParseException reaches the fallback,
         * which re-parses without throwing.
         */
        int compareChats(ChatItem o1, ChatItem o2) {
            try {
                return this.dateFormat.parse(o1.date).compareTo(this.dateFormat.parse(o2.date));
            } catch (ParseException e) {
                e.printStackTrace();
                // A date that fails to parse counts as older than every date that parses, so the
                // order stays consistent.
                return Boolean.compare(this.dateFormat.parse(o1.date, new ParsePosition(0)) != null,
                        this.dateFormat.parse(o2.date, new ParsePosition(0)) != null);
            }
        }
    }


    /*CHAT CALLBACKS*/
    private class ChatItemClickListener implements AdapterView.OnItemClickListener {

        final MainActivity activity;

        public ChatItemClickListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
            //Save last used chat title & id
            try {
                // The title and id of the tapped row are stored in prefs for the detail screen to
                // pick up.
                prefs.edit().putString("title", chatList.get(i).title).apply();
                prefs.edit().putInt("id", chatList.get(i).id).apply();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(appContext, ChatDetail.class);
            activity.startActivity(intent);
        }
    }

    /**
     * This reloads and sorts the chats on a background thread. The list and a new adapter replace
     * the shown ones in onPostExecute, on the main thread that reads them.
     */
    private static class SortChatsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * This is written on the worker thread and read only in onPostExecute, so the shown list
         * is never swapped while it is being sorted.
         */
        private ArrayList<ChatItem> sortedChats;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(String... params) {
            // Sort array list; onPostExecute sets it with a new adapter
            sortedChats = chatStore.getAllChats();
            // A fresh comparator and date format are used per run, with the same rule as
            // ChatDateComparator: sort oldest first, reverse, and put unparseable dates last.
            Collections.sort(sortedChats, new TaskDateComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
            Collections.reverse(sortedChats);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The list, adapter and visibility are replaced together on the main thread, so the
            // click handler's index lookup matches the rows shown.
            chatList = sortedChats;
            chatAdapter = new ChatListAdapter(appContext, R.layout.main_chat_adaptor, chatList);
            chatListView.setAdapter(chatAdapter);
            if (chatList.size() == 0) {
                emptyAnimation.setVisibility(View.VISIBLE);
                chatListView.setVisibility(View.GONE);
            } else {
                emptyAnimation.setVisibility(View.GONE);
                chatListView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Applies the same date rule as ChatDateComparator, with its own format instance used on
         * the worker thread.
         */
        private class TaskDateComparator implements Comparator<ChatItem> {

            private final SimpleDateFormat dateFormat;

            TaskDateComparator(SortChatsTask task, SimpleDateFormat dateFormat) {
                this.dateFormat = dateFormat;
            }

            @Override
            public int compare(ChatItem o1, ChatItem o2) {
                return compareChats(o1, o2);
            }

            int compareChats(ChatItem o1, ChatItem o2) {
                try {
                    return this.dateFormat.parse(o1.date).compareTo(this.dateFormat.parse(o2.date));
                } catch (ParseException e) {
                    e.printStackTrace();
                    // Boolean.compare(false, true) is -1, so an unparseable date sorts before a
                    // parseable one and ends up last after the reverse.
                    return Boolean.compare(this.dateFormat.parse(o1.date, new ParsePosition(0)) != null,
                            this.dateFormat.parse(o2.date, new ParsePosition(0)) != null);
                }
            }
        }

    }

    private class ChatUpdateReceiver extends BroadcastReceiver {
        public ChatUpdateReceiver(MainActivity activity) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registration lasts until onDestroy, so this flag is what ignores broadcasts while
            // the detail or another screen is in front.
            if (prefs.getBoolean("main_chat_container", false)) {
                // Each broadcast starts a new task that reloads the whole list from the store.
                new SortChatsTask().execute();
            }
        }
    }


    /*LONG PRESS TO DELETE CHATS*/
    private class ChatSelectionListener implements AbsListView.MultiChoiceModeListener {
        public ChatSelectionListener(MainActivity activity) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            // The count shown as the title comes from the list view's own checked state, e.g. "3
            // Selected".
            mode.setTitle(chatListView.getCheckedItemCount() + " Selected");
            // The adapter keeps its own selected positions, which the delete confirmation reads.
            chatAdapter.toggleSelection(position);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.long_press_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the action menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // The dialog is built on appContext, which is this activity, so it can show
                    // over the list.
                    AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
                    alert.setMessage("Delete chat selected")
                            .setCancelable(false)
                            .setPositiveButton("Delete", new DeleteConfirmListener(this, mode))
                            .setNegativeButton("No", new CancelDialogListener(this)).show();
                    return true;
                default:
                    return false;
            }

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The adapter's selection is cleared whenever the action mode ends, whether after
            // delete or on cancel.
            chatAdapter.removeSelection();
        }

        private class DeleteConfirmListener implements DialogInterface.OnClickListener {

            private final ActionMode actionMode;

            public DeleteConfirmListener(ChatSelectionListener chatSelectionListener, ActionMode mode) {
                this.actionMode = mode;
            }

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Keys are row positions and values record whether each row is still selected.
                SparseBooleanArray selectedIds = chatAdapter.getSelectedIds();
                // Walking from the highest key down means that, if deleteChat removes rows from
                // the adapter's list, the positions still to be visited do not shift.
                for (int i = (selectedIds.size() - 1); i >= 0; i--) {
                    if (selectedIds.valueAt(i)) {
                        chatAdapter.deleteChat(chatAdapter.getChat(selectedIds.keyAt(i)));
                    }
                }
                // Finishing the mode calls onDestroyActionMode, which clears the adapter's
                // selection.
                actionMode.finish();
                // sort list and new adapter ready to set
                chatList = chatStore.getAllChats();
                if (chatList.size() == 0) {
                    emptyAnimation.setVisibility(View.VISIBLE);
                    chatListView.setVisibility(View.GONE);
                } else {
                    emptyAnimation.setVisibility(View.GONE);
                    chatListView.setVisibility(View.VISIBLE);
                }
                // The same rule as the other comparators applies: unparseable dates end up last
                // after the reverse.
                Collections.sort(chatList, new DeleteDateComparator(this, new SimpleDateFormat("dd MM yyyy, h:mm:ss a")));
                Collections.reverse(chatList);
                chatAdapter = new ChatListAdapter(appContext, R.layout.main_chat_adaptor, chatList);
                chatListView.setAdapter(chatAdapter);
            }

            private class DeleteDateComparator implements Comparator<ChatItem> {

                private final SimpleDateFormat dateFormat;

                public DeleteDateComparator(DeleteConfirmListener listener, SimpleDateFormat dateFormat) {
                    this.dateFormat = dateFormat;
                }

                @Override
                public int compare(ChatItem o1, ChatItem o2) {
                    return compareChats(o1, o2);
                }

                int compareChats(ChatItem o1, ChatItem o2) {
                    try {
                        return this.dateFormat.parse(o1.date).compareTo(this.dateFormat.parse(o2.date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return Boolean.compare(this.dateFormat.parse(o1.date, new ParsePosition(0)) != null,
                                this.dateFormat.parse(o2.date, new ParsePosition(0)) != null);
                    }
                }
            }
        }

        /**
         * The dialog closes itself when a button is pressed, so "No" needs no work and leaves the
         * selection and action mode as they are.
         */
        private class CancelDialogListener implements DialogInterface.OnClickListener {
            public CancelDialogListener(ChatSelectionListener chatSelectionListener) {
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }


    /*SEARCH QUERY*/

    private class SearchFocusListener implements View.OnFocusChangeListener {
        public SearchFocusListener(MainActivity activity) {
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    }

    private class SearchQueryListener implements SearchView.OnQueryTextListener {
        public SearchQueryListener(MainActivity activity) {
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String queryText) {
            // The adapter exists only after a non-empty list has been loaded, so typing before
            // then is ignored.
            if (queryText != null && chatAdapter != null) {
                // Surrounding spaces are dropped, so "  bob " filters the same as "bob".
                chatAdapter.filter(queryText.trim());
                chatListView.invalidate();
            }
            // Returning true marks every text change as handled by this listener.
            return true;
        }
    }

    private class SearchCollapseListener implements MenuItemCompat.OnActionExpandListener {
        public SearchCollapseListener(MainActivity activity) {
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Returning true lets the search item expand and collapse normally.
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            return true;
        }


    }
    /**
     * Handles a two-button overlay-permission dialog. The positive button closes the dialog and
     * opens the overlay settings for this package with request code 2084, the same as the dialog
     * in onCreate. The negative button only closes the dialog.
     */
    private class OverlayPermissionListener implements DialogInterface.OnClickListener {
        private final MainActivity activity;

        public OverlayPermissionListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    dialog.cancel();

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, 2084);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    }
}

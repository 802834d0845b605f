/*
 * Shows one chat's stored messages, loaded from ChatStore by the title saved in the "Preferences"
 * file, and lets the user reply, delete or copy messages, set a background image and browse recent
 * WhatsApp images. Long chats are shown through a window: allMessages holds the whole chat,
 * messageOffset marks where visibleMessages starts in it, and pull-to-refresh moves that start 30
 * messages back. A local "Msg" broadcast reloads the list while the detail_chat_container flag is
 * true. Back, Home and the toolbar clear the chat's unread count and toggle shared flags in
 * "Preferences". LoadOlderTask and ReloadMessagesTask do their list work on the main thread,
 * either posted with runOnUiThread or in onPostExecute.
 */
package com.welnono.chatheadsforwhatsapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import unnamed.ChatStore;
import unnamed.ChatMessage;
import unnamed.ChatItem;
import unnamed.MessageAdapter;
import unnamed.RecyclerTouchListener;
import unnamed.ReplySender;
import unnamed.ChatNotification;
import unnamed.NotificationStore;
import unnamed.al;
import unnamed.b30;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.s10;
import unnamed.v40;
import unnamed.w40;
import androidx.core.content.ContextCompat;
import unnamed.y10;
import unnamed.zk;

public class ChatDetail extends AppCompatActivity {

    /**
     * Chat title read from the "title" preference in onCreate; it is the key for loading messages,
     * unread counts, contact ids and the reply target.
     */
    public String title;
    /**
     * Only the first entry is checked, requested and used as the key in permissionPrefs.
     */
    public String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    public boolean openedAppSettings;
    /**
     * The "permissionStatus" file maps a permission name to true once a permission dialog for it
     * has been shown; that value later selects the app-settings dialog.
     */
    public SharedPreferences permissionPrefs;
    public RecyclerView messageList;
    public NonScrollingLayoutManager layoutManager;
    public MessageAdapter chatAdapter;
    public ChatStore database;
    public NotificationStore notificationStore;
    public SharedPreferences prefs;
    public BroadcastReceiver messageReceiver;
    /**
     * Every message of the chat in the order ChatStore returns them; visibleMessages is the tail
     * of this list starting at messageOffset.
     */
    public ArrayList<ChatMessage> allMessages;
    public ArrayList<ChatMessage> visibleMessages;
    public b30 emojiKeyboard;
    public EmojiconEditText messageInput;
    public Uri backgroundUri;
    public byte[] mediaBytes;
    public View rootView;
    public ImageView emojiButton;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Set by ScrollStateListener; a reload scrolls to the newest message only while this is true.
     */
    public boolean isScrolledToEnd;
    /**
     * Index in allMessages of the first shown message; 0 means the whole chat is shown.
     */
    public int messageOffset;
    /**
     * Unread count read in onCreate; it chooses the first window and scroll target, and is stored
     * in the ChatItem of each sent message.
     */
    public int newMessageCount;
    public Toolbar toolbar;
    public TextView titleView;
    public String isGroup;
    public String notificationTitle;
    public String format;
    public SimpleDateFormat dateFormat;
    public String timestamp;
    public ChatMessage sentMessage;
    public ChatItem pendingRecord;

    /**
     * Loads up to 30 older messages ahead of the current window when the user pulls to refresh,
     * then scrolls so the newly added messages sit just above the old top.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadOlderTask extends AsyncTask<Void, Void, Void> {
        public final ChatDetail detail;
        public int previousOffset;

        public LoadOlderTask(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(Void... params) {
            // Runs on the background thread but only posts PrependOlderRunnable to the main
            // thread; it is queued before this method returns, so the window is widened before
            // updateVisibleMessages runs.
            return loadOlderMessages(params);
        }

        @Override
        public void onPostExecute(Void result) {
            updateVisibleMessages(result);
        }

        public void updateVisibleMessages(Void result) {
            try {
                // Worked: 95 messages, previous start 65, new start 35, window of 60 gives 60 -
                // (95 - 65 + 1) = 29, the newest prepended message, just above the one that was on
                // top before.
                int scrollPosition = visibleMessages.size() - (allMessages.size() - previousOffset + 1);
                detail.messageList.scrollToPosition(scrollPosition);
                // Ends the spinner shown by the pull-to-refresh gesture.
                refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Void loadOlderMessages(Void... params) {

            runOnUiThread(new PrependOlderRunnable(this));

            return null;
        }

        /**
         * Does the window change on the main thread, where the lists, offset and adapter are
         * otherwise read and written.
         */
        public class PrependOlderRunnable implements Runnable {
            public final LoadOlderTask task;

            public PrependOlderRunnable(LoadOlderTask task) {
                this.task = task;
            }

            @Override
            public void run() {

                // Kept for updateVisibleMessages, which needs the start as it was before the move.
                previousOffset = messageOffset;

                // Move the window 30 messages further back
                messageOffset = messageOffset - 30;

                // Clamp: a start of 20 becomes -10 and then 0, so only the remaining 20 older
                // messages load and the window covers the whole chat.
                if (messageOffset < 0) {

                    messageOffset = 0;
                }
                // The tail is copied into a new list, so changes to visibleMessages do not reach
                // allMessages.
                visibleMessages = new ArrayList<>(allMessages.subList(messageOffset, allMessages.size()));

                // A new adapter over the widened list is set on the RecyclerView;
                // updateVisibleMessages then sets the scroll position.
                chatAdapter = new MessageAdapter(task.detail, visibleMessages, title, false);
                task.detail.messageList.setAdapter(task.detail.chatAdapter);

            }
        }
    }

    /**
     * Lists image files from the WhatsApp Images folder on external storage in the background,
     * then passes the newest 20 of them to the s10 picker on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class PhotoGalleryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Absolute file paths, newest first after loadPhotoPaths; written on the background thread
         * and read in onPostExecute.
         */
        public ArrayList<String> photoPaths;

        public final ChatDetail detail;

        public PhotoGalleryTask(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onPreExecute() {}

        @Override
        public Void doInBackground(Void... params) {
            return loadPhotoPaths(params);
        }

        @Override
        public void onPostExecute(Void result) {
            showPhotoPicker(result);
        }

        public void showPhotoPicker(Void result) {
            try {
                ArrayList<String> imagesToShow = new ArrayList<>();

                int count = 20;

                // At most 20 paths are passed; with 50 files, indexes 0 to 19 are taken, which are
                // the 20 newest after the reverse in loadPhotoPaths.
                if (photoPaths.size() <= count) {
                    imagesToShow.addAll(photoPaths);
                } else {
                    for (int x = 0; x < count; x++) {
                        imagesToShow.add(photoPaths.get(x));
                    }
                }

                // The picker is built for this activity with the selected paths, set up by the
                // chained calls and finished by the final a() call; any exception there is only
                // logged.
                s10 picker = s10.a(detail, imagesToShow);

                picker.c(R.color.colorPrimary);
                picker.a("Photo Gallery");
                picker.a(y10.WHITE);
                picker.b(3);
                picker.a(R.color.colorPrimary);
                picker.a();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public Void loadPhotoPaths(Void... params) {

            photoPaths = new ArrayList<>();

            // The folder is fixed relative to the external storage root.
            String targetPath = Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images/";

            File targetDirectory = new File(targetPath);

            // listFiles returns null when the folder is missing or unreadable; both null checks
            // then leave photoPaths empty, and the picker gets an empty list.
            File[] files = targetDirectory.listFiles();

            if (files != null) {

                // Sorts oldest first by last-modified time; the reverse below turns the paths into
                // newest first.
                Arrays.sort(files, new ModifiedTimeComparator(this));
            }

            if (files != null) {

                for (File file : files) {

                    // Subfolders are skipped, so only files directly in the folder are listed.
                    if (!file.isDirectory()) {
                        photoPaths.add(file.getAbsolutePath());
                    }
                }
            }
            // Newest images first
            Collections.reverse(photoPaths);
            return null;
        }

        /**
         * Orders files by lastModified, ascending.
         */
        public class ModifiedTimeComparator implements Comparator<File> {
            public ModifiedTimeComparator(PhotoGalleryTask task) {}

            @Override
            public int compare(File lhs, File rhs) {
                return compareByModified(lhs, rhs);
            }

            public int compareByModified(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // The app settings screen (101) returns a cancelled result, so it passes on to the
        // permission check below.
        if (resultCode == Activity.RESULT_OK || requestCode == 101) {

            // Request 1 is the background image chosen through action_background.
            if (requestCode == 1) {

                try {

                    // A null resultData throws here and ends at the toast below, like every other
                    // failure in this block.
                    backgroundUri = resultData.getData();

                    // The read grant is masked out of the result flags and made persistable, so
                    // onCreate can reopen the same URI in later sessions.
                    getBaseContext().getContentResolver().takePersistableUriPermission(backgroundUri, resultData.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION));

                    getPathFromUri(backgroundUri);

                    try (InputStream inStream = this.getContentResolver().openInputStream(backgroundUri)) {

                        Bitmap myBitmap = BitmapFactory.decodeStream(inStream);

                        // Scaled to exactly 480 by 800 whatever the source's aspect ratio. If
                        // decoding returned null, this call throws, which skips the preference
                        // writes and shows the toast.
                        Bitmap bitmapToUse = Bitmap.createScaledBitmap(myBitmap, 480, 800, false);

                        Drawable drawable = new BitmapDrawable(getResources(), bitmapToUse);

                        rootView.setBackground(drawable);

                    } catch (OutOfMemoryError ex) {

                        // An OutOfMemoryError leaves the background unchanged, but the URI is
                        // still saved below.
                        ex.printStackTrace();

                    }

                    // The saved URI and the cleared DefaultColor flag make onCreate load this
                    // image the next time the chat opens.
                    ChatDetail.this.prefs.edit().putString("Background", backgroundUri.toString()).apply();

                    ChatDetail.this.prefs.edit().putBoolean("DefaultColor", false).apply();

                } catch (Exception e) {

                    e.printStackTrace();
                    Toast.makeText(this, "Unable To Change Background, Try Again", Toast.LENGTH_LONG).show();

                }
            }

            switch (requestCode) {

                case 101:

                    // On return from app settings, the gallery opens only if the permission is now
                    // granted; otherwise nothing happens.
                    if (ContextCompat.checkSelfPermission(this, storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {


                        showGalleryPicker();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        try {
            // Clears the unread count stored for the chat's "id" preference, 0 if it is unset.
            database.setUnreadCount(prefs.getInt("id", 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setCount turns true once the count is cleared; onCreate and onResume set it back to
        // false.
        prefs.edit().putBoolean("setCount", true).apply();

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_detail_layout);

        // Each activity instance opens its own ChatStore for all reads and writes below.
        database = new ChatStore(ChatDetail.this);

        MyAppl.adLoader.loadBanner(findViewById(R.id.adView));


        permissionPrefs = getSharedPreferences("permissionStatus", Context.MODE_PRIVATE);

        prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);

        // setCount stays false while the chat is on screen; Back, Home and the toolbar set it true
        // after clearing the unread count.
        prefs.edit().putBoolean("setCount", false).apply();

        // While detail_chat_container is true, NewMessageReceiver reloads this chat.
        // onUserLeaveHint sets it back to false, and onResume to true again.
        prefs.edit().putBoolean("detail_chat_container", true).apply();

        prefs.edit().putBoolean("main_chat_container", false).apply();

        prefs.edit().putBoolean("audio_activity", false).apply();

        prefs.edit().putString("VersionId", "1.2").apply();


        messageList = findViewById(R.id.recyclerView);

        messageInput = findViewById(R.id.et_message);

        emojiButton = findViewById(R.id.emoji_btn);

        rootView = findViewById(R.id.root_view2222);

        LinearLayout sendButton = findViewById(R.id.btn_send);

        allMessages = new ArrayList<>();

        messageReceiver = new NewMessageReceiver(ChatDetail.this);

        notificationStore = NotificationStore.getInstance();

        if (prefs.getString("VersionId", "").equals("1.2"))

            toolbar = findViewById(R.id.toolbar_chats);

        setSupportActionBar(toolbar);

        // Tapping the toolbar acts like Back; see ToolbarClickListener.
        toolbar.setOnClickListener(new ToolbarClickListener(ChatDetail.this));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(new RefreshListener(ChatDetail.this));

        titleView = findViewById(R.id.action_bar_title_1);

        title = prefs.getString("title", "");

        try {
            // The unread count for this title decides which message the list opens on; it stays 0
            // if the lookup throws.
            newMessageCount = database.getUnreadCount(title);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!title.equals(""))

            titleView.setText(title);


        // The contact photo comes from ChatStore by the stored id; without one, a generated letter
        // placeholder is used.
        if (database.getContactPhoto(prefs.getInt("id", 0)) != null) {

            ImageView userPhoto = findViewById(R.id.conversation_contact_photo);

            userPhoto.setImageBitmap(database.getContactPhoto(prefs.getInt("id", 0)));


        } else {

            ImageView userPhoto = findViewById(R.id.conversation_contact_photo);
            // The first character of the title selects the placeholder letter and its color. An
            // empty title gets a placeholder with no letter.
            String letter = title.isEmpty() ? "" : title.substring(0, 1);
            userPhoto.setImageDrawable(zk.a().a(letter, al.b.a(letter)));

        }

        try {
            // This first load is replaced below; if the second load throws, visibleMessages keeps
            // this list, but no adapter is set.
            visibleMessages = database.getMessages(prefs.getString("title", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prefs.getString("Background", "null") == null) {

            rootView.setBackground(getResources().getDrawable(R.drawable.bg));

        } else if (!prefs.getBoolean("DefaultColor", true)) {

            // DefaultColor defaults to true, so a saved image is used only after onActivityResult
            // stored one and set the flag false; otherwise the layout's own background stays.
            Uri uri = Uri.parse(prefs.getString("Background", "null"));

            BitmapFactory.Options options;

            Bitmap bm = null;

            Resources res = getResources();

            try {

                // Net effect of these options: pixels are decoded, because inJustDecodeBounds ends
                // false, at half width and height through inSampleSize 2, with a 16 KB temp
                // buffer.
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inSampleSize = 2;
                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                options.inTempStorage = new byte[16 * 1024];

                InputStream inStream = null;

                String authority = uri.getAuthority();
                // A URI without an authority is not opened, and the background stays as laid out.
                if (authority != null) {

                    try {
                        // Taking the grant again needs the persisted grant from the document
                        // picker; a SecurityException here skips the inner catch and ends in the
                        // outer Throwable catch, after the finally block runs.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        inStream = getContentResolver().openInputStream(uri);
                        try {
                            bm = BitmapFactory.decodeStream(inStream, null, options);
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();

                    } finally {
                        if (inStream != null) {
                            try {
                                inStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (bm != null) {
                    // The half-size decode is stretched to 480 by 800, as in onActivityResult.
                    rootView.setBackground(new BitmapDrawable(res,
                            Bitmap.createScaledBitmap(bm, 480, 800, false)));
                }

            } catch (Throwable ex) {

                ex.printStackTrace();

            }

        }


        emojiKeyboard = new b30(this.getApplication(), rootView, messageInput, emojiButton);

        emojiKeyboard.a();

        layoutManager = new NonScrollingLayoutManager(ChatDetail.this);

        messageList.setLayoutManager(layoutManager);

        // Adapter changes do not change the RecyclerView's own size, so it can skip a full
        // relayout on item updates.
        messageList.setHasFixedSize(true);

        try {

            // The default "1.5" is used only when no title is stored.
            allMessages = database.getMessages(prefs.getString("title", "1.5"));

            // Long chats show only the newest messages; older ones load on pull-to-refresh
            if (allMessages.size() > 30) {

                // Worked: 100 messages with 40 unread give start 60, so all 40 unread show; 100
                // messages with 5 unread give start 70, the usual last 30.
                if (newMessageCount > 30) {

                    messageOffset = allMessages.size() - newMessageCount;

                } else {

                    messageOffset = allMessages.size() - 30;
                }

                visibleMessages = new ArrayList<>(allMessages.subList(messageOffset, allMessages.size()));

                chatAdapter = new MessageAdapter(ChatDetail.this, visibleMessages, title, false);

                messageList.setAdapter(chatAdapter);

                // Long presses on items reach MessageOptionsListener, which offers Delete and
                // Copy.
                messageList.addOnItemTouchListener(new RecyclerTouchListener(ChatDetail.this,
                        messageList, new MessageOptionsListener(ChatDetail.this)));

                if (newMessageCount != 0) {
                    // Opens on the oldest unread message: 30 items with 5 unread give position 25;
                    // with no unread messages, the last one.
                    messageList.scrollToPosition(chatAdapter.getItemCount() - newMessageCount);

                } else {

                    messageList.scrollToPosition(chatAdapter.getItemCount() - 1);
                }


                sendButton.setOnClickListener(new SendButtonListener(ChatDetail.this));

                messageList.addOnScrollListener(new ScrollStateListener(ChatDetail.this));
                // The receiver is registered only after the adapter exists, because a reload
                // writes to chatAdapter; onDestroy unregisters it.
                LocalBroadcastManager.getInstance(ChatDetail.this).registerReceiver(messageReceiver, new IntentFilter("Msg"));

            } else {

                // Short chats share one list: visibleMessages and allMessages are the same object,
                // and messageOffset stays 0.
                visibleMessages = allMessages;

                chatAdapter = new MessageAdapter(ChatDetail.this, visibleMessages, title, false);
                messageList.setAdapter(chatAdapter);

                messageList.addOnItemTouchListener(new RecyclerTouchListener(ChatDetail.this,
                        messageList, new MessageOptionsListener(ChatDetail.this)));

                if (newMessageCount != 0) {

                    // Same rule as above: 12 items with 3 unread open at position 9.
                    messageList.scrollToPosition(chatAdapter.getItemCount() - newMessageCount);

                } else {
                    messageList.scrollToPosition(chatAdapter.getItemCount() - 1);
                }


                sendButton.setOnClickListener(new SendButtonListener(ChatDetail.this));

                messageList.addOnScrollListener(new ScrollStateListener(ChatDetail.this));
                LocalBroadcastManager.getInstance(ChatDetail.this).registerReceiver(messageReceiver, new IntentFilter("Msg"));
            }

        } catch (Exception e) {

            // If loading throws, no adapter, send listener or broadcast receiver is attached.
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_chat_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_gallery:

                // Reading storage needs the permission; when it is already granted, the gallery
                // opens at once.
                if (ContextCompat.checkSelfPermission(ChatDetail.this, storagePermissions[0]) != PackageManager.PERMISSION_GRANTED) {


                    // After an earlier denial the system asks for a rationale: Accept requests the
                    // permission with code 100, and Decline does nothing.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermissions[0])) {

                        v40 dialog = new v40(this);
                        dialog.d("Permission Needed!");
                        dialog.a(getResources().getString(R.string.read_storage_permission_info_2));
                        dialog.b(ContextCompat.getColor(this, R.color.colorAccent));
                        dialog.c(ContextCompat.getColor(this, R.color.white));
                        dialog.a(ContextCompat.getColor(this, R.color.colorAccent));
                        dialog.c("Accept");
                        dialog.b("Decline");
                        dialog.a(false);
                        dialog.b(new w40() {
                            @Override
                            public void a() {


                                ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);


                            }
                        });
                        dialog.a(new w40() {
                            @Override
                            public void a() {

                            }
                        });
                        dialog.a();


                    } else if (permissionPrefs.getBoolean(storagePermissions[0], false)) {

                        // Permission was asked before; send the user to the app settings
                        v40 storage = new v40(this);
                        storage.d("Permission Needed!");
                        storage.a(getResources().getString(R.string.read_storage_permission_info_2));
                        storage.b(ContextCompat.getColor(this, R.color.colorAccent));
                        storage.c(ContextCompat.getColor(this, R.color.white));
                        storage.a(ContextCompat.getColor(this, R.color.colorAccent));
                        storage.c("Accept");
                        storage.b("Decline");
                        storage.a(false);
                        storage.b(new w40() {
                            @Override
                            public void a() {

                                // openedAppSettings is set before leaving for the system settings
                                // screen.
                                openedAppSettings = true;

                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", ChatDetail.this.getPackageName(), null);
                                intent.setData(uri);
                                // Request 101 makes onActivityResult check the permission again on
                                // return and open the gallery if it is granted.
                                startActivityForResult(intent, 101);

                            }
                        });
                        storage.a(new w40() {
                            @Override
                            public void a() {

                            }
                        });
                        storage.a();
                    } else {

                        // First request: the same dialog, and Accept requests the permission with
                        // code 100.
                        v40 dialog = new v40(this);
                        dialog.d("Permission Needed!");
                        dialog.a(getResources().getString(R.string.read_storage_permission_info_2));
                        dialog.b(ContextCompat.getColor(this, R.color.colorAccent));
                        dialog.c(ContextCompat.getColor(this, R.color.white));
                        dialog.a(ContextCompat.getColor(this, R.color.colorAccent));
                        dialog.c("Accept");
                        dialog.b("Decline");
                        dialog.a(false);
                        dialog.b(new w40() {
                            @Override
                            public void a() {


                                ActivityCompat.requestPermissions(ChatDetail.this, storagePermissions, 100);


                            }
                        });
                        dialog.a(new w40() {
                            @Override
                            public void a() {

                            }
                        });
                        dialog.a();

                    }
                    // Recorded in every branch once a dialog is shown, before the user answers, so
                    // a later denied attempt without a rationale takes the settings branch.
                    permissionPrefs.edit().putBoolean(storagePermissions[0], true).apply();


                } else {

                    showGalleryPicker();

                }

                return true;
            case R.id.action_background:
                // ACTION_OPEN_DOCUMENT gives a URI whose read grant can be made persistable; the
                // result arrives as request 1.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), 1);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate.
        LocalBroadcastManager.getInstance(ChatDetail.this).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on screen after onUserLeaveHint: messages count as read and reload again.
        prefs.edit().putBoolean("setCount", false).apply();
        prefs.edit().putBoolean("detail_chat_container", true).apply();
    }

    /**
     * Leaving with the Home button clears the same unread state as Back. It also clears the screen
     * flags, so broadcasts stop triggering reloads until onResume.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        try {
            // Same clearing as in onBackPressed.
            database.setUnreadCount(prefs.getInt("id", 0), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs.edit().putBoolean("setCount", true).apply();

        prefs.edit().putBoolean("main_chat_container", false).apply();

        prefs.edit().putBoolean("detail_chat_container", false).apply();

        prefs.edit().putBoolean("audio_activity", false).apply();
    }

    /**
     * Reloads the chat from ChatStore after a "Msg" broadcast and updates the existing adapter,
     * keeping the current window start.
     */
    @SuppressLint("StaticFieldLeak")
    public class ReloadMessagesTask extends AsyncTask<String, Void, ChatMessage> {
        public final ChatDetail detail;

        public ReloadMessagesTask(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public ChatMessage doInBackground(String... params) {
            // Nothing runs in the background: the lists and the offset are main-thread state, so
            // onPostExecute reloads them there.
            return null;
        }

        @Override
        public void onPostExecute(ChatMessage result) {
            // The reload runs here on the main thread, then its result is applied to the adapter.
            loadMessages();
            applyMessages(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        public void applyMessages(ChatMessage result) {
            // AsyncTask's own onPostExecute is an empty hook.
            super.onPostExecute(result);
            // Dropping cached item views makes every row bind again from the reloaded list.
            detail.messageList.getRecycledViewPool().clear();

            // The list follows new messages only when the user was already at the bottom;
            // otherwise the position is left alone.
            if (detail.isScrolledToEnd) {
                detail.chatAdapter.setMessages(detail.visibleMessages);
                detail.messageList.scrollToPosition(detail.chatAdapter.getItemCount() - 1);
            } else {
                detail.chatAdapter.setMessages(detail.visibleMessages);
            }
        }

        public ChatMessage loadMessages(String... params) {

            try {

                allMessages = new ArrayList<>();
                // Reloaded by the title field, the same key used in onCreate.
                allMessages = database.getMessages(title);
                if (allMessages.size() > 30) {
                    // A window start that was already moved is kept, and so is 0 once all older
                    // messages were loaded. An offset of 0 over a window of at most 30, a chat
                    // that was not cut yet, is recomputed to show the last 30, for example 65
                    // for 95 messages.
                    if (messageOffset == 0 && visibleMessages.size() <= 30) {
                        messageOffset = allMessages.size() - 30;
                    }
                    visibleMessages = new ArrayList<>(allMessages.subList(detail.messageOffset, allMessages.size()));
                } else {
                    // Short chats show the whole list, and messageOffset is left unchanged.
                    visibleMessages = allMessages;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Long-press handler for message rows; a plain click does nothing.
     */
    public class MessageOptionsListener implements MessageAdapter.ClickListener {
        public final ChatDetail detail;

        public MessageOptionsListener(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onClick(View v, final int position) {
        }

        @Override
        public void onLongClick(View v, final int position) {

            // Keeps the text after the first ": ": "Ann: hi" gives " hi", leading space included,
            // since only one character past indexOf is skipped; text without ": " stays whole
            // because indexOf returns -1.
            final String message = detail.chatAdapter.getMessageText(position).substring(detail.chatAdapter.getMessageText(position).indexOf(": ") + 1, detail.chatAdapter.getMessageText(position).length());

            final CharSequence[] options = {"Delete", "Copy"};

            AlertDialog.Builder builder = new AlertDialog.Builder(ChatDetail.this);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // which indexes options: 0 is Delete, 1 is Copy.
                    if (options[which].equals("Delete")) {

                        try {

                            int id = detail.chatAdapter.getMessageId(position);

                            // An id of -1 from getMessageId means no stored message, so nothing is
                            // deleted.
                            if (id != -1) {

                                // Removed from the database first, then from the adapter at the
                                // long-pressed position.
                                detail.database.deleteMessage(id);
                                detail.chatAdapter.removeMessage(position);
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    } else {

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        // The trimmed text from above is copied under the label "text"; a null
                        // clipboard service skips the copy.
                        ClipData clip = ClipData.newPlainText("text", message);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                        }

                    }
                }
            });


            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();

        }
    }

    /**
     * Differs from LinearLayoutManager only in turning predictive item animations off.
     */
    public static class NonScrollingLayoutManager extends LinearLayoutManager {
        public NonScrollingLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    /**
     * Receives the local "Msg" broadcast registered in onCreate.
     */
    public class NewMessageReceiver extends BroadcastReceiver {
        public final ChatDetail detail;

        public NewMessageReceiver(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("package");
            // The title, isgroup and format extras are stored on the activity before the reload
            // check.
            detail.notificationTitle = intent.getStringExtra("title");
            detail.isGroup = intent.getStringExtra("isgroup");
            detail.format = intent.getStringExtra("format");

            // Reloads only while this screen is flagged as open, true from onCreate and onResume
            // and false after onUserLeaveHint, and only for broadcasts whose package extra is
            // WhatsApp's.
            if (detail.prefs.getBoolean("detail_chat_container", false) && packageName.equals("com.whatsapp")) {

                new ReloadMessagesTask(ChatDetail.this).execute();
            }
        }
    }

    public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        public final ChatDetail detail;

        public RefreshListener(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onRefresh() {
            // Each pull starts a new LoadOlderTask, which moves the window another 30 messages
            // back.
            new LoadOlderTask(ChatDetail.this).execute();
        }

    }

    public class ScrollStateListener extends RecyclerView.OnScrollListener {
        public final ChatDetail detail;

        public ScrollStateListener(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            // Worked: first visible 20 plus 10 children on screen against 30 items gives 30 >= 30,
            // so the list is at the end; first visible 15 gives 25, so it is not.
            if (detail.layoutManager.findFirstVisibleItemPosition() + detail.layoutManager.getChildCount() >= detail.layoutManager.getItemCount()) {
                detail.isScrolledToEnd = true;

            } else {
                detail.isScrolledToEnd = false;
            }
        }
    }

    public class SendButtonListener implements View.OnClickListener {
        public final ChatDetail detail;

        public SendButtonListener(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onClick(View v) {
            final String message = detail.messageInput.getText().toString();
            if (!TextUtils.isEmpty(message)) {

                // The reply target is looked up by title in the NotificationStore singleton.
                final ChatNotification chat = detail.notificationStore.getNotification(detail.title);
                ReplySender replySender = new ReplySender(detail);

                // The message is stored and shown locally only when a reply target exists for this
                // title and ReplySender.sendReply reports success. The input is cleared in every
                // case.
                if (chat != null) {
                    if (replySender.sendReply(detail.title, message)) {

                        // The unread count is cleared before the sent message is stored and shown.
                        detail.database.setUnreadCount(detail.prefs.getInt("id", 0), 0);
                        detail.sendMessage(message);

                    } else {
                        Toast.makeText(ChatDetail.this, "Unable To Send, Try Again Later", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ChatDetail.this, "Unable To Send, Try Again Later", Toast.LENGTH_SHORT).show();
                }

                detail.messageInput.setText("");
            }
        }
    }

    public class ToolbarClickListener implements View.OnClickListener {
        public final ChatDetail detail;

        public ToolbarClickListener(ChatDetail detail) {
            this.detail = detail;
        }

        @Override
        public void onClick(View v) {

            try {
                // Same steps as onBackPressed: clear the unread count, set setCount and finish.
                detail.database.setUnreadCount(prefs.getInt("id", 0), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            detail.prefs.edit().putBoolean("setCount", true).apply();

            finish();
        }
    }

    @SuppressLint("SimpleDateFormat")
    public final void sendMessage(String message) {

        // The timestamp uses day, month, year, 12-hour time and an AM/PM marker in the default
        // time zone.
        dateFormat = new SimpleDateFormat("dd MM yyyy, h:mm:ss a");
        dateFormat.setTimeZone(TimeZone.getDefault());
        timestamp = dateFormat.format(new Date());

        // Stored as an outgoing "out" message with the contact id for this title and empty
        // remaining fields.
        sentMessage = new ChatMessage(title, message, timestamp, database.getContactId(title), "", "out", "");

        database.addMessage(sentMessage);

        // A ChatItem with the id, title, mediaBytes, the unread count from onCreate and the
        // timestamp is written through addUnreadMessage.
        pendingRecord = new ChatItem(prefs.getInt("id", 0), title, mediaBytes, newMessageCount, timestamp);

        database.addUnreadMessage(pendingRecord);

        // The message is appended to the adapter directly, not through a reload, and the list
        // scrolls to it.
        chatAdapter.addMessage(sentMessage);

        messageList.scrollToPosition(chatAdapter.getItemCount() - 1);

    }

    /**
     * Queries the MediaStore DATA column for the URI and returns the first row's value, or null
     * when the cursor has no rows; the cursor is closed in every case.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
        } finally {
            cursor.close();
        }
        return path;
    }


    /**
     * Both callers in this class check the storage permission first; the listing then runs in
     * PhotoGalleryTask.
     */
    public final void showGalleryPicker() {
        new PhotoGalleryTask(ChatDetail.this).execute();
    }

}

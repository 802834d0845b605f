/*
 * Runs a bound foreground service that shows floating chat heads keyed by contact id, each opening
 * a panel with the stored message history, a reply box and a banner ad. openChat resolves a
 * contact name to its id and calls initBubbles, which on first use builds mChatHeadManager with
 * the adapter and callbacks defined here and moves the service to the foreground. It then adds or
 * shows the head for that id. ChatHeadViewAdapter builds the panel and loads history from
 * ChatStore into the static lists all and messages and the index last, which the refresh and
 * reload tasks later page through. Preferences carry state between these parts: "title" holds the
 * open contact, "attached" is 1 while a panel is built and 2 after it closes, and "vertical" keeps
 * the bubble position.
 */
package com.welnono.chatheadsforwhatsapp;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import unnamed.ChatMessage;
import unnamed.ChatNotification;
import unnamed.ChatStore;
import unnamed.MessageAdapter;
import unnamed.NotificationStore;
import unnamed.RecyclerTouchListener;
import unnamed.ReplySender;
import unnamed.ColorPreferences;
import unnamed.ChatItem;
import unnamed.al;
import unnamed.b30;
import unnamed.bu;
import unnamed.ct;
import unnamed.eu;
import unnamed.fu;
import unnamed.hu;
import unnamed.nu;
import unnamed.ot;
import unnamed.ou;
import unnamed.pt;
import unnamed.pu;
import androidx.core.app.NotificationCompat;
import unnamed.ut;
import unnamed.xt;

public class ChatHeadService extends Service {
    /**
     * Handed to clients by onBind so they can reach this service instance directly through
     * getService.
     */
    public final IBinder mBinder = new LocalBinder(this);
    public NotificationStore notificationStore;
    @SuppressLint("StaticFieldLeak")
    public static eu<String> mChatHeadManager;
    public String contactName;
    public String currentTime;
    /**
     * Holds only the "attached" flag: createChatHeadView sets it to 1, and dismiss, detach and
     * openChat set it to 2.
     */
    public SharedPreferences savedCLprefs;
    /**
     * Static because HistoryLoadTask is a static class and reads the open contact's "title" from
     * it.
     */
    public static SharedPreferences prefs;
    public static ChatStore mDBHandler;
    /**
     * Unread count of the contact whose panel was built last; it decides how many messages are
     * shown and where the list scrolls.
     */
    public int unreadCount;
    public SharedPreferences sp;
    public NotificationManager nm;
    /**
     * Guards initBubbles so the manager is built once; BubbleCallbacks sets it back to true when
     * no heads remain, so the next openChat rebuilds everything.
     */
    public boolean firstRun;
    /**
     * Panel views keyed by chat head id, checked by createChatHeadView, dismissChatHead and
     * detachChatHead before inflating or removing a view.
     */
    public Map<String, View> viewCache = new HashMap<String, View>();
    /**
     * Passed as the image of the ChatItem that sendMessage stores; createAvatar uses its own local
     * of the same name instead.
     */
    public byte[] imageInByte = null;
    public b30 emojiKeyboard;
    //UI widgets.
    public ViewGroup rootViewTop, rootViewBottom;
    public View chatRootView, fullBackground;
    public EmojiconEditText editMessage;
    public LinearLayout sendButton;
    public ImageView sendIcon, goToAppButton, emojiButton;
    public FrameLayout cardView;
    public ColorPreferences themeSession;
    public TextView centreTitleChatView;
    public SwipeRefreshLayout swipeRefreshLayout;

    public static Handler mainHandler;
    /**
     * Full history of the open contact as returned by ChatStore.getMessages.
     */
    public static ArrayList<ChatMessage> all;
    /**
     * The slice of all from index last to its end that the adapter displays.
     */
    public static ArrayList<ChatMessage> messages;
    /**
     * Start index of messages within all; MessageLoadTask lowers it by 30 per refresh, and
     * HistoryLoadTask keeps it unless it is 0.
     */
    public static int last;
    @SuppressLint("StaticFieldLeak")
    public static MessageAdapter mAdapter;
    public ChatLayoutManager mLayoutManager;
    @SuppressLint("StaticFieldLeak")
    public static RecyclerView recyclerView;
    /**
     * Set by ChatScrollListener; HistoryLoadTask scrolls to the newest message after a reload only
     * when this is true.
     */
    public static boolean isOnBottom;
    /**
     * Contact id of the chat last passed to openChat.
     */
    public static int id;
    public ChatMessage sentMessage;
    public SimpleDateFormat sdf;
    public ChatItem unreadMessage;

    public ChatHeadService() {
        // Replaces the static list on every construction, so history from an earlier service
        // instance is not reused.
        all = new ArrayList<>();
    }

    /*
     * Binders
     */
    public class LocalBinder extends Binder {
        public final ChatHeadService service;

        public LocalBinder(ChatHeadService service) {
            this.service = service;
        }

        public ChatHeadService getService() {
            return service;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Everything here must be ready before initBubbles or openChat runs, because both read
        // prefs, sp and mDBHandler right away.
        mDBHandler = new ChatStore(this);
        prefs = getSharedPreferences("Preferences",
                Context.MODE_PRIVATE);
        savedCLprefs = getSharedPreferences("SavedCL",
                Context.MODE_PRIVATE);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        notificationStore = NotificationStore.getInstance();
        firstRun = true;
        // A Handler built with no Looper argument uses the calling thread's looper; onCreate runs
        // on the main thread, so postToUi posts onto the UI thread.
        mainHandler = new Handler();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default return value; the bubbles are started by openChat, not by the start
        // intent.
        return super.onStartCommand(intent, flags, startId);
    }


    /*
    * Sets up the chat head manager once and moves the service to the foreground.
    */
    public void initBubbles() {
        try {
            // Every call after the first does nothing until BubbleCallbacks sets firstRun back to
            // true.
            if (firstRun) {
                mChatHeadManager = new eu<>(this, new fu(this));
                // Example: after a drag saved "vertical" as 540, the head starts at y 540 when
                // "key_bubble_position" is on; otherwise it uses 200 and the saved value is
                // ignored.
                final int positionStartY = prefs.getInt("vertical", 200);
                if (sp.getBoolean("key_bubble_position", false)) {
                    mChatHeadManager.a(new ct(this, 0, positionStartY));
                } else {
                    mChatHeadManager.a(new ct(this, 0, 200));
                }
                mChatHeadManager.a(new ChatHeadViewAdapter(this));
                // Adds a listener to handle the lifecycle events for the Bubbles.
                mChatHeadManager.a(new BubbleCallbacks(this));
                mChatHeadManager.a(bu.class, null);
                // Cleared only after every setup call succeeds; if one throws, the catch leaves
                // firstRun true and the next call tries again.
                firstRun = false;
                // Foreground status comes last, after the manager exists, so the service stays
                // running while heads are on screen.
                ensureForeground();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void ensureForeground() {
        showForegroundNotification();
    }

    @SuppressLint("WrongConstant")
    public void showForegroundNotification() {
        // The NotificationManager is fetched once and cached in nm for later calls.
        if (nm == null) {
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = nm.getNotificationChannel("my_package_channel_1");
            // The channel is created only when it is missing; an existing channel keeps its
            // importance, so raising IMPORTANCE_HIGH here has no effect after the first run.
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel("my_package_channel_1", "my_package_channel", importance);
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(false);
                nm.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(ChatHeadService.this, "my_package_channel_1");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentTitle("You have new messages");
            builder.setSmallIcon(R.drawable.mainicon);
            builder.setContentText("Read it Silently");
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            // Tapping the notification brings MainActivity to the front; CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance instead of stacking a new one.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            builder.setTicker("You have new messages");
        } else {
            builder = new NotificationCompat.Builder(this);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentTitle("You have new messages");
            builder.setSmallIcon(R.drawable.mainicon);
            builder.setContentText("Read it Silently");
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
            builder.setTicker("You have new messages");
            // Before Android O there are no channels, so priority is set on the builder instead of
            // through channel importance.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Foreground id 1002 is the notification shown while the service runs in the foreground.
        startForeground(1002, builder.build());
    }

    public class BubbleCallbacks implements ut {

        public final ChatHeadService service;

        public BubbleCallbacks(ChatHeadService service) {
            this.service = service;
        }

        @Override
        public void a(ot bubble) {

        }

        @Override
        public void b(ot bubble) {
            // Stores the head's vertical spring value as an int under "vertical", the value
            // initBubbles reads when "key_bubble_position" is enabled.
            if (bubble.getVerticalSpring() != null) {
                prefs.edit().putInt("vertical", (int) bubble.getVerticalSpring().b()).apply();
            }
        }

        @Override
        public void a(Object item, boolean allClosed) {
            // Runs only when getBubbleManager().d() is empty; setting firstRun makes the next
            // openChat rebuild the manager and go foreground again.
            if (getBubbleManager().d().isEmpty()) {
                service.firstRun = true;
                NotificationManager nm = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
                // Passing false leaves the current notification in place while the service leaves
                // the foreground state.
                service.stopForeground(false);
                if (nm != null) {
                    // Cancels notification id 111, which differs from the foreground id 1002.
                    nm.cancel(111);
                }
            }
        }

        @Override
        public void a(Object item) {

        }

        @Override
        public void a(pt oldArrangement, pt newArrangement) {

        }
    }

    /**
     * Implements Adapter of {@link eu}
     */
    public class ChatHeadViewAdapter implements xt<String> {

        public final ChatHeadService service;

        public ChatHeadViewAdapter(ChatHeadService service) {
            this.service = service;
        }

        @Override
        public void a(String chatId, ot chatHead, ViewGroup layout) {
            detachChatHead(chatId, chatHead, layout);
        }

        @Override
        public void b(String chatId, ot chatHead, ViewGroup layout) {
            dismissChatHead(chatId, chatHead, layout);
        }

        @Override
        public View c(String chatHeadKey, ot bubble, ViewGroup layout) {
            return createChatHeadView(chatHeadKey, bubble, layout);
        }

        @Override
        public Drawable a(String chatHeadId) {
            return avatarFor(service, chatHeadId);
        }

        @SuppressLint("NewApi")
        public View createChatHeadView(final String chatHeadKey, ot bubble, ViewGroup layout) {
            View view = null;

            // Reassigns the store on every call, so the send button always reads the current
            // NotificationStore instance.
            setNotificationStore(service, NotificationStore.getInstance());
            // chatHeadKey must be a numeric string, or Integer.valueOf throws
            // NumberFormatException before any view is built.
            contactName = mDBHandler.getContactName(Integer.valueOf(chatHeadKey));
            prefs.edit().putBoolean("setCount", false).apply();
            // Save the current chat for adding message later.
            prefs.edit().putString("title", contactName).apply();
            savedCLprefs.edit().putInt("attached", 1).apply();


            // Checks if chat head is already present or not.
            if ((view = viewCache.get(chatHeadKey)) == null) {

                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    chatRootView = inflater.inflate(R.layout.chat_head_layout, layout, false);
                }

                themeSession = ColorPreferences.getInstance(getApplicationContext());
                // Instantiate FBAudience AdView
                LinearLayout fb = chatRootView.findViewById(R.id.adView);
                AdView adView = new AdView(getApplicationContext(), getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
                fb.addView(adView);
                // The ad is requested only when a connection is active or being made; otherwise
                // its container is hidden.
                if (isNetworkAvailable()) {
                    fb.setVisibility(LinearLayout.VISIBLE);
                    // Request an ad
                    adView.loadAd();
                } else {
                    fb.setVisibility(LinearLayout.GONE);
                }

                editMessage = chatRootView.findViewById(R.id.et_message);
                recyclerView = chatRootView.findViewById(R.id.recyclerView);
                sendButton = chatRootView.findViewById(R.id.btn_send);
                sendIcon = chatRootView.findViewById(R.id.imageSend);
                goToAppButton = chatRootView.findViewById(R.id.go_to_app);
                swipeRefreshLayout = chatRootView.findViewById(R.id.swipeRefreshLayout);
                emojiButton = chatRootView.findViewById(R.id.emoji_btn);
                fullBackground = chatRootView.findViewById(R.id.root_view2222);
                rootViewTop = chatRootView.findViewById(R.id.root_view34);
                rootViewBottom = chatRootView.findViewById(R.id.root_view2);
                cardView = chatRootView.findViewById(R.id.card_view);
                centreTitleChatView = chatRootView.findViewById(R.id.centerTitle);
                centreTitleChatView.setText(contactName);

                // Pulling down runs MessageLoadTask, which adds 30 earlier messages to the list.
                swipeRefreshLayout.setOnRefreshListener(
                        new RefreshListener(this)
                );
                // themeSession.getColor must return a string that Color.parseColor accepts, or
                // this throws IllegalArgumentException.
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor(themeSession.getColor()), PorterDuff.Mode.SRC_ATOP);
                sendIcon.setColorFilter(colorFilter);
                cardView.setBackgroundResource(R.drawable.round_corner_top);
                // The cast works only because round_corner_top, set just above, gives the card a
                // GradientDrawable background.
                GradientDrawable gradientDrawable = (GradientDrawable) cardView.getBackground();
                gradientDrawable.setColor(Color.parseColor(themeSession.getColor()));
                // Setting Background to our ChatHeadView Layout.
                if (prefs.getBoolean("DefaultColor", true)) {
                    fullBackground.setBackground(getResources().getDrawable(R.drawable.bg));
                } else {
                    String imageName = prefs.getString("Background", "null");
                    if (imageName == null) {
                        fullBackground.setBackground(getResources().getDrawable(R.drawable.bg));
                    } else {
                        Uri imageLocation = Uri.parse(prefs.getString("Background", "null"));
                        Resources resource = getResources();
                        InputStream in = null;
                        Bitmap inBitmap = null;
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // inSampleSize 2 decodes at half the width and height, a quarter of
                            // the pixels, before the bitmap is scaled to 480 by 800.
                            options.inSampleSize = 2;
                            options.inJustDecodeBounds = false;
                            options.inTempStorage = new byte[16 * 1024];
                            // A URI with no authority is skipped, so no custom background is set
                            // and the layout keeps its own.
                            if (imageLocation.getAuthority() != null) {
                                try {

                                    // Persisting read permission lets the picked image still open
                                    // after a restart; it throws SecurityException if the grant
                                    // cannot be persisted, which the outer catch turns into the
                                    // default background.
                                    getContentResolver().takePersistableUriPermission(imageLocation, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    in = getContentResolver().openInputStream(imageLocation);
                                    try {
                                        inBitmap = BitmapFactory.decodeStream(in, null, options);

                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                    if (in != null) {

                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs even after FileNotFoundException, but sets a background
                                    // only if a bitmap was decoded.
                                    if (inBitmap != null) {
                                        fullBackground.setBackground(new BitmapDrawable(resource, Bitmap.createScaledBitmap(inBitmap, 480, 800, false)));
                                    }
                                }
                            }
                        } catch (Exception e) {
                            fullBackground.setBackground(getResources().getDrawable(R.drawable.bg));
                        }
                    }
                }

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String message = editMessage.getText().toString();
                        // Empty input does nothing and also leaves the text box as it is.
                        if (!TextUtils.isEmpty(message)) {
                            ChatNotification notification = getNotificationStore(service).getNotification(prefs.getString("title", ""));
                            ReplySender client = new ReplySender(service);
                            // The reply is sent only when a stored notification exists for the
                            // "title" contact; if there is none, sendReply is never called and the
                            // toast is shown.
                            if (notification != null && client.sendReply(prefs.getString("title", ""), message)) {
                                // On success the unread count is reset first, so the badge shows
                                // no count when the head is redrawn.
                                mDBHandler.setUnreadCount(Integer.valueOf(chatHeadKey), 0);
                                getBubbleManager().a(chatHeadKey);
                                // The message is saved and added to the list only after sendReply
                                // reports success.
                                sendMessageFor(service, message, chatHeadKey);
                            } else {
                                Toast.makeText(service.getBaseContext(), "Unable To Send, Try Again Later", Toast.LENGTH_SHORT).show();
                            }
                            // The box is cleared whether the send worked or not, so failed text is
                            // not kept.
                            editMessage.setText("");
                        }
                    }
                });
                goToAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        prefs.edit().putString("title", contactName).apply();
                        // ChatDetail reads the contact from "title" and "id", so both are written
                        // before it starts.
                        prefs.edit().putInt("id", Integer.valueOf(chatHeadKey)).apply();
                        Intent detailIntent = new Intent(service.getBaseContext(), ChatDetail.class);
                        // NEW_TASK is needed because the activity is started from a service, which
                        // has no task of its own.
                        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(detailIntent);
                        getBubbleManager().c(true);
                    }
                });

                try {
                    // If either call throws, the old unreadCount and all are kept, and the list
                    // shows the previous contact's data.
                    unreadCount = mDBHandler.getUnreadCount(contactName);
                    all = mDBHandler.getMessages(contactName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Creating the layout manager for our recyclerView.
                mLayoutManager = new ChatLayoutManager(service);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setHasFixedSize(true);
                // Attaching chatAdapter to recyclerView.
                try {
                    // Examples: with 100 messages and 45 unread, last is 55 and all 45 unread are
                    // shown; with 5 unread, last is 70 and the newest 30 are shown.
                    if (all.size() > 30) {
                        if (unreadCount > 30) {
                            last = all.size() - unreadCount;
                        } else {
                            last = all.size() - 30;
                        }
                        // Copied into a new list so later changes to messages do not write through
                        // to all.
                        messages = new ArrayList<>(all.subList(last, all.size()));
                        mAdapter = new MessageAdapter(service, messages, contactName, true);
                        recyclerView.setAdapter(mAdapter);
                        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(service.getBaseContext(), recyclerView, new MessageClickListener(this)));
                        recyclerView.addOnScrollListener(new ChatScrollListener(this));
                        if (unreadCount != 0) {
                            // With 30 items and 5 unread this scrolls to position 25, the first
                            // unread message.
                            recyclerView.scrollToPosition(mAdapter.getItemCount() - unreadCount);
                        } else {
                            recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                        view = chatRootView;
                        viewCache.put(chatHeadKey, chatRootView);
                    } else {
                        // With 30 or fewer messages, messages and all are the same list object.
                        messages = all;
                        mAdapter = new MessageAdapter(service, messages, contactName, true);
                        recyclerView.setAdapter(mAdapter);
                        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(service.getBaseContext(), recyclerView, new MessageClickListener(this)));
                        recyclerView.addOnScrollListener(new ChatScrollListener(this));
                        if (unreadCount != 0) {
                            recyclerView.scrollToPosition(mAdapter.getItemCount() - unreadCount);
                        } else {
                            recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                        view = chatRootView;
                        viewCache.put(chatHeadKey, chatRootView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Built on every call, including when the view came from the cache, and tied to the
            // most recently inflated rootViewBottom, editMessage and emojiButton fields.
            emojiKeyboard = new b30(service, rootViewBottom, editMessage, emojiButton);
            emojiKeyboard.a();
            layout.addView(view);
            // Empties the whole cache after the view is added, so the next call for any key
            // inflates a new view.
            viewCache.clear();
            return view;
        }

        public boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null result, meaning no active network, counts as offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        }


        public void dismissChatHead(String chatId, ot chatHead, ViewGroup layout) {
            View view;
            // Removes the cached view only when one exists; the preference flags are reset either
            // way.
            if ((view = viewCache.get(chatId)) != null) {
                viewCache.remove(chatId);
                layout.removeView(view);
            }
            savedCLprefs.edit().putInt("attached", 2).apply();
            // "setCount" is set to true here and back to false when a panel is built.
            prefs.edit().putBoolean("setCount", true).apply();
        }


        public void detachChatHead(String chatId, ot chatHead, ViewGroup layout) {
            View view;
            if ((view = viewCache.get(chatId)) != null) {
                layout.removeView(view);
            }
            // Closing a panel marks the chat as read, before the manager is told about the head.
            mDBHandler.setUnreadCount(Integer.valueOf(chatId), 0);
            // getBubbleManager().a(chatId) is called only when getBubbleManager().o() returns
            // something.
            if (getBubbleManager().o() != null) {
                getBubbleManager().a(chatId);
            }
            // Like dismiss, marks that no panel is attached; the view stays in viewCache, unlike
            // in dismissChatHead.
            savedCLprefs.edit().putInt("attached", 2).apply();
            prefs.edit().putBoolean("setCount", true).apply();
        }

        /*
         * Copies the text of a message on long press.
         */
        public class MessageClickListener implements MessageAdapter.ClickListener {
            public final ChatHeadViewAdapter adapter;

            public MessageClickListener(final ChatHeadViewAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onLongClick(View view, int pos) {
                ClipboardManager clipboard = (ClipboardManager) adapter.service.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the text after the first ": " by starting one character past its index;
                // for "Ann: hi" the index is 3, so the copy is " hi". Text without ": " gives
                // index -1 and is copied whole.
                ClipData clip = ClipData.newPlainText("text", mAdapter.getMessageText(pos).substring(mAdapter.getMessageText(pos).indexOf(": ") + 1, mAdapter.getMessageText(pos).length()));
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(adapter.service, "Copied", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClick(View view, int pos) {

            }
        }


        /*
        Tracks whether the message list is scrolled to the bottom.
         */
        public class ChatScrollListener extends RecyclerView.OnScrollListener {

            public final ChatHeadViewAdapter adapter;

            public ChatScrollListener(final ChatHeadViewAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: first visible 20 plus 10 children reaches an item count of 30, so the
                // list is at the bottom; first visible 19 is not.
                if (adapter.service.mLayoutManager.findFirstVisibleItemPosition() + adapter.service.mLayoutManager.getChildCount() >= adapter.service.mLayoutManager.getItemCount()) {
                    // You have reached the bottom of the list
                    isOnBottom = true;
                } else {
                    isOnBottom = false;
                }
            }
        }

        /*
        * Adds the SwipeRefresh to load the previous chats.
         */
        public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
            public final ChatHeadViewAdapter adapter;

            public RefreshListener(final ChatHeadViewAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public void onRefresh() {
                // A new task is created each time, since an AsyncTask can be executed only once.
                new MessageLoadTask(adapter.service).execute();
            }
        }

    }

    /*
     * Builds the bubble icon: contact photo or initial, unread badge and border.
     */
    public final Drawable createAvatar(final String chatHeadKey) {
        // createAvatar expects chatHeadKey to be a numeric contact id string, since it is
        // passed to Integer.valueOf.
        int letterColour = al.b.a(chatHeadKey);
        // The builder collects the picture or initial, the unread badge and the border before it
        // is returned as the icon.
        hu iconBuilder = new hu();
        String contactName = mDBHandler.getContactName(Integer.valueOf(chatHeadKey));
        byte[] imageInByte = null;
        if (contactName != null) {
            try {
                imageInByte = mDBHandler.getContactImage(contactName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int unreadCount = 0;
        if (contactName != null) {
            try {
                unreadCount = mDBHandler.getUnreadCount(contactName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // convert byte array back to Image format and return
        if (imageInByte != null) {
            // A stored image takes precedence; the initial is used only when there is no image.
            Bitmap image = BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length);
            iconBuilder.a(image);
        } else if (contactName != null && contactName.length() >= 2) {
            String letter = contactName.trim().substring(0, 1);
            nu iconText = new nu();
            iconText.a(letter);
            iconText.a(letterColour);
            iconBuilder.a(new Object[]{iconText});
        }
        // The badge shows the count as text and is added only when there are unread messages.
        if (unreadCount != 0) {
            String uc = String.valueOf(unreadCount);
            pu iconNotif = new ou();
            iconNotif.a(uc);
            iconNotif.a(135);
            iconNotif.a(Color.WHITE, Color.RED);
            iconBuilder.a(iconNotif);

        }
        // The border colour comes from "colorType" (white by default) and its width from
        // "bubbles_width_border" (3 by default); a bad colour string makes parseColor throw.
        iconBuilder.a(Color.parseColor(sp.getString("colorType", "#ffffff")), sp.getInt("bubbles_width_border", 3));
        return iconBuilder;
    }


    /*
    * Initialize a chat on the chat head to create a floating view.
    */
    public void openChat(String chatId) {
        // chatId here is a contact name; it is turned into the numeric id that keys the heads.
        id = mDBHandler.getContactId(chatId);
        initBubbles();
        // A head that does not exist yet is only created here; the reload and the call on the last
        // line run only when it already exists.
        if (mChatHeadManager.b(String.valueOf(id)) == null) {
            // Creates a new chat head with ID.
            mChatHeadManager.a(String.valueOf(id), false, true);
            return;
        }
        // A null recyclerView means no panel has been built in this process yet, so "attached" is
        // reset to 2 to block a reload.
        if (recyclerView == null) {
            savedCLprefs.edit().putInt("attached", 2).apply();
        }
        final String openedTitle = prefs.getString("title", "1.5");
        // History is reloaded only when this contact's panel is the one open, so new messages for
        // another contact do not replace the list shown.
        if (openedTitle.equals(chatId) && savedCLprefs.getInt("attached", 2) == 1) {
            new HistoryLoadTask().execute();
        }
        mChatHeadManager.a(String.valueOf(id));
    }

    /*
     *   Reloads the messages of the open chat.
     */
    public static class HistoryLoadTask extends AsyncTask<String, Void, ChatMessage> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ChatMessage doInBackground(String... users) {
            Runnable r;
            r = new Runnable() {
                public void run() {
                    try {
                        all = new ArrayList<>();
                        all = mDBHandler.getMessages(prefs.getString("title", "1.5"));
                        // A last of 0 means no window has been set yet, so the newest 30 are
                        // taken; any other value keeps earlier pages loaded by MessageLoadTask.
                        if (all.size() > 30) {
                            if (last == 0) {
                                last = all.size() - 30;
                            }
                            // If messages were deleted so that last is now greater than the list
                            // size, subList throws and the catch keeps the old messages.
                            messages = new ArrayList<ChatMessage>(all.subList(last, all.size()));
                        } else {
                            messages = all;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            runOnMainThread(r);
            return null;
        }

        @Override
        public void onPostExecute(ChatMessage result) {
            super.onPostExecute(result);
            // Clearing the pool makes the list rebind new item views instead of reusing old ones
            // for the updated messages.
            recyclerView.getRecycledViewPool().clear();
            // The list follows a new message only when the user was already at the bottom;
            // otherwise the scroll position is kept.
            if (isOnBottom) {
                mAdapter.setMessages(messages);
                recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
            } else {
                mAdapter.setMessages(messages);
            }
        }
    }

    public static void runOnMainThread(Runnable r) {
        postToUi(r);
    }

    public static void postToUi(Runnable r) {
        // Runs r later on the thread whose looper mainHandler was built with; it throws
        // NullPointerException if onCreate has not run yet.
        mainHandler.post(r);
    }

    /*
     * Loads 30 more earlier messages into this chat head when pulled to refresh.
     */
    @SuppressLint("StaticFieldLeak")
    public class MessageLoadTask extends AsyncTask<Void, Void, Void> {
        public int scrollCount;
        public final ChatHeadService service;

        public MessageLoadTask(final ChatHeadService service) {
            this.service = service;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... voids) {
            runOnMainThread(new ScrollRunnable(this));
            return null;
        }

        public class ScrollRunnable implements Runnable {
            public final MessageLoadTask task;

            public ScrollRunnable(final MessageLoadTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // scrollCount keeps the old start index so onPostExecute can scroll back to where
                // the user was.
                task.scrollCount = last;
                last -= 30;
                // Clamped so that with fewer than 30 earlier messages the slice starts at the
                // first message.
                if (last < 0) {
                    last = 0;
                }
                try {
                    // If all has changed and last is now past its end, subList throws and the old
                    // messages are kept.
                    messages = new ArrayList<>(all.subList(last, all.size()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // A new adapter is built rather than updating the old one, so the scroll position
                // is lost and onPostExecute sets it again.
                mAdapter = new MessageAdapter(task.service, messages, task.service.contactName, true);
                recyclerView.setAdapter(mAdapter);
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Example: with 100 messages and scrollCount 70, last becomes 40, messages holds
                // 60, and the list scrolls to 60 minus 31, which is 29.
                recyclerView.scrollToPosition(messages.size() - (all.size() - scrollCount + 1));
                service.swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /*
     * Stores an outgoing message and appends it to the list.
     */
    @SuppressLint("SimpleDateFormat")
    public final void sendMessage(String message, String cid) {
        contactName = mDBHandler.getContactName(Integer.valueOf(cid));
        // The timestamp format and time zone are set on every call; the formatted text is stored
        // with both the message and the chat entry.
        sdf = new SimpleDateFormat("dd MM yyyy, h:mm:ss a");
        sdf.setTimeZone(TimeZone.getDefault());
        currentTime = sdf.format(new Date());
        // Marked "out" so the adapter shows it as sent; the contact id is looked up again from the
        // name.
        this.sentMessage = new ChatMessage(contactName, message, currentTime, mDBHandler.getContactId(contactName), "", "out", "");
        mDBHandler.addMessage(sentMessage);
        // Updates the chat entry with the service's current unreadCount field.
        this.unreadMessage = new ChatItem(mDBHandler.getContactId(contactName), contactName, imageInByte, unreadCount, currentTime);
        mDBHandler.addUnreadMessage(unreadMessage);
        // Needs mAdapter and recyclerView from an open panel; it throws if no panel has been
        // built.
        mAdapter.addMessage(sentMessage);
        recyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    public static void sendMessageFor(ChatHeadService service, String message, String chatHeadId) {
        service.sendMessage(message, chatHeadId);
    }

    /*
     *   Layout Manager
     */
    public static class ChatLayoutManager extends LinearLayoutManager {
        public ChatLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }

    public static NotificationStore getNotificationStore(final ChatHeadService service) {
        return service.notificationStore;
    }

    public static NotificationStore setNotificationStore(final ChatHeadService service, final NotificationStore store) {
        service.notificationStore = store;
        return store;
    }

    public static Drawable avatarFor(final ChatHeadService service, final String chatHeadKey) {
        return service.createAvatar(chatHeadKey);
    }

    public static Map getViewCache(final ChatHeadService service) {
        return service.viewCache;
    }

    public static eu getBubbleManager() {
        // Static access to the manager, null until initBubbles has run once.
        return mChatHeadManager;
    }


}

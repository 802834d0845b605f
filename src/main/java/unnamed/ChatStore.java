/*
 * Wraps the SQLite file "chats.db" at schema version 1. It has a chats table with one row per
 * unique name and a messages table whose rows point to a chat by both chat_id and title. Callers
 * create a fresh instance per operation and close it with try-with-resources, and each method
 * opens the database through the helper itself. Single-row lookups by name or id go through first,
 * which hands back a positioned cursor or null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

// The app's database: the chats and their messages.
public class ChatStore extends SQLiteOpenHelper {

    public ChatStore(Context context) {
        super(context, "chats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is UNIQUE, which keeps addUnreadMessage's update-or-insert to one row per title.
        db.execSQL("CREATE TABLE chats (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, photo BLOB, unread INTEGER, date TEXT)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, title TEXT, text TEXT, "
                + "date TEXT, sender TEXT, direction TEXT, media TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards both tables with their rows before recreating them.
        db.execSQL("DROP TABLE IF EXISTS chats");
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }

    // The cursor on the query's first row, or null when it has no rows.
    private Cursor first(String sql, Object arg) {
        // Every argument is bound as text; for the integer id column, SQLite's type affinity
        // converts it back, so id 7 matches "7".
        Cursor c = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(arg)});
        // The caller owns the returned cursor and must close it; try-with-resources skips a null
        // resource, so callers can use the result directly.
        if (c.moveToFirst()) {
            return c;
        }
        c.close();
        return null;
    }

    public ArrayList<ChatItem> getAllChats() {
        ArrayList<ChatItem> chats = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, name, photo, unread, date FROM chats", null)) {
            while (c.moveToNext()) {
                chats.add(new ChatItem(c.getInt(0), c.getString(1), c.getBlob(2), c.getInt(3), c.getString(4)));
            }
        }
        return chats;
    }

    public String getContactName(int id) {
        try (Cursor c = first("SELECT name FROM chats WHERE id = ?", id)) {
            return c == null ? null : c.getString(0);
        }
    }

    public int getContactId(String name) {
        try (Cursor c = first("SELECT id FROM chats WHERE name = ?", name)) {
            // -1 means no chat of that name; NotifyListener gets this for a chat's first
            // notification, before the upsert.
            return c == null ? -1 : c.getInt(0);
        }
    }

    public byte[] getContactImage(String name) {
        try (Cursor c = first("SELECT photo FROM chats WHERE name = ?", name)) {
            return c == null ? null : c.getBlob(0);
        }
    }

    public Bitmap getContactPhoto(int id) {
        try (Cursor c = first("SELECT photo FROM chats WHERE id = ?", id)) {
            byte[] photo = c == null ? null : c.getBlob(0);
            return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        }
    }

    public int getUnreadCount(String name) {
        try (Cursor c = first("SELECT unread FROM chats WHERE name = ?", name)) {
            // An unknown chat reports 0, so its first notification yields a count of 1.
            return c == null ? 0 : c.getInt(0);
        }
    }

    public void setUnreadCount(int id, int count) {
        ContentValues v = new ContentValues();
        v.put("unread", count);
        getWritableDatabase().update("chats", v, "id = ?", new String[]{String.valueOf(id)});
    }

    // The chat's messages in insertion order.
    public ArrayList<ChatMessage> getMessages(String title) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, title, text, date, chat_id, sender, direction, media "
                + "FROM messages WHERE title = ? ORDER BY id", new String[]{title})) {
            while (c.moveToNext()) {
                ChatMessage m = new ChatMessage(c.getString(1), c.getString(2), c.getString(3), c.getInt(4),
                        c.getString(5), c.getString(6), c.getString(7));
                m.id = c.getInt(0);
                messages.add(m);
            }
        }
        return messages;
    }

    public void addMessage(ChatMessage m) {
        ContentValues v = new ContentValues();
        v.put("chat_id", m.chatId);
        v.put("title", m.title);
        v.put("text", m.text);
        v.put("date", m.date);
        v.put("sender", m.sender);
        v.put("direction", m.direction);
        v.put("media", m.media);
        // insert returns -1 when the row can't be written, and that becomes the message id.
        m.id = (int) getWritableDatabase().insert("messages", null, v);
    }

    public void deleteMessage(int id) {
        getWritableDatabase().delete("messages", "id = ?", new String[]{String.valueOf(id)});
    }

    // Deletes the chat and its messages (by chat id or by the chat's name).
    public void deleteChat(int id) {
        String arg = String.valueOf(id);
        SQLiteDatabase db = getWritableDatabase();
        // Messages are deleted first because the subquery finds the title through the chats row;
        // deleting that row first would leave title-matched messages behind. The title match also
        // catches messages stored under another chat_id, such as -1.
        db.delete("messages", "chat_id = ? OR title IN (SELECT name FROM chats WHERE id = ?)", new String[]{arg, arg});
        db.delete("chats", "id = ?", new String[]{arg});
    }

    // Inserts the chat by name, or updates its unread count, date and (when given) photo.
    public void addUnreadMessage(ChatItem c) {
        ContentValues v = new ContentValues();
        v.put("unread", c.unread);
        v.put("date", c.date);
        // Leaving photo out when it is null keeps a stored photo when a later notification has no
        // icon.
        if (c.photo != null) {
            v.put("photo", c.photo);
        }
        SQLiteDatabase db = getWritableDatabase();
        // Example: the first notification for "Team" updates 0 rows and inserts one, and later
        // ones update that row; this is why name is added only for the insert.
        if (db.update("chats", v, "name = ?", new String[]{c.title}) == 0) {
            v.put("name", c.title);
            db.insert("chats", null, v);
        }
    }
}

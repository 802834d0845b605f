/*
 * Plain holder with public mutable fields; id is -1 when taken from getContactId for a chat not
 * yet stored, and ChatStore.addUnreadMessage matches on title, not on id.
 */
package unnamed;

// One chat row: database id, name (the chat title), photo bytes, unread count and last date.
public class ChatItem {
    public int id;
    public String title;
    public byte[] photo;
    public int unread;
    public String date;

    public ChatItem(int id, String title, byte[] photo, int unread, String date) {
        this.id = id;
        this.title = title;
        this.photo = photo;
        this.unread = unread;
        this.date = date;
    }
}

/*
 * Plain holder for one message row; id stays -1 until ChatStore.addMessage or getMessages sets it,
 * and messages taken from notifications carry "" as sender and media.
 */
package unnamed;

// One message of a chat; direction is "in" or "out".
public class ChatMessage {
    public int id = -1; // database id, set when read back from the database
    public String title;
    public String text;
    public String date;
    public int chatId;
    public String sender;
    public String direction;
    public String media;

    public ChatMessage(String title, String text, String date, int chatId, String sender, String direction, String media) {
        this.title = title;
        this.text = text;
        this.date = date;
        this.chatId = chatId;
        this.sender = sender;
        this.direction = direction;
        this.media = media;
    }
}

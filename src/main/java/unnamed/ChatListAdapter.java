/*
 * Shows ChatItem rows through ArrayAdapter, each with a photo or letter avatar, the name, the date
 * and an unread badge. Filtering rebuilds the shown list from the allChats copy. Deleting removes
 * a chat from both lists and from ChatStore. Selection is tracked by row position, apart from the
 * data.
 */
package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnono.chatheadsforwhatsapp.R;

import java.util.ArrayList;
import java.util.List;

// The chat list: one row per chat, with multi-selection, delete and filter by name.
public class ChatListAdapter extends ArrayAdapter<ChatItem> {
    private final int layout;
    private final List<ChatItem> allChats;
    /**
     * Holds only selected positions as true; unselected ones are deleted, so size() is the
     * selection count.
     */
    private final SparseBooleanArray selected = new SparseBooleanArray();

    // The adapter shows the given list itself (filter changes it); allChats keeps every chat.
    public ChatListAdapter(Context context, int layout, List<ChatItem> chats) {
        super(context, layout, chats);
        this.layout = layout;
        // Copied because the list handed to super is the one filter clears and refills; without
        // the copy, the first filter would lose every chat it hides.
        allChats = new ArrayList<>(chats);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ChatItem chat = getItem(position);
        ImageView photo = view.findViewById(R.id.chat_photo);
        // A stored photo is decoded on every bind; otherwise the avatar is built from the title's
        // first character, or from "" when the title is empty.
        if (chat.photo != null) {
            photo.setImageBitmap(BitmapFactory.decodeByteArray(chat.photo, 0, chat.photo.length));
        } else {
            String letter = chat.title.isEmpty() ? "" : chat.title.substring(0, 1);
            photo.setImageDrawable(zk.a().a(letter, al.b.a(letter)));
        }
        ((TextView) view.findViewById(R.id.chat_name)).setText(chat.title);
        ((TextView) view.findViewById(R.id.chat_date)).setText(chat.date);
        TextView unread = view.findViewById(R.id.chat_unread);
        unread.setText(String.valueOf(chat.unread));
        // A count of 0 hides the badge entirely.
        unread.setVisibility(chat.unread == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    public void toggleSelection(int position) {
        if (selected.get(position)) {
            selected.delete(position);
        } else {
            selected.put(position, true);
        }
    }

    public void removeSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return selected;
    }

    public ChatItem getChat(int position) {
        return getItem(position);
    }

    public void deleteChat(ChatItem chat) {
        // ChatItem has no equals, so both removals match this exact object.
        remove(chat);
        allChats.remove(chat);
        try (ChatStore store = new ChatStore(getContext())) {
            store.deleteChat(chat.id);
        }
    }

    // Shows the chats whose name contains the query, ignoring case; "" shows all.
    public void filter(String query) {
        String q = query.toLowerCase();
        // Turns off the per-add notification so the list is redrawn once; the notifyDataSetChanged
        // at the end turns it back on. Example: query "WO" lowercases to "wo", which keeps "Work"
        // and drops "Team".
        setNotifyOnChange(false);
        clear();
        for (ChatItem chat : allChats) {
            if (chat.title.toLowerCase().contains(q)) {
                add(chat);
            }
        }
        notifyDataSetChanged();
    }
}

/*
 * Binds ChatMessage rows to a RecyclerView and picks the outgoing or incoming layout by direction.
 * The adapter works on the caller's list directly, so addMessage and removeMessage change that
 * list too. setMessages swaps in a new list with a full refresh. Position-based getters let
 * callers read a row's text and database id.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welnono.chatheadsforwhatsapp.R;

import java.util.List;

// The messages of one chat: incoming and outgoing rows with text and time.
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private List<ChatMessage> messages;

    // The title and inHead (shown in a chat head) are accepted for the callers but not needed.
    public MessageAdapter(Context context, List<ChatMessage> messages, String title, boolean inHead) {
        this.messages = messages;
    }

    // The view type is the row layout.
    @Override
    public int getItemViewType(int position) {
        // Using the layout id as the view type lets onCreateViewHolder inflate it directly; any
        // direction other than "out", null included, gets the incoming layout.
        return "out".equals(messages.get(position).direction) ? R.layout.message_out : R.layout.message_in;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage m = messages.get(position);
        holder.text.setText(m.text);
        holder.time.setText(m.date);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public String getMessageText(int position) {
        return messages.get(position).text;
    }

    public int getMessageId(int position) {
        return messages.get(position).id;
    }

    public void removeMessage(int position) {
        // The list changes before the notify so the RecyclerView sees the new size.
        messages.remove(position);
        notifyItemRemoved(position);
    }

    public void addMessage(ChatMessage m) {
        messages.add(m);
        // After the add, the new row's index is size() - 1, for example 3 for a fourth message.
        notifyItemInserted(messages.size() - 1);
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.message_text);
            time = view.findViewById(R.id.message_time);
        }
    }

    /**
     * Implemented by screens and driven by RecyclerTouchListener with adapter positions.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}

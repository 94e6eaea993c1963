/*
 * Lists messages with a text search on the title and a filter on status, and keeps two lists:
 * every message, and the subset currently shown. Each filter call builds a fresh matching list in
 * allMessages order. syncVisible then turns the shown list into it with single-item remove and
 * insert notifications. replaceMessages merges a new list into the shown one under the same
 * filters and updates statuses in place. Clicks report positions in the shown list.
 */
package tv.talbetro.talbetro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.model.Message2;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {

    public interface MessageClickListener {
        void onItemClick(int i, View titleView);
        void onItemLongClick(int i);
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView iconView;
        TextView titleView;
        TextView messageView;
        TextView timeView;

        MessageClickListener listener;

        MessageViewHolder(View itemView, MessageClickListener listener) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.imageView);
            titleView = (TextView) itemView.findViewById(R.id.textViewTitle);
            messageView = (TextView) itemView.findViewById(R.id.textViewMessage);
            timeView = (TextView) itemView.findViewById(R.id.textViewTime);

            this.listener = listener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(getAdapterPosition(), titleView);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition());

            return true;
        }
    }

    /**
     * This is the caller's list object, not a copy, so removeMessage and clearMessages change it
     * too.
     */
    private ArrayList<Message2> allMessages;
    private ArrayList<Message2> visibleMessages;
    private final LayoutInflater inflater;
    private MessageClickListener listener;

    // Filter attributes
    private String query;
    /**
     * Compared with message.status, where 0 means no status filter.
     */
    private int typeFilter;

    public MessagesAdapter(ArrayList<Message2> messages, Context context, MessageClickListener listener) {
        this.allMessages = messages;
        visibleMessages = new ArrayList<>(allMessages);

        inflater = LayoutInflater.from(context);

        this.listener = listener;

        query = "";
        typeFilter = 0;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(inflater.inflate(R.layout.item_messages_list, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message2 message = visibleMessages.get(position);

        // Status 4 gets the read icon on a clear background, and every other status counts as
        // unread.
        if (message.status == 4) {
            holder.iconView.setImageResource(R.drawable.ic_messages_read);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_messages_unread);
            holder.itemView.setBackgroundColor(Color.parseColor("#19ffffff"));
        }

        holder.titleView.setText(message.title);
        holder.timeView.setText(message.getFormattedTime());

        // Content types other than 1, 2 and 3 set no text, leaving whatever the recycled row last
        // showed.
        switch (message.contentType) {
            case 1:
                holder.messageView.setText(message.text);
                break;
            case 2:
                holder.messageView.setText(R.string.image_content);
                break;
            case 3:
                holder.messageView.setText(R.string.video_content);
                break;
        }

        // setTransitionName exists from API 21 on, and the name is built from the message id.
        if (Build.VERSION.SDK_INT >= 21)
            holder.titleView.setTransitionName("TitleTransition" + message.id);
    }

    /**
     * The first pass removes shown items that are missing from the filtered list, stepping i back
     * after each removal so the item that slid into slot i is checked too. When the shown list
     * follows allMessages order, what remains is in filtered order, and each missing item is
     * inserted at its filtered index. For example, shown [A,B,C] and filtered [A,C,D]: B is
     * removed, giving [A,C], then D is inserted at 2, giving [A,C,D]. contains relies on Message2
     * equality.
     */
    private void syncVisible(ArrayList<Message2> filteredMessages) {
        for (int i = 0; i < visibleMessages.size(); i++) {
            if (!filteredMessages.contains(visibleMessages.get(i))) {
                visibleMessages.remove(i);

                notifyItemRemoved(i);

                i--;
            }
        }

        for (int i = 0; i < filteredMessages.size(); i++) {
            Message2 message = filteredMessages.get(i);

            if (!visibleMessages.contains(message)) {
                visibleMessages.add(i, message);

                notifyItemInserted(i);
            }
        }
    }

    public Message2 getItem(int position) {
        return visibleMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return visibleMessages == null ? 0 : visibleMessages.size();
    }

    // Removes items from and adds items to visibleMessages list
    // after filter by text.
    public void filterByText(String query) {
        // The query is stored lower-cased so that later filters and replaceMessages compare it
        // against lower-cased titles. An empty query matches every title.
        this.query = query.toLowerCase(Locale.getDefault());

        ArrayList<Message2> filteredMessages = new ArrayList<>();

        for (Message2 message : allMessages) {
            if (!this.query.isEmpty() && !message.title.toLowerCase(Locale.getDefault()).contains(this.query))
                continue;

            // Both filters always apply together, so changing one keeps the other in force.
            if (this.typeFilter != 0 && this.typeFilter != message.status)
                continue;

            filteredMessages.add(message);
        }

        syncVisible(filteredMessages);
    }

    // Removes items from and adds items to visibleMessages list
    // after filter by type.
    public void filterByType(int messageType) {
        // A value of 0 clears the status filter, and the stored text query still applies.
        this.typeFilter = messageType;

        ArrayList<Message2> filteredMessages = new ArrayList<>();

        for (Message2 message : allMessages) {
            if (!query.isEmpty() && !message.title.toLowerCase(Locale.getDefault()).contains(query))
                continue;

            if (this.typeFilter != 0 && this.typeFilter != message.status)
                continue;

            filteredMessages.add(message);
        }

        syncVisible(filteredMessages);
    }

    /**
     * position must be this message's index in the shown list, because the view is notified with
     * it and not with an index found here.
     */
    public void removeMessage(Message2 message, int position) {
        visibleMessages.remove(message);
        allMessages.remove(message);

        notifyItemRemoved(position);
    }

    public void replaceMessages(ArrayList<Message2> newMessages) {
        // The first pass walks the shown list. Entries missing from newMessages are removed, with
        // i stepped back after each removal. Entries still present take the new status in place
        // and are redrawn. Shown entries that fail the current filters are skipped and left as
        // they are.
        for (int i = 0; i < visibleMessages.size(); i++) {
            Message2 visibleMessage = visibleMessages.get(i);

            if (!query.isEmpty() && !visibleMessage.title.toLowerCase(Locale.getDefault()).contains(query))
                continue;

            if (this.typeFilter != 0 && this.typeFilter != visibleMessage.status)
                continue;

            if (!newMessages.contains(visibleMessage)) {
                visibleMessages.remove(i);

                notifyItemRemoved(i);

                i--;

                continue;
            }

            // indexOf finds the matching new message by equality. Its status is copied onto the
            // shown object instead of swapping in the new object.
            Message2 updatedMessage = newMessages.get(newMessages.indexOf(visibleMessage));

            if (visibleMessage.status != updatedMessage.status) {
                visibleMessage.status = updatedMessage.status;

                notifyItemChanged(i);
            }
        }

        // position counts the new messages that pass the filters, which is the slot each would
        // take in the shown list. For example, shown [A] and new [X,A,Y] all passing: X goes in at
        // 0, A is already shown and moves position to 2, and Y goes in at 2, giving [X,A,Y].
        int position = 0;

        for (int i = 0; i < newMessages.size(); i++) {
            Message2 newMessage = newMessages.get(i);

            if (!query.isEmpty() && !newMessage.title.toLowerCase(Locale.getDefault()).contains(query))
                continue;

            if (this.typeFilter != 0 && this.typeFilter != newMessage.status)
                continue;

            if (!visibleMessages.contains(newMessage)) {
                visibleMessages.add(position, newMessage);

                notifyItemInserted(position);
            }

            position++;
        }

        // From here on, filters run over the new list object.
        allMessages = newMessages;
    }

    public void clearMessages() {
        // Both lists are emptied, so a full refresh is signalled instead of per-item removals.
        allMessages.clear();
        visibleMessages.clear();

        notifyDataSetChanged();
    }

}

/*
 * Binds an in-memory list of ChatMessage to one-TextView rows, each showing a time and sender line
 * followed by the text. A message is the user's own when its device_id equals selfDeviceId, and
 * own rows are right-aligned. Every other row is coloured as new or old by comparing its ts with
 * lastSeenTs. Both setters change how every row looks, so they redraw the whole list; setMessages
 * replaces the list while appendMessages adds at the end with a range insert.
 */
package com.alvenex.loratester.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.loratester.R;
import com.alvenex.loratester.api.ChatMessage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat rows: own messages on the right, others on the left with their sender, and messages newer
 * than the last seen timestamp highlighted.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Uses the device locale as it was when the adapter was built.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    private String selfDeviceId;
    /**
     * Seconds, like ChatMessage.ts; until set it is 0, so every message from another device shows
     * as new.
     */
    private double lastSeenTs;

    public void setSelfDeviceId(String deviceId) {
        selfDeviceId = deviceId;
        // Any row's own or other status may change, so all rows are rebound.
        notifyDataSetChanged();
    }

    public void setLastSeenTs(double ts) {
        lastSeenTs = ts;
        notifyDataSetChanged();
    }

    public void setMessages(List<ChatMessage> list) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void appendMessages(List<ChatMessage> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // Taken before addAll so the range starts at the first new row: with 3 rows and 2
        // appended, positions 3 and 4 are announced.
        int start = messages.size();
        messages.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChatMessage m = messages.get(position);
        // With no selfDeviceId set, or a message without device_id, nothing counts as own.
        boolean own = m.device_id != null && m.device_id.equals(selfDeviceId);
        // ts is seconds, possibly fractional: 1.5 becomes 1500 ms.
        String time = timeFormat.format(new Date((long) (m.ts * 1000)));
        String sender = own
                ? holder.line.getContext().getString(R.string.chat_you)
                : (m.device_id != null ? m.device_id : "—");
        holder.line.setText(time + " · " + sender + "\n" + (m.text != null ? m.text : ""));
        holder.line.setGravity(own ? Gravity.END : Gravity.START);
        // Only other devices' messages strictly newer than lastSeenTs are highlighted; a message
        // with ts equal to lastSeenTs, and any own message, is not.
        int color = m.ts > lastSeenTs && !own ? R.color.chat_new : own ? R.color.chat_own : R.color.chat_other;
        holder.line.setBackgroundColor(ContextCompat.getColor(holder.line.getContext(), color));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView line;

        Holder(@NonNull View itemView) {
            super(itemView);
            line = itemView.findViewById(R.id.chatLine);
        }
    }
}

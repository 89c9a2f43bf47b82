/*
 * RecyclerView adapter that turns telemetry history items into preformatted text lines once, in
 * setItems, so binding only sets the text of each row's single TextView. Each line joins time,
 * role and RSSI with " · ", and adds the formatted meta on a second line when that meta is
 * non-empty.
 */
package com.alvenex.loratester.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.loratester.R;
import com.alvenex.loratester.api.TelemetryHistoryItem;
import com.alvenex.loratester.telnet.LoraStatsFormatter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.Holder> {

    private final List<String> lines = new ArrayList<>();
    /**
     * Time only, with no date part, formatted in the device's default locale.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

    public void setItems(List<TelemetryHistoryItem> items) {
        lines.clear();
        // A null list empties the view instead of failing.
        if (items == null) {
            notifyDataSetChanged();
            return;
        }
        for (TelemetryHistoryItem item : items) {
            // ts is treated as seconds and scaled to milliseconds, so ts = 12.5 becomes 12500 ms.
            // A null role or rssi shows as a dash.
            String time = timeFormat.format(new Date((long) (item.ts * 1000)));
            String role = item.role != null ? item.role : "—";
            String rssi = item.rssi != null ? item.rssi + " dBm" : "—";
            String meta = LoraStatsFormatter.formatMeta(item.meta);
            // Meta longer than 80 characters is cut to its first 80 plus an ellipsis, so 81
            // characters become 80 followed by "…".
            if (meta.length() > 80) {
                meta = meta.substring(0, 80) + "…";
            }
            lines.add(time + " · " + role + " · " + rssi + (meta.isEmpty() ? "" : "\n" + meta));
        }
        // Full refresh, so every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.line.setText(lines.get(position));
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView line;

        Holder(@NonNull View itemView) {
            super(itemView);
            line = itemView.findViewById(R.id.historyLine);
        }
    }
}

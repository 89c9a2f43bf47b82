/*
 * Vertical panel showing a TX device and an RX device side by side, in two tables whose rows hold
 * a label, a TX value and an RX value. The dynamic table lists link counters and signal readings;
 * the static table lists radio settings and is shown or hidden by a button. bind rebuilds both
 * tables from two snapshots and highlights cells whose key is in the matching changed set.
 * bindByRole decides which snapshot goes in which column from the local snapshot's role. It also
 * replaces missing snapshots with empty ones, because fillTable reads fields directly from both.
 */
package com.alvenex.loratester.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.alvenex.loratester.R;
import com.alvenex.loratester.model.RadioSnapshot;
import com.alvenex.loratester.telnet.LoraStatsFormatter;

import java.util.Locale;
import java.util.Set;

/** Панель сравнения радио TX | RX */
public class RadioComparePanel extends LinearLayout {

    private static final int COLOR_TX = 0xFFE94560;
    private static final int COLOR_RX = 0xFF4FC3F7;
    /**
     * Same red as COLOR_TX at 0x33 alpha, used as a faint background for changed cells.
     */
    private static final int COLOR_CHANGED = 0x33E94560;

    private TextView txHeader;
    private TextView rxHeader;
    private TableLayout dynamicTable;
    private TableLayout staticTable;
    private MaterialButton staticToggle;
    /**
     * Starts false, so the first click expands the table. The static table's initial visibility
     * comes from the layout.
     */
    private boolean staticExpanded;

    public RadioComparePanel(Context context) {
        super(context);
        init(context);
    }

    public RadioComparePanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // Inflates the panel layout into this view with attachToRoot true, so the findViewById
        // calls below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_radio_compare, this, true);
        txHeader = findViewById(R.id.compareTxHeader);
        rxHeader = findViewById(R.id.compareRxHeader);
        dynamicTable = findViewById(R.id.compareDynamicTable);
        staticTable = findViewById(R.id.compareStaticTable);
        staticToggle = findViewById(R.id.compareStaticToggle);
        // Each click flips the flag and keeps the table's visibility and the button's text in step
        // with it.
        staticToggle.setOnClickListener(v -> {
            staticExpanded = !staticExpanded;
            staticTable.setVisibility(staticExpanded ? VISIBLE : GONE);
            staticToggle.setText(staticExpanded
                    ? getContext().getString(R.string.stats_static_hide)
                    : getContext().getString(R.string.stats_static_toggle));
        });
    }

    public void bind(RadioSnapshot txSnap, RadioSnapshot rxSnap,
                     String txDeviceId, String rxDeviceId,
                     Set<String> changedTx, Set<String> changedRx) {
        txHeader.setText("TX · " + (txDeviceId != null ? txDeviceId : "—"));
        rxHeader.setText("RX · " + (rxDeviceId != null ? rxDeviceId : "—"));

        // Both tables receive the same change sets. Every row key is distinct across the two
        // tables, so a key highlights only its own row.
        fillTable(dynamicTable, true, txSnap, rxSnap, changedTx, changedRx);
        fillTable(staticTable, false, txSnap, rxSnap, changedTx, changedRx);
    }

    private void fillTable(TableLayout table, boolean dynamic,
                           RadioSnapshot tx, RadioSnapshot rx,
                           Set<String> changedTx, Set<String> changedRx) {
        // Rows are rebuilt from scratch on every bind, so repeated binds do not stack rows. tx and
        // rx must be non-null here, because their fields are read directly.
        table.removeAllViews();

        // Highlighting uses the change key, not the label, so renaming a label leaves highlighting
        // unchanged. The keys must match the strings held in the changed sets.
        if (dynamic) {
            addRow(table, "RSSI", fmtDbm(tx.rssiDbm), fmtDbm(rx.rssiDbm), "rssi", changedTx, changedRx);
            addRow(table, "SNR", fmtSuffix(tx.snrDb, " dB"), fmtSuffix(rx.snrDb, " dB"), "snr", changedTx, changedRx);
            addRow(table, "RX Quality", fmtSuffix(tx.rxQualityPercent, " %"), fmtSuffix(rx.rxQualityPercent, " %"), "rxQuality", changedTx, changedRx);
            addRow(table, "Пакет", fmtInt(tx.packet), fmtInt(rx.packet), "packet", changedTx, changedRx);
            addRow(table, "Payload", str(tx.payload), str(rx.payload), "payload", changedTx, changedRx);
            addRow(table, "PER", fmtSuffix(tx.perPercent, " %"), fmtSuffix(rx.perPercent, " %"), "per", changedTx, changedRx);
            addRow(table, "Принято", fmtInt(tx.packetReceive), fmtInt(rx.packetReceive), "packetReceive", changedTx, changedRx);
            addRow(table, "Всего", fmtInt(tx.packetTotal), fmtInt(rx.packetTotal), "packetTotal", changedTx, changedRx);
            addRow(table, "Ошибки", fmtInt(tx.packetError), fmtInt(rx.packetError), "packetError", changedTx, changedRx);
            addRow(table, "CRC err", fmtInt(tx.crcError), fmtInt(rx.crcError), "crcError", changedTx, changedRx);
            addRow(table, "Preamble", fmtInt(tx.preambleDetected), fmtInt(rx.preambleDetected), "preambleDetected", changedTx, changedRx);
            addRow(table, "Header OK", fmtInt(tx.headerValid), fmtInt(rx.headerValid), "headerValid", changedTx, changedRx);
            addRow(table, "TX spd", fmtSuffix(tx.txPktPerS, " p/s"), fmtSuffix(rx.txPktPerS, " p/s"), "txSpeed", changedTx, changedRx);
            addRow(table, "RX spd", fmtSuffix(tx.rxPktPerS, " p/s"), fmtSuffix(rx.rxPktPerS, " p/s"), "rxSpeed", changedTx, changedRx);
        } else {
            addRow(table, "Роль", LoraStatsFormatter.roleLabel(tx.role), LoraStatsFormatter.roleLabel(rx.role), "role", changedTx, changedRx);
            addRow(table, "Частота", fmtMhz(tx.frequencyMhz), fmtMhz(rx.frequencyMhz), "frequency", changedTx, changedRx);
            addRow(table, "SF", fmtInt(tx.sf), fmtInt(rx.sf), "sf", changedTx, changedRx);
            addRow(table, "BW", fmtBw(tx.bwKhz), fmtBw(rx.bwKhz), "bw", changedTx, changedRx);
            addRow(table, "Мощн.", fmtDbm(tx.powerDbm), fmtDbm(rx.powerDbm), "power", changedTx, changedRx);
            addRow(table, "Code Rate", str(tx.codeRate), str(rx.codeRate), "codeRate", changedTx, changedRx);
            addRow(table, "Preamble", fmtInt(tx.preambleLength), fmtInt(rx.preambleLength), "preambleLength", changedTx, changedRx);
            addRow(table, "LDR", str(tx.lowDataRateOpt), str(rx.lowDataRateOpt), "lowDataRateOpt", changedTx, changedRx);
            addRow(table, "CRC", fmtCrc(tx.crcEnabled), fmtCrc(rx.crcEnabled), "crc", changedTx, changedRx);
            addRow(table, "Payl.len", fmtSuffixInt(tx.payloadLengthBytes, " B"), fmtSuffixInt(rx.payloadLengthBytes, " B"), "payloadLength", changedTx, changedRx);
            addRow(table, "TX Timeout", fmtSuffix(tx.txTimeoutMs, " ms"), fmtSuffix(rx.txTimeoutMs, " ms"), "txTimeout", changedTx, changedRx);
            addRow(table, "On Air", fmtSuffix(tx.onAirMs, " ms"), fmtSuffix(rx.onAirMs, " ms"), "onAir", changedTx, changedRx);
        }
    }

    private void addRow(TableLayout table, String label, String txVal, String rxVal,
                        String changeKey, Set<String> changedTx, Set<String> changedRx) {
        TableRow row = new TableRow(getContext());
        TextView lbl = cell(label, 0xFFAAAAAA, false);
        // A null change set means nothing in that column is highlighted.
        TextView tx = cell(txVal, COLOR_TX, changedTx != null && changedTx.contains(changeKey));
        TextView rx = cell(rxVal, COLOR_RX, changedRx != null && changedRx.contains(changeKey));
        row.addView(lbl);
        row.addView(tx);
        row.addView(rx);
        table.addView(row);
    }

    private TextView cell(String text, int color, boolean changed) {
        TextView tv = new TextView(getContext());
        // Null text shows as a dash, matching the formatters below.
        tv.setText(text != null ? text : "—");
        tv.setTextColor(color);
        // The single-argument setTextSize uses sp units, while the padding is in raw pixels.
        tv.setTextSize(11);
        tv.setPadding(4, 2, 4, 2);
        if (changed) {
            tv.setBackgroundColor(COLOR_CHANGED);
        }
        return tv;
    }

    public static void bindByRole(RadioComparePanel panel,
                                  RadioSnapshot local, RadioSnapshot peer,
                                  String localId, String peerId,
                                  Set<String> changedLocal, Set<String> changedPeer) {
        // Display names default to the device ids.
        bindByRole(panel, local, peer, localId, peerId, localId, peerId, changedLocal, changedPeer);
    }

    public static void bindByRole(RadioComparePanel panel,
                                  RadioSnapshot local, RadioSnapshot peer,
                                  String localId, String peerId,
                                  String localDisplayName, String peerDisplayName,
                                  Set<String> changedLocal, Set<String> changedPeer) {
        RadioSnapshot tx = local;
        RadioSnapshot rx = peer;
        String txName = localDisplayName != null ? localDisplayName : localId;
        String rxName = peerDisplayName != null ? peerDisplayName : peerId;
        Set<String> chTx = changedLocal;
        Set<String> chRx = changedPeer;
        // Columns swap only when the local role is exactly "RX". Any other role, or a null local
        // snapshot, puts local in the TX column. Example: local role "RX" and peer role "TX" put
        // the peer on the left, with the peer's name and change set.
        if ("RX".equals(local != null ? local.role : null)) {
            tx = peer;
            rx = local;
            txName = peerDisplayName != null ? peerDisplayName : peerId;
            rxName = localDisplayName != null ? localDisplayName : localId;
            chTx = changedPeer;
            chRx = changedLocal;
        }
        // Substitution happens after the swap, so a missing peer still lands in its correct column
        // as an empty snapshot.
        if (tx == null) {
            tx = RadioSnapshot.empty();
        }
        if (rx == null) {
            rx = RadioSnapshot.empty();
        }
        panel.bind(tx, rx, txName, rxName, chTx, chRx);
    }

    private static String str(String v) {
        // An empty string shows as a dash, just like null.
        return v != null && !v.isEmpty() ? v : "—";
    }

    private static String fmtInt(Integer v) {
        return v != null ? String.valueOf(v) : "—";
    }

    private static String fmtDbm(Double v) {
        // Rounded to whole dBm with a dot decimal whatever the device locale, so −87.6 becomes
        // "-88 dBm".
        return v != null ? String.format(Locale.US, "%.0f dBm", v) : "—";
    }

    private static String fmtMhz(Double v) {
        // Always three decimals, so 868.1 gives "868.100 MHz".
        return v != null ? String.format(Locale.US, "%.3f MHz", v) : "—";
    }

    private static String fmtSuffix(Double v, String suffix) {
        // Uses Double.toString, so 7.0 shows as "7.0 dB". Values below 0.001 or from 10^7 upward
        // appear in exponent form.
        return v != null ? v + suffix : "—";
    }

    private static String fmtBw(Double v) {
        // Always two decimals, so 125 gives "125.00 kHz".
        return v != null ? String.format(Locale.US, "%.2f kHz", v) : "—";
    }

    private static String fmtCrc(Boolean v) {
        if (v == null) {
            return "—";
        }
        // Null is handled above, so unboxing here cannot throw.
        return v ? "On" : "Off";
    }

    private static String fmtSuffixInt(Integer v, String suffix) {
        return v != null ? v + suffix : "—";
    }
}

/*
 * Builds a LoRa radio AT macro from form fields and sends it either to the local telnet link
 * through the uploader or, when the peer target is chosen, to a peer device through the command
 * poller. The peer is resolved from the server's device list, excluding this device's id. While
 * the fragment is resumed, a poll loop runs refresh every 400 ms to show link status, the last
 * radio snapshot and the console log. The first refresh after each view creation prefills the form
 * from that snapshot.
 */
package com.alvenex.loratester.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.alvenex.loratester.CommandPoller;
import com.alvenex.loratester.LoraApp;
import com.alvenex.loratester.PeerDevices;
import com.alvenex.loratester.R;
import com.alvenex.loratester.TelemetryUploader;
import com.alvenex.loratester.api.DeviceInfo;
import com.alvenex.loratester.model.RadioSnapshot;
import com.alvenex.loratester.telnet.AtCommands;
import com.alvenex.loratester.telnet.LoraStatsFormatter;
import com.alvenex.loratester.telnet.RadioMacroBuilder;
import com.alvenex.loratester.telnet.TelnetClient;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AT command macro with live console.
 */
public class AtFragment extends Fragment {
    /**
     * One background thread runs peer sends off the UI thread, in click order. It is shut down in
     * onDestroy rather than onDestroyView, so it outlives view recreation.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TelemetryUploader uploader;
    private CommandPoller commandPoller;
    private FragmentPollHelper pollHelper;

    private TextView atStatus;
    private TextView atCurrentSnapshot;
    private TextInputEditText atInputFq;
    private TextInputEditText atInputPw;
    private TextInputEditText atInputSf;
    private TextInputEditText atInputPl;
    private TextInputEditText atInputTm;
    private Spinner atBwSpinner;
    private Spinner atCrSpinner;
    private Spinner atRoleSpinner;
    private MaterialButtonToggleGroup atTargetGroup;
    private ScrollView atConsoleScroll;
    private TextView atConsole;

    /**
     * Set after the first refresh of a view has prefilled the form, so later polls never overwrite
     * what the user typed.
     */
    private boolean formInitialized;
    private boolean consoleVisible;
    /**
     * Last log text put into the console view. It is compared against the new log to skip a
     * redundant setText and scroll.
     */
    private String lastConsole = "";

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        LoraApp app = (LoraApp) ctx.getApplicationContext();
        uploader = app.getTelemetryUploader();
        commandPoller = app.getCommandPoller();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_at, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        atStatus = view.findViewById(R.id.atStatus);
        atCurrentSnapshot = view.findViewById(R.id.atCurrentSnapshot);
        atInputFq = view.findViewById(R.id.atInputFq);
        atInputPw = view.findViewById(R.id.atInputPw);
        atInputSf = view.findViewById(R.id.atInputSf);
        atInputPl = view.findViewById(R.id.atInputPl);
        atInputTm = view.findViewById(R.id.atInputTm);
        atBwSpinner = view.findViewById(R.id.atBwSpinner);
        atCrSpinner = view.findViewById(R.id.atCrSpinner);
        atRoleSpinner = view.findViewById(R.id.atRoleSpinner);

        atTargetGroup = view.findViewById(R.id.atTargetGroup);
        atConsoleScroll = view.findViewById(R.id.atConsoleScroll);
        atConsole = view.findViewById(R.id.atConsole);

        Button atApply = view.findViewById(R.id.atApplyBtn);
        Button atStop = view.findViewById(R.id.atStopBtn);
        MaterialButton atConsoleToggle = view.findViewById(R.id.atConsoleToggle);

        // A new helper is made per view, and refresh reschedules itself through it.
        pollHelper = new FragmentPollHelper(this, this::refresh);
        // Local is preselected, so sends go to the local telnet link until the user picks the
        // peer.
        atTargetGroup.check(R.id.atTargetLocal);

        atBwSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, AtCommands.BW_KHZ));
        atCrSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, AtCommands.CODE_RATES));
        atRoleSpinner.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"—", "TX", "RX"}));

        atApply.setOnClickListener(v -> applyMacro());
        // Stop sends a single STOP line and follows the same local or peer routing as the macro.
        atStop.setOnClickListener(v -> sendLines(List.of(AtCommands.STOP)));
        atConsoleToggle.setOnClickListener(v -> {
            consoleVisible = !consoleVisible;
            atConsoleScroll.setVisibility(consoleVisible ? View.VISIBLE : View.GONE);
            atConsoleToggle.setText(consoleVisible ? getString(R.string.at_console_hide)
                    : getString(R.string.at_console_toggle));
        });
    }

    /**
     * Fields that are empty or fail to parse leave their Params member unassigned. Frequency is
     * typed in MHz and stored in Hz, rounded: 868.1 gives 868100000.
     */
    private RadioMacroBuilder.Params buildParams() {
        RadioMacroBuilder.Params p = new RadioMacroBuilder.Params();
        Double fqMhz = parseDouble(atInputFq);
        if (fqMhz != null) {
            p.frequencyHz = Math.round(fqMhz * 1_000_000d);
        }
        p.powerDbm = parseInt(atInputPw);
        p.sf = parseInt(atInputSf);
        // getSelectedItemPosition returns -1 when nothing is selected, and the bounds check also
        // covers a missing spinner.
        int bwPos = atBwSpinner != null ? atBwSpinner.getSelectedItemPosition() : -1;
        if (bwPos >= 0 && bwPos < AtCommands.BW_KHZ.length) {
            p.bwKhz = AtCommands.BW_KHZ[bwPos];
        }
        if (atCrSpinner != null && atCrSpinner.getSelectedItem() != null) {
            p.codeRate = atCrSpinner.getSelectedItem().toString();
        }
        p.preamble = parseInt(atInputPl);
        p.sendTimeoutMs = parseInt(atInputTm);
        if (atRoleSpinner != null && atRoleSpinner.getSelectedItem() != null) {
            String role = atRoleSpinner.getSelectedItem().toString();
            if (!"—".equals(role)) {
                p.role = role;
            }
        }
        return p;
    }

    private void applyMacro() {
        // RadioMacroBuilder.apply expands the params into the AT lines that are sent.
        sendLines(RadioMacroBuilder.apply(buildParams()));
    }

    /**
     * The target is read from the toggle group at the moment of sending. The peer path runs
     * asynchronously on the executor. The local path hands the lines to the uploader with
     * onSendResult as the callback.
     */
    private void sendLines(List<String> lines) {
        if (isPeerTarget()) {
            sendMacroToPeer(lines);
            return;
        }
        uploader.sendMacroSequence(lines, this::onSendResult);
    }

    /**
     * Fetches the device list again on every send. If no peer resolves, it shows the unavailable
     * toast and posts nothing. Any exception, from the device fetch or from posting, shows the
     * push-failed toast.
     */
    private void sendMacroToPeer(List<String> lines) {
        executor.execute(() -> {
            try {
                List<DeviceInfo> devices =
                        uploader.getServerApi().getDevices();
                PeerDevices.Result peer = PeerDevices.resolve(devices, uploader.getDeviceId());
                if (!peer.ok()) {
                    showToast(R.string.at_peer_unavailable);
                    return;
                }
                commandPoller.postMacroToPeer(peer.peerId, lines);
                showToast(getString(R.string.at_sent_to_peer, peer.peerId));
            } catch (Exception e) {
                showToast(R.string.stats_push_failed);
            }
        });
    }

    /**
     * Results arriving after detach are dropped. Results other than NOT_CONNECTED and IO_ERROR
     * show no toast. The console is updated at once instead of waiting for the next poll.
     */
    private void onSendResult(TelnetClient.SendResult result) {
        if (!isAdded()) {
            return;
        }
        if (result == TelnetClient.SendResult.NOT_CONNECTED) {
            showToast(R.string.at_not_connected);
        } else if (result == TelnetClient.SendResult.IO_ERROR) {
            showToast(R.string.at_send_error);
        }
        updateConsoleView();
    }

    /**
     * Returns null for a missing field or for blank or non-integer text. For example, " 7 " gives
     * 7 and "14.5" gives null.
     */
    private Integer parseInt(TextInputEditText field) {
        if (field == null || field.getText() == null) {
            return null;
        }
        String s = field.getText().toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same rules as parseInt. Double.parseDouble ignores the locale, so "868.1" parses and "868,1"
     * gives null.
     */
    private Double parseDouble(TextInputEditText field) {
        if (field == null || field.getText() == null) {
            return null;
        }
        String s = field.getText().toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private boolean isPeerTarget() {
        return atTargetGroup != null && atTargetGroup.getCheckedButtonId() == R.id.atTargetPeer;
    }

    /**
     * Runs on the poll loop. When the fragment is detached or the view is gone, it returns without
     * rescheduling, which ends the loop until onResume starts it again.
     */
    private void refresh() {
        if (!isAdded() || uploader == null || atStatus == null) {
            return;
        }
        atStatus.setText(getString(R.string.at_status,
                getString(uploader.isTelnetConnected() ? R.string.connected : R.string.disconnected)));
        RadioSnapshot snap = RadioSnapshot.fromExtracted(uploader.getLastStats());
        atCurrentSnapshot.setText(
                LoraStatsFormatter.formatStatic(snap, Set.of())
                        + "\n" + LoraStatsFormatter.formatDynamic(snap, Set.of()));

        // Text fields are filled only while empty, but the bandwidth and role spinners are set
        // unconditionally. The frequency uses Locale.US with three decimals, so 868.1 becomes
        // "868.100", which parseDouble reads back.
        if (!formInitialized) {
            if (snap.frequencyMhz != null && isEmpty(atInputFq)) {
                atInputFq.setText(String.format(Locale.US, "%.3f", snap.frequencyMhz));
            }
            if (snap.powerDbm != null && isEmpty(atInputPw)) {
                // intValue drops the fraction, so a snapshot power of 14.7 fills in "14".
                atInputPw.setText(String.valueOf(snap.powerDbm.intValue()));
            }
            if (snap.sf != null && isEmpty(atInputSf)) {
                atInputSf.setText(String.valueOf(snap.sf));
            }
            if (snap.bwKhz != null) {
                selectBw(String.valueOf(snap.bwKhz));
            }
            if (snap.role != null && atRoleSpinner != null) {
                // Any role other than "RX" selects TX.
                atRoleSpinner.setSelection("RX".equals(snap.role) ? 2 : 1);
            }
            formInitialized = true;
        }

        updateConsoleView();
        if (pollHelper != null) {
            pollHelper.scheduleNext(400L);
        }
    }

    /**
     * Whitespace counts as content, so a field holding only spaces is not prefilled.
     */
    private static boolean isEmpty(TextInputEditText field) {
        return field == null || field.getText() == null || field.getText().length() == 0;
    }

    /**
     * Matches an entry exactly or after removing ".0", so a snapshot of 125.0 selects "125". With
     * no match, the selection is left unchanged.
     */
    private void selectBw(String bw) {
        if (atBwSpinner == null || bw == null) {
            return;
        }
        for (int i = 0; i < AtCommands.BW_KHZ.length; i++) {
            if (AtCommands.BW_KHZ[i].equals(bw)
                    || AtCommands.BW_KHZ[i].equals(bw.replace(".0", ""))) {
                atBwSpinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * getConsoleLog must not return null, since equals is called on it. The whole text is replaced
     * when it changes. The scroll is posted so it runs after the new text is laid out, and only
     * while the console is shown.
     */
    private void updateConsoleView() {
        if (uploader == null || atConsole == null || atConsoleScroll == null) {
            return;
        }
        String log = uploader.getConsoleLog();
        if (!log.equals(lastConsole)) {
            lastConsole = log;
            atConsole.setText(log);
            if (consoleVisible) {
                atConsoleScroll.post(() -> atConsoleScroll.fullScroll(ScrollView.FOCUS_DOWN));
            }
        }
    }

    private void showToast(int resId) {
        if (isAdded()) {
            // Peer sends call this from the executor, and a toast needs the UI thread.
            Activity activity = requireActivity();
            activity.runOnUiThread(() -> Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * String variant for messages already formatted, such as the peer id confirmation.
     */
    private void showToast(String msg) {
        if (isAdded()) {
            Activity activity = requireActivity();
            activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polls immediately on resume. onPause stops the loop.
        if (pollHelper != null) {
            pollHelper.start(0);
        }
    }

    @Override
    public void onPause() {
        if (pollHelper != null) {
            pollHelper.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (pollHelper != null) {
            pollHelper.stop();
        }
        // Dropping the helper makes the later null checks skip scheduling for this dead view.
        pollHelper = null;
        // Lets a recreated view prefill from the snapshot again and show the console log.
        formInitialized = false;
        lastConsole = "";
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts a peer send in progress and discards queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }
}

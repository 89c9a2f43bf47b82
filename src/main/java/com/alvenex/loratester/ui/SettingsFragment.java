/*
 * Edits the app's stored connection and parsing settings and applies them when saved. On view
 * creation each field is filled from the `SettingsRepository` held by `LoraApp`, along with the
 * device id label. The save button writes every field back, using defaults for blank or unparsable
 * input. It then has the shared `TelemetryUploader` refresh its API, register presence, and start
 * or stop telnet to match the switch, and finally makes sure the foreground service is running. A
 * separate button checks the battery optimization exemption and opens the system settings only
 * when the exemption is missing.
 */
package com.alvenex.loratester.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.alvenex.loratester.LoraApp;
import com.alvenex.loratester.LoraForegroundService;
import com.alvenex.loratester.MainActivity;
import com.alvenex.loratester.R;
import com.alvenex.loratester.SettingsRepository;
import com.alvenex.loratester.TelemetryUploader;

public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The repository and uploader come from the application object, so this screen and the
        // rest of the app use the same instances.
        LoraApp app = (LoraApp) requireActivity().getApplication();
        SettingsRepository settings = app.getSettingsRepository();
        TelemetryUploader uploader = app.getTelemetryUploader();

        TextInputEditText editServer = view.findViewById(R.id.editServerUrl);
        TextInputEditText editHost = view.findViewById(R.id.editTelnetHost);
        TextInputEditText editPort = view.findViewById(R.id.editTelnetPort);
        TextInputEditText editRssi = view.findViewById(R.id.editRssiRegex);
        TextInputEditText editRange = view.findViewById(R.id.editRangeRegex);
        TextInputEditText editDeviceLabel = view.findViewById(R.id.editDeviceLabel);
        SwitchMaterial switchTelnet = view.findViewById(R.id.switchTelnet);
        Button batteryBtn = view.findViewById(R.id.btnBatteryOptimization);
        TextView deviceIdLabel = view.findViewById(R.id.deviceIdLabel);
        Button save = view.findViewById(R.id.btnSaveSettings);

        editServer.setText(settings.getServerUrl());
        editHost.setText(settings.getTelnetHost());
        editPort.setText(String.valueOf(settings.getTelnetPort()));
        editRssi.setText(settings.getRssiRegex());
        editRange.setText(settings.getRangeRegex());
        String savedLabel = settings.getDeviceLabel();
        // A null label leaves the field as the layout defines it instead of writing the text
        // "null".
        if (savedLabel != null) {
            editDeviceLabel.setText(savedLabel);
        }
        switchTelnet.setChecked(settings.isTelnetEnabled());
        deviceIdLabel.setText(getString(R.string.device_id_label, settings.getOrCreateDeviceId()));

        // The exemption is checked again on each tap; when it is already granted the button only
        // shows a toast.
        batteryBtn.setOnClickListener(v -> {
            if (MainActivity.isIgnoringBatteryOptimizations(requireContext())) {
                Toast.makeText(requireContext(), R.string.battery_optimization_done, Toast.LENGTH_SHORT).show();
            } else {
                MainActivity.openBatteryOptimizationSettings(requireContext());
            }
        });

        // Every setting is stored before the uploader calls that follow, so those calls run after
        // the new values are saved.
        save.setOnClickListener(v -> {
            settings.setServerUrl(textOf(editServer, "https://lora.example"));
            settings.setTelnetHost(textOf(editHost, SettingsRepository.DEFAULT_TELNET_HOST));
            try {
                // Text that is not an int, such as "abc" or "99999999999", stores the default
                // port.
                settings.setTelnetPort(Integer.parseInt(textOf(editPort,
                        String.valueOf(SettingsRepository.DEFAULT_TELNET_PORT))));
            } catch (NumberFormatException e) {
                settings.setTelnetPort(SettingsRepository.DEFAULT_TELNET_PORT);
            }
            settings.setRssiRegex(textOf(editRssi, SettingsRepository.DEFAULT_RSSI_REGEX));
            settings.setRangeRegex(textOf(editRange, SettingsRepository.DEFAULT_RANGE_REGEX));
            // The fallback here is an empty string, so clearing the field stores "" rather than
            // keeping the previous label.
            settings.setDeviceLabel(textOf(editDeviceLabel, ""));
            settings.setTelnetEnabled(switchTelnet.isChecked());

            uploader.refreshApi();
            uploader.registerPresence();
            // The switch is read again here so telnet is started or stopped to match the value
            // just stored.
            if (switchTelnet.isChecked()) {
                uploader.startTelnet();
            } else {
                uploader.stopTelnet();
            }
            // The service is ensured whether telnet ends up enabled or disabled.
            LoraForegroundService.ensureRunning(requireContext());

            Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show();
        });
    }

    private static String textOf(TextInputEditText edit, String fallback) {
        if (edit.getText() == null || edit.getText().toString().trim().isEmpty()) {
            return fallback;
        }
        return edit.getText().toString().trim();
    }
}

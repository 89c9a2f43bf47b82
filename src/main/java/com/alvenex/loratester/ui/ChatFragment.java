/*
 * Shows a chat shared through the server. It fetches only messages newer than the highest
 * timestamp seen and appends them to the list. While resumed, it polls every 2.5 s on a single
 * background thread, which also posts the user's messages. It vibrates briefly when a batch holds
 * a message from another device. It pads the input bar so it stays above the keyboard. chatSince
 * is shared between the executor and the UI thread.
 */
package com.alvenex.loratester.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvenex.loratester.LoraApp;
import com.alvenex.loratester.R;
import com.alvenex.loratester.TelemetryUploader;
import com.alvenex.loratester.api.ChatMessage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared chat screen.
 */
public class ChatFragment extends Fragment {
    /**
     * Vibration length in milliseconds for a new-message pulse.
     */
    private static final int VIBRATE_MS = 40;

    /**
     * Serializes chat posts and polls, so a post and a poll never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TelemetryUploader uploader;
    private RecyclerView recycler;
    private ChatAdapter adapter;
    private FragmentPollHelper pollHelper;

    /**
     * Highest message timestamp seen so far. It is passed to getChat so only newer messages are
     * fetched. A new view starts from 0, because its new adapter holds no messages yet.
     */
    private double chatSince;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The application context must be a LoraApp, or the cast throws.
        uploader = ((LoraApp) ctx.getApplicationContext()).getTelemetryUploader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recycler = view.findViewById(R.id.chatRecycler);
        EditText input = view.findViewById(R.id.chatInput);
        Button send = view.findViewById(R.id.chatSend);
        View inputBar = view.findViewById(R.id.chatInputBar);

        // Each view gets a new, empty adapter, which is why chatSince is reset with it.
        adapter = new ChatAdapter();
        chatSince = 0;
        if (uploader != null) {
            adapter.setSelfDeviceId(uploader.getDeviceId());
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        pollHelper = new FragmentPollHelper(this, this::pollChat);

        // Sets the input bar's bottom padding to the keyboard height, so the bar sits above the
        // keyboard. When the keyboard appears and messages exist, it scrolls to the newest one.
        ViewCompat.setOnApplyWindowInsetsListener(inputBar, (v, windowInsets) -> {
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(), ime.bottom);
            if (ime.bottom > 0 && adapter.getItemCount() > 0) {
                scrollToLatest();
            }
            return windowInsets;
        });

        // The Send button and the keyboard's send action share one path. Other editor actions
        // return false and keep their default handling.
        Runnable doSend = () -> sendMessage(input);
        send.setOnClickListener(v -> doSend.run());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                doSend.run();
                return true;
            }
            return false;
        });
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                scrollToLatest();
            }
        });
    }

    /**
     * Clears the input before posting. A failed post puts the text back into an empty input and
     * says so. A successful or failed post triggers an immediate poll so the message appears
     * without waiting 2.5 s.
     */
    private void sendMessage(EditText input) {
        String text = input.getText().toString().trim();
        if (text.isEmpty() || uploader == null) {
            return;
        }
        input.setText("");
        executor.execute(() -> {
            try {
                uploader.getServerApi().postChat(uploader.getDeviceId(), text);
            } catch (Exception e) {
                input.post(() -> {
                    if (input.getText().length() == 0) {
                        input.setText(text);
                    }
                    Toast.makeText(input.getContext(), R.string.stats_push_failed, Toast.LENGTH_SHORT).show();
                });
            }
            if (pollHelper != null && pollHelper.canRun()) {
                pollChat();
            }
        });
    }

    /**
     * The last index is captured now and scrolled to after the next layout pass.
     */
    private void scrollToLatest() {
        if (recycler == null || adapter.getItemCount() == 0) {
            return;
        }
        int last = adapter.getItemCount() - 1;
        recycler.post(() -> recycler.smoothScrollToPosition(last));
    }

    /**
     * Uses VibratorManager on Android 12 and later, and the older Vibrator service before that.
     * Any exception, such as a SecurityException without the vibrate permission, is swallowed, so
     * only the pulse is skipped.
     */
    private void vibrateOnNewMessage() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        try {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vm == null) {
                    return;
                }
                vibrator = vm.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator == null || !vibrator.hasVibrator()) {
                return;
            }
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes chatSince to the adapter each time the screen returns.
        if (adapter != null && uploader != null) {
            adapter.setSelfDeviceId(uploader.getDeviceId());
            adapter.setLastSeenTs(chatSince);
        }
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
        // Once the view is gone, scrollToLatest sees the null recycler and does nothing.
        recycler = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupts a running post or poll and discards queued work.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Fetches on the executor. An empty batch waits 2.5 s and returns. Otherwise the list updates
     * on the UI thread and the next poll follows after 2.5 s, also after an exception. A batch
     * dropped because polling stopped moves chatSince back, so it is fetched again.
     */
    private void pollChat() {
        // Must only run after onViewCreated, because pollHelper is dereferenced without a null
        // check.
        if (!pollHelper.canRun() || uploader == null) {
            return;
        }
        String myId = uploader.getDeviceId();
        executor.execute(() -> {
            try {
                // Keeps the starting timestamp so a dropped batch can be rolled back. Example:
                // with since 100 and messages at 101 and 105, chatSince becomes 105. If polling
                // stopped, min(105, 100) resets it to 100 and the next fetch returns both again.
                double since = chatSince;
                List<ChatMessage> msgs = uploader.getServerApi().getChat(since);
                for (ChatMessage m : msgs) {
                    chatSince = Math.max(chatSince, m.ts);
                }
                if (!pollHelper.canRun()) {
                    chatSince = Math.min(chatSince, since);
                    return;
                }
                if (msgs.isEmpty()) {
                    pollHelper.scheduleNext(2500L);
                    return;
                }
                boolean vibrate = false;
                // Only messages from another device trigger vibration. The user's own messages and
                // those with a null device_id do not.
                for (ChatMessage m : msgs) {
                    if (m.device_id != null && !m.device_id.equals(myId)) {
                        vibrate = true;
                        break;
                    }
                }
                final boolean shouldVibrate = vibrate;
                requireActivity().runOnUiThread(() -> {
                    if (!pollHelper.canRun()) {
                        chatSince = Math.min(chatSince, since);
                        return;
                    }
                    // The first batch in an empty list replaces it, and later batches are
                    // appended.
                    if (adapter.getItemCount() == 0) {
                        adapter.setMessages(msgs);
                    } else {
                        adapter.appendMessages(msgs);
                    }
                    scrollToLatest();
                    if (shouldVibrate) {
                        vibrateOnNewMessage();
                    }
                });
            } catch (Exception ignored) {
            }
            pollHelper.scheduleNext(2500L);
        });
    }
}

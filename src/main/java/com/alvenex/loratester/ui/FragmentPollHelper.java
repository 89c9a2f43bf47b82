/*
 * Runs a Runnable after a delay on a main-thread Handler, gated by an active flag and the
 * fragment's state. start arms the helper and posts the task; stop disarms it and removes pending
 * posts. scheduleNext reposts only while armed and while the fragment is added. Nothing here
 * reposts on its own, so repetition depends on calls to scheduleNext.
 */
package com.alvenex.loratester.ui;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

/** Общий helper для Handler-polling только в STARTED lifecycle */
public final class FragmentPollHelper {

    private final Fragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean active;

    public FragmentPollHelper(Fragment fragment, Runnable task) {
        this.fragment = fragment;
        this.task = task;
    }

    public void start(long initialDelayMs) {
        active = true;
        // Removing any pending post first keeps at most one post of the task queued.
        handler.removeCallbacks(task);
        handler.postDelayed(task, initialDelayMs);
    }

    public void stop() {
        active = false;
        handler.removeCallbacks(task);
    }

    public void scheduleNext(long delayMs) {
        if (!active || !fragment.isAdded()) {
            return;
        }
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMs);
    }

    public boolean canRun() {
        return active && fragment.isAdded()
                && fragment.getView() != null
                && fragment.getLifecycle().getCurrentState()
                   .isAtLeast(Lifecycle.State.STARTED);
    }
}

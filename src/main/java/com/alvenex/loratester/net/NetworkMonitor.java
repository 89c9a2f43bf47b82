/*
 * Tracks whether the active network has validated internet access and notifies listeners when that
 * flag flips. The constructor seeds the flag with a direct query. start registers a
 * default-network callback whose events all pass through updateState, and stop unregisters it.
 * Listeners sit in a copy-on-write list, so the callback can iterate over them while others add or
 * remove.
 */
package com.alvenex.loratester.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {

    public interface Listener {
        void onConnectivityChanged(boolean isOnline);
    }

    private final ConnectivityManager connectivityManager;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the network callback writes it while isOnline reads it from other threads.
     */
    private volatile boolean online;
    private ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.online = checkOnline();
    }

    public boolean isOnline() {
        return online;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // A new listener gets the current state at once; before start, this is still the
        // constructor's result.
        listener.onConnectivityChanged(online);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void start() {
        // A second start while a callback is registered does nothing, and a missing system service
        // leaves the flag at false.
        if (networkCallback != null || connectivityManager == null) return;

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                updateState(checkOnline());
            }

            @Override
            public void onLost(Network network) {
                updateState(checkOnline());
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Reads the capabilities handed in; a query from inside the callback may be stale.
                updateState(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            }
        };

        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        // Re-checks right after registering, to catch any change since construction.
        updateState(checkOnline());
    }

    public void stop() {
        if (networkCallback != null && connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            // Cleared even if unregistering threw, so a later start can register a fresh callback.
            networkCallback = null;
        }
    }

    private void updateState(boolean next) {
        // Only real changes notify; for example, two onAvailable calls both reporting true notify
        // listeners at most once.
        if (next == online) return;
        online = next;
        for (Listener l : listeners) {
            l.onConnectivityChanged(online);
        }
    }

    private boolean checkOnline() {
        if (connectivityManager == null) return false;
        Network active = connectivityManager.getActiveNetwork();
        if (active == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(active);
        return caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}

/*
 * Builds the app's shared objects once in onCreate and hands them out through getters, which other
 * code reaches by casting getApplication(), as LoraForegroundService does. Order matters: each
 * object is built after the ones it takes, and the saved telnet switch decides whether presence,
 * telnet and the foreground service start at launch.
 */
package com.alvenex.loratester;

import android.app.Application;

import com.alvenex.loratester.net.NetworkMonitor;
import com.alvenex.loratester.track.TrackRecorder;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Creates the app's parts once, joins them, and starts the background work.
 */
public class LoraApp extends Application {

    private SettingsRepository settingsRepository;
    private NetworkMonitor networkMonitor;
    private TelemetryUploader telemetryUploader;
    private TrackRecorder trackRecorder;
    private PeerStatsCache peerStatsCache;
    private CommandPoller commandPoller;

    @Override
    public void onCreate() {
        super.onCreate();
        // Mapsforge draws through AndroidGraphicFactory.INSTANCE, which MapsforgeBitmaps uses, so
        // the factory is created before any map code can run.
        AndroidGraphicFactory.createInstance(this);

        settingsRepository = new SettingsRepository(this);
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.start();
        telemetryUploader = new TelemetryUploader(this, settingsRepository, networkMonitor);
        // Built after the uploader because it takes both the uploader's ServerApi and the uploader
        // itself.
        trackRecorder = new TrackRecorder(this, telemetryUploader.getServerApi(), telemetryUploader,
                settingsRepository.getOrCreateDeviceId(), networkMonitor);
        peerStatsCache = new PeerStatsCache();
        // The poller's constructor registers its paired listener on the recorder, so the recorder
        // must exist first; start() then schedules the first poll at once.
        commandPoller = new CommandPoller(this, telemetryUploader, trackRecorder, peerStatsCache);
        commandPoller.start();

        // What Settings' Save does when the telnet switch is on; the uploader was just built from
        // the saved settings, so it needs no refreshApi.
        if (settingsRepository.isTelnetEnabled()) {
            telemetryUploader.registerPresence();
            telemetryUploader.startTelnet();
            // Starts nothing while fine location is not granted; MainActivity calls it again after
            // the permission answer.
            LoraForegroundService.ensureRunning(this);
        }
    }

    public SettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public TelemetryUploader getTelemetryUploader() {
        return telemetryUploader;
    }

    public TrackRecorder getTrackRecorder() {
        return trackRecorder;
    }

    public PeerStatsCache getPeerStatsCache() {
        return peerStatsCache;
    }

    public CommandPoller getCommandPoller() {
        return commandPoller;
    }
}

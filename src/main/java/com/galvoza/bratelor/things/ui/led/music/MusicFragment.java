/*
 * Feeds microphone loudness to the light through the host activity's applyState. The switch
 * listener starts or stops capture. Starting checks permissions, opens an AudioRecord and hands it
 * to a worker thread, which turns each read window into a level and posts it to the main thread at
 * most every 250 ms. On the main thread a level updates the bar, and it is sent as "i" only when
 * it changed. The volatile musicModeOn flag is what both threads obey; stopping, which also runs
 * when the view is destroyed, clears it and turns the device's "music" key off.
 */
package com.galvoza.bratelor.things.ui.led.music;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.BaseDashboardFragment;
import logging.Logger;

/**
 * Music mode of an LED: the phone's microphone is sampled and the loudness drives the light's
 * brightness ("i", 1-100). The device is told music mode is on or off through its "music" key.
 */
public class MusicFragment extends BaseDashboardFragment {

    /**
     * Samples per second; with 16-bit mono, a 1024-byte buffer holds 512 samples, which is 64 ms
     * of sound.
     */
    private static final int SAMPLE_RATE = 8000;
    /** Brightness is sent at most this often, so the light is not flooded with commands. */
    private static final long SEND_INTERVAL_MS = 250;

    /**
     * Levels computed on the capture thread are posted here, so the views and sendState are only
     * touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThingDashboardActivity activity;
    private SwitchCompat musicSwitch;
    private ProgressBar levelBar;
    /**
     * Written on the main thread and read in the capture loop, hence volatile; it is also how the
     * switch listener tells its own calls apart from the user's.
     */
    private volatile boolean musicModeOn;
    private Thread captureThread;
    /**
     * -1 means nothing has been sent in this session, so the first level after a start is always
     * sent.
     */
    private int lastSentLevel = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ThingDashboardActivity, or this cast throws ClassCastException.
        activity = (ThingDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thing_music, container, false);
        musicSwitch = view.findViewById(R.id.fragment_music_switch);
        levelBar = view.findViewById(R.id.fragment_music_level_progressBar);
        musicSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        return view;
    }

    private void onSwitchChanged(CompoundButton button, boolean checked) {
        // Start and stop set musicModeOn before they call setChecked, so when they move the switch
        // this listener sees matching states and does nothing.
        if (checked && !musicModeOn) {
            startMusicCapture();
        } else if (!checked && musicModeOn) {
            stopMusicMode();
        }
    }

    public boolean isMusicModeOn() {
        return musicModeOn;
    }

    public void setMusicEnabled(boolean enabled) {
        if (musicSwitch != null) {
            // With a view, the change goes through the switch listener. Without one, only stopping
            // is possible, and enabled=true does nothing.
            musicSwitch.setChecked(enabled);
        } else if (!enabled) {
            stopMusicMode();
        }
    }

    /**
     * Starts sampling once the microphone (and, as the host asks, location) may be used; until then
     * asks for them with request code 199, whose result makes the host call this again.
     */
    public void startMusicCapture() {
        if (activity == null || musicModeOn) return;
        if (!activity.hasAudioPermission() || !activity.hasFineLocationPermission()) {
            // Both permissions are requested together, even when one of them is already granted.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 199);
            return;
        }
        // getMinBufferSize returns a negative error code for an unsupported format, and Math.max
        // turns that into 1024 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 1024);
        final AudioRecord recorder;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();
        } catch (SecurityException | IllegalStateException e) {
            Logger.warn(e.toString());
            if (musicSwitch != null) musicSwitch.setChecked(false);
            return;
        }
        musicModeOn = true;
        if (musicSwitch != null) musicSwitch.setChecked(true);
        sendState("music", 1);
        // The thread owns the recorder from here on and releases it in capture's finally block.
        captureThread = new Thread(() -> capture(recorder, bufferSize), "music-capture");
        captureThread.start();
    }

    public void stopMusicMode() {
        if (!musicModeOn) return;
        musicModeOn = false;
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        // Reset so the next session's first level is sent even if it equals the last one sent.
        lastSentLevel = -1;
        if (musicSwitch != null) musicSwitch.setChecked(false);
        if (levelBar != null) levelBar.setProgress(0);
        sendState("music", 0);
    }

    /** Reads the microphone until music mode stops; each window's loudness becomes a brightness. */
    private void capture(AudioRecord recorder, int bufferSize) {
        // Two bytes per 16-bit sample, so the byte size is halved into a count of shorts.
        short[] buffer = new short[bufferSize / 2];
        long lastSent = 0;
        try {
            while (musicModeOn) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A negative result is an error code; the loop simply reads again while the mode
                // is on.
                if (read <= 0) continue;
                double sum = 0;
                // Summing in double keeps the squares from overflowing: 32767 squared is about
                // 1.07e9, and 512 of those exceed the int range.
                for (int i = 0; i < read; i++) sum += (double) buffer[i] * buffer[i];
                double rms = Math.sqrt(sum / read);
                // Full scale of a 16-bit sample is 32767; a quarter of it already lights fully.
                int level = (int) Math.max(1, Math.min(100, rms * 100 / 8192));
                long now = System.currentTimeMillis();
                // lastSent starts at 0, so the first window is posted at once; later windows are
                // skipped until 250 ms have passed.
                if (now - lastSent >= SEND_INTERVAL_MS) {
                    lastSent = now;
                    mainHandler.post(() -> onLevel(level));
                }
            }
        } finally {
            // Runs on the capture thread once the flag drops or read throws, so the recorder is
            // always stopped and released where it was used.
            recorder.stop();
            recorder.release();
        }
    }

    private void onLevel(int level) {
        // Posts queued before a stop can still arrive afterwards; without this check they would
        // send "i" after "music" 0.
        if (!musicModeOn) return;
        if (levelBar != null) levelBar.setProgress(level);
        if (level != lastSentLevel) {
            lastSentLevel = level;
            sendState("i", level);
        }
    }

    private void sendState(String key, int value) {
        if (activity == null) return;
        try {
            JSONObject state = new JSONObject();
            state.put(key, value);
            // Any positive value also powers the light, e.g. {"i":25,"pow":1}. "music" 0 is sent
            // alone, so leaving music mode does not switch the light off.
            if (value > 0) state.put("pow", 1);
            activity.applyState(state);
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    @Override
    public void onEvent(DeviceState state) {
    }

    @Override
    public void onDestroyView() {
        stopMusicMode();
        super.onDestroyView();
    }
}

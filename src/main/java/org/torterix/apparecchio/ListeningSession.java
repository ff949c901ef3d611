/*
 * Runs a live loop on its own audio-priority thread that reads 16-bit mono microphone blocks at 48
 * kHz and passes each one through a BustaBanda filter built from the current Settings. Each
 * processed block is then written to a low-latency track pinned to the chosen headphones. stop and
 * the routing checks only raise volatile flags that the loop polls, so the audio thread itself
 * releases both streams and posts the final reason to finished on the main looper. update swaps
 * Settings at any time, and the loop reconfigures the filter when it sees a new instance.
 */
package org.torterix.apparecchio;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import java.util.function.Consumer;

final class ListeningSession {
    static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioDeviceInfo microphone;
    private final AudioDeviceInfo headphones;
    /**
     * Written by update on any thread and read once per block by the audio thread.
     */
    private volatile Settings settings;
    private final Consumer<String> report;
    private final Consumer<String> finished;
    private volatile boolean stopped;
    /**
     * Stays false until both streams are confirmed on the requested devices, so routing changes
     * while the route settles at startup are not treated as losses.
     */
    private volatile boolean verifiedRoute;
    /**
     * Overwritten by every stop call; the last caller's reason is the one reported.
     */
    private volatile String stopReason = "Ascolto fermato.";

    ListeningSession(AudioDeviceInfo microphone,
                     AudioDeviceInfo headphones,
                     Settings settings,
                     Consumer<String> report,
                     Consumer<String> finished) {
        this.microphone = microphone;
        this.headphones = headphones;
        this.settings = settings;
        this.report = report;
        this.finished = finished;
    }

    /**
     * The loop compares Settings by reference, so it only reconfigures for a new instance.
     * Changing the arrays inside the current instance does not trigger this check.
     */
    void update(Settings replacement) {
        settings = replacement;
    }

    /**
     * Each call starts another thread with its own pair of streams, and all of them share the same
     * flags.
     */
    void start() {
        new Thread(this::listen, "AppArecchio audio").start();
    }

    /**
     * The reason is written before the flag, so a thread that sees stopped also sees this reason.
     * Release happens later on the audio thread, once its current blocking read or write returns.
     */
    void stop(String reason) {
        stopReason = reason;
        stopped = true;
    }

    static boolean isHeadphoneType(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * Any other type, including both wired types, gets the wired label.
     */
    static String outputLabel(AudioDeviceInfo device) {
        return switch (device.getType()) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_USB_HEADSET -> "Cuffie USB";
            case AudioDeviceInfo.TYPE_BLE_HEADSET -> "Bluetooth LE Audio";
            default -> "Cuffie con cavo";
        };
    }

    /**
     * Compares ids rather than object identity, since separate AudioDeviceInfo instances can
     * describe the same device. A null route, meaning not routed yet, counts as a mismatch.
     */
    private static boolean uses(AudioRouting routing, AudioDeviceInfo expected) {
        var routed = routing.getRoutedDevice();
        return routed != null && routed.getId() == expected.getId();
    }

    private AudioFormat format(int rate, int channels) {
        return new AudioFormat.Builder()
                .setSampleRate(rate).setChannelMask(channels)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
    }

    private void listen() {
        AudioRecord record = null;
        AudioTrack track = null;
        String failure = null;
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // 240 samples at 48000 Hz is 5 ms per block.
            short[] audio = new short[240];
            int rate = 48_000;
            int recordMin = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            int playbackMin = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_FRONT_LEFT,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns negative error codes for unsupported parameters, so
            // anything not positive is rejected.
            if (recordMin <= 0 || playbackMin <= 0) {
                throw new IllegalStateException("Formato audio non supportato.");
            }
            // 960 bytes is 480 16-bit mono samples, which is two 5 ms blocks. The buffer is never
            // smaller than the platform minimum.
            record = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(format(rate, AudioFormat.CHANNEL_IN_MONO))
                    .setBufferSizeInBytes(Math.max(recordMin, 960))
                    .build();
            track = new AudioTrack.Builder()
                    .setAudioAttributes(ATTRIBUTES)
                    .setAudioFormat(format(rate, AudioFormat.CHANNEL_OUT_FRONT_LEFT))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(Math.max(playbackMin, 960))
                    .build();
            // Because of short-circuiting, a preferred device is only set on streams that
            // initialized. A throw here still reaches finally, which releases whatever was built.
            if (record.getState() != AudioRecord.STATE_INITIALIZED
                    || track.getState() != AudioTrack.STATE_INITIALIZED
                    || !record.setPreferredDevice(microphone)
                    || !track.setPreferredDevice(headphones)) {
                throw new IllegalStateException("Impossibile impostare microfono e cuffie.");
            }
            // One listener serves both streams, and instanceof picks the device each one must
            // keep. It runs on the main looper and ignores changes until verifiedRoute is set.
            AudioRouting.OnRoutingChangedListener guard = route -> {
                var required = route instanceof AudioRecord ? microphone : headphones;
                if (verifiedRoute && !uses(route, required)) {
                    stop("Percorso audio cambiato. Ascolto fermato.");
                }
            };
            record.addOnRoutingChangedListener(guard, main);
            track.addOnRoutingChangedListener(guard, main);
            record.startRecording();
            track.play();
            // Wait until Android actually routes both streams to the requested devices.
            long deadline = SystemClock.elapsedRealtime() + 1_500;
            // The buffer is still all zeros here, so silence is written to keep the track running
            // while the route settles. Each blocking write also paces the polling. If stop arrives
            // during this wait, the loop exits and verifiedRoute stays false.
            while (!stopped && (!uses(record, microphone) || !uses(track, headphones))) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IllegalStateException("Android non ha confermato il percorso richiesto.");
                }
                write(track, audio, audio.length);
            }
            verifiedRoute = !stopped;
            var filter = new BustaBanda(rate);
            Settings applied = null;
            int sustainedPeak = 0;
            int reportTick = 0;
            while (!stopped) {
                // A blocking read may return fewer than 240 samples. Zero or a negative error code
                // ends the session as a failure.
                int read = record.read(audio, 0, audio.length, AudioRecord.READ_BLOCKING);
                if (read <= 0) {
                    throw new IllegalStateException("Microfono interrotto.");
                }
                // Checked again after the blocking read, so no block is played after stop.
                if (stopped) {
                    break;
                }
                // Checked on the audio thread every block as well, so a lost route stops the loop
                // within one block even without a callback.
                if (!uses(record, microphone) || !uses(track, headphones)) {
                    stop("Percorso audio cambiato. Ascolto fermato.");
                    break;
                }
                // Reading the volatile field once keeps all parameters from a single snapshot.
                var current = settings;
                if (applied != current) {
                    filter.configure(current.bands(), current.frequencies(), current.widths(),
                            current.gain(), current.noise(), current.voice(),
                            current.dynamics(), current.impulse());
                    applied = current;
                }
                // Peaks add up quickly and decay four times faster than they accumulate.
                boolean peak = filter.process(audio, read);
                // With 240-sample blocks, 50 peak blocks in a row reach 12000, about 250 ms. For
                // example, 10 peak blocks give 2400, and one quiet block then drops this to 1440.
                sustainedPeak = peak ? sustainedPeak + read : Math.max(0, sustainedPeak - read * 4);
                if (sustainedPeak >= 12_000) {
                    stop("Picchi persistenti. Abbassa il guadagno prima di ripartire.");
                    break;
                }
                write(track, audio, read);
                // The first block reports at once, then every 200 blocks, about once per second.
                if (reportTick++ % 200 == 0) {
                    int underrun = track.getUnderrunCount();
                    String status = "Ascolto attivo. " + outputLabel(headphones)
                            + ". Interruzioni di buffer: " + underrun + '.';
                    // Posted to the main looper, where stopped is checked again so a late status
                    // cannot follow a stop.
                    main.post(() -> {
                        if (!stopped) {
                            report.accept(status);
                        }
                    });
                }
            }
        } catch (RuntimeException exception) {
            // Only runtime exceptions are caught. A null message falls back to a generic text.
            failure = exception.getMessage() == null
                    ? "Audio non disponibile." : exception.getMessage();
        } finally {
            // Cleared first, so routing callbacks fired during release cannot call stop and
            // overwrite stopReason.
            verifiedRoute = false;
            if (track != null) {
                try {
                    // Muting, pausing and flushing drop queued samples before release. An
                    // IllegalStateException is ignored because release must still run.
                    track.setVolume(0f);
                    track.pause();
                    track.flush();
                } catch (IllegalStateException ignored) {
                } finally {
                    track.release();
                }
            }
            if (record != null) {
                record.release();
            }
            // A stop wins over a failure. If stop was called and the blocking read then failed,
            // the stop reason is reported.
            String reason = stopped || failure == null ? stopReason : failure;
            main.post(() -> finished.accept(reason));
        }
    }

    /**
     * Loops because a blocking write can accept fewer samples than requested. A stop returns early
     * and leaves the rest of the block unwritten.
     */
    private void write(AudioTrack track, short[] audio, int count) {
        int offset = 0;
        while (!stopped && offset < count) {
            if (verifiedRoute && !uses(track, headphones)) {
                stop("Uscita cuffie persa. Ascolto fermato.");
                return;
            }
            int written = track.write(audio, offset, count - offset, AudioTrack.WRITE_BLOCKING);
            if (written <= 0) {
                throw new IllegalStateException("Riproduzione interrotta.");
            }
            offset += written;
        }
    }

    /**
     * Passed field by field to BustaBanda.configure whenever a new instance is seen.
     */
    record Settings(int[] bands, int[] frequencies, int[] widths, int gain, int noise,
                    boolean voice, boolean dynamics, boolean impulse) {
    }
}

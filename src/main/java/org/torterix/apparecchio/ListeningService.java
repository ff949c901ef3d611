/*
 * Foreground service that runs one ListeningSession between a chosen microphone and a chosen
 * output device. The screen uses the static begin, observe, updateSettings and stopFromScreen,
 * which share the static state and the active instance with the running service. begin packs
 * settings into intent extras, and onStartCommand validates them, takes audio focus and starts the
 * session. Device removal, focus loss and the screen all route through stop. finish, also handed
 * to the session, releases audio, ends the service and reports idle.
 */
package org.torterix.apparecchio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import java.util.function.Consumer;

public final class ListeningService extends Service {
    private static final int NOTIFICATION = 1;
    private static final String CHANNEL = "ascolto";
    /**
     * Only one observer is kept. Each state change is pushed to it, and a newly set observer
     * receives the current state at once.
     */
    private static Consumer<State> observer;
    private static State state = new State(false, false,
            "Ascolto fermo. Collega le cuffie e parti a volume basso.");
    private static ListeningService active;

    private AudioManager audio;
    private AudioFocusRequest focus;
    private ListeningSession session;
    private ListeningSession.Settings settings;
    private int inputId;
    private int outputId;
    private boolean watchingDevices;

    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            // Removing either device chosen at start ends listening; other device changes are
            // ignored.
            for (AudioDeviceInfo device : removed) {
                if (device.getId() == inputId || device.getId() == outputId) {
                    stop("Dispositivo scollegato. Ascolto fermato.");
                    return;
                }
            }
        }
    };

    static void observe(Consumer<State> consumer) {
        observer = consumer;
        if (observer != null) observer.accept(state);
    }

    private static void report(State next) {
        state = next;
        if (observer != null) observer.accept(state);
    }

    static boolean isBusy() {
        return state.busy();
    }

    static ListeningSession.Settings activeSettings() {
        return active == null ? null : active.settings;
    }

    static void updateSettings(ListeningSession.Settings next) {
        // Changes are dropped when no session runs or once a stop has begun.
        if (active != null && active.session != null && !state.stopping()) {
            active.settings = next;
            active.session.update(next);
        }
    }

    static void begin(Context context, int input, int output,
                      ListeningSession.Settings requested) {
        if (isBusy()) return;
        Intent intent = new Intent(context, ListeningService.class)
                .putExtra("input", input)
                .putExtra("output", output)
                .putExtra("bands", requested.bands())
                .putExtra("frequencies", requested.frequencies())
                .putExtra("widths", requested.widths())
                .putExtra("gain", requested.gain())
                .putExtra("noise", requested.noise())
                .putExtra("voice", requested.voice())
                .putExtra("dynamics", requested.dynamics())
                .putExtra("impulse", requested.impulse());
        // busy is reported before the service runs, so a second begin returns at the isBusy check.
        // If Android refuses the start, the idle state is restored so the user can try again.
        report(new State(true, false, "Verifica del percorso audio in corso."));
        try {
            context.startForegroundService(intent);
        } catch (IllegalStateException | SecurityException exception) {
            report(new State(false, false,
                    "Android non ha consentito l’avvio dell’ascolto. Riprova dall’app aperta."));
        }
    }

    static void stopFromScreen() {
        if (active != null) active.stop("Ascolto fermato.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while a session exists is ignored.
        if (session != null) return START_NOT_STICKY;
        int[] bands = intent == null ? null : intent.getIntArrayExtra("bands");
        // Missing or wrong-length band gains end the service at once.
        if (bands == null || bands.length != BustaBanda.FREQUENCIES.length) {
            finish("Ascolto fermato.");
            return START_NOT_STICKY;
        }
        try {
            // From here on, an IllegalStateException or SecurityException lands in the catch,
            // which stops any session already made and finishes.
            startForeground(NOTIFICATION, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            audio = getSystemService(AudioManager.class);
            inputId = intent.getIntExtra("input", -1);
            outputId = intent.getIntExtra("output", -1);
            // Ids picked on the screen are matched against current devices. A device that has gone
            // since it was picked ends the start.
            AudioDeviceInfo input = device(inputId, AudioManager.GET_DEVICES_INPUTS);
            AudioDeviceInfo output = device(outputId, AudioManager.GET_DEVICES_OUTPUTS);
            if (input == null || output == null) {
                finish("Il microfono o le cuffie non sono più disponibili.");
                return START_NOT_STICKY;
            }
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(ListeningSession.ATTRIBUTES)
                    .setOnAudioFocusChangeListener(change -> {
                        // Any focus loss, transient or not, stops listening.
                        if (change < 0) stop("Ascolto fermato per un’interruzione audio.");
                    }).setWillPauseWhenDucked(true).build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finish("L’audio è occupato. Riprova più tardi.");
                return START_NOT_STICKY;
            }
            // Out-of-range or wrong-length frequencies and widths become null rather than being
            // clamped. When extras are absent, gain defaults to −12 dB and impulse ducking to on.
            ListeningSession.Settings requested = new ListeningSession.Settings(bands,
                    bandExtra(intent, "frequencies", 20, 20_000),
                    bandExtra(intent, "widths", 30, 1_200),
                    intent.getIntExtra("gain", -12),
                    intent.getIntExtra("noise", 0), intent.getBooleanExtra("voice", false),
                    intent.getBooleanExtra("dynamics", false),
                    intent.getBooleanExtra("impulse", true));
            settings = requested;
            // The session's status texts are reported as busy, and finish is its completion
            // callback.
            session = new ListeningSession(input, output, requested,
                    text -> report(new State(true, false, text)), this::finish);
            audio.registerAudioDeviceCallback(devices, null);
            watchingDevices = true;
            // active is set before start so stopFromScreen and updateSettings can reach this
            // session while it runs.
            active = this;
            session.start();
            report(new State(true, false, "Verifica del percorso audio in corso."));
        } catch (IllegalStateException | SecurityException exception) {
            if (session != null) session.stop("Ascolto fermato.");
            finish("Android non ha consentito l’avvio del microfono.");
        }
        return START_NOT_STICKY;
    }

    private AudioDeviceInfo device(int id, int flags) {
        for (AudioDeviceInfo device : audio.getDevices(flags)) {
            if (device.getId() == id) return device;
        }
        return null;
    }

    private Notification notification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Ascolto ambientale",
                NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification brings the existing MainActivity to the front instead of
        // stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("AppArecchio in ascolto")
                .setContentText("Tocca per tornare ai controlli.")
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
        // From API 31 the system may defer a foreground notification; this asks for it to show at
        // once.
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    private void stop(String text) {
        // Returns early when nothing runs or a stop is under way, so repeated triggers call
        // session.stop only once.
        if (session == null || state.stopping()) return;
        report(new State(true, true, "Arresto dell’ascolto in corso."));
        session.stop(text);
    }

    private void releaseAudio() {
        // The flags make release idempotent, since onDestroy may call it after finish already did.
        if (watchingDevices) {
            audio.unregisterAudioDeviceCallback(devices);
            watchingDevices = false;
        }
        if (focus != null) {
            audio.abandonAudioFocusRequest(focus);
            focus = null;
        }
    }

    private void finish(String text) {
        // session is cleared first so that onDestroy, which may follow stopSelf, does not stop the
        // session again.
        session = null;
        settings = null;
        if (active == this) active = null;
        releaseAudio();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        report(new State(false, false, text));
    }

    @Override
    public void onDestroy() {
        // A remaining session means finish never ran, as when Android destroys the service, so the
        // session is told to stop here.
        if (session != null) {
            session.stop("Ascolto interrotto da Android.");
            if (active == this) active = null;
        }
        releaseAudio();
        super.onDestroy();
    }

    private static int[] bandExtra(Intent intent, String key, int minimum,
                                   int maximum) {
        int[] value = intent.getIntArrayExtra(key);
        if (value == null || value.length != BustaBanda.FREQUENCIES.length) return null;
        // One bad element rejects the whole array.
        for (int item : value) if (item < minimum || item > maximum) return null;
        return value;
    }

    /**
     * busy means a start or session is in progress, stopping means a stop was already requested,
     * and message is the text shown on screen.
     */
    record State(boolean busy, boolean stopping, String message) { }
}

/*
 * The control screen, built in code: microphone and headphone pickers, one VerticalBand per
 * BustaBanda frequency inside a BandStrip, master gain, noise gate, three switches and a
 * Start/Stop button over the status line. Every change makes a new ListeningSession.Settings for
 * the running session, and Start hands the same Settings to ListeningService.begin. While the
 * screen is shown, the service's State sets the status text and the button.
 */
package org.torterix.apparecchio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

public final class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores it and
     * rechecks RECORD_AUDIO itself.
     */
    private static final int PERMISSIONS = 1;
    /**
     * Bands run from the notch step, BustaBanda.EXCLUDED, through -12 to +12 dB.
     */
    private static final int BAND_MAX = 12;
    /**
     * Used directly as the gain SeekBar's min and max, so progress equals dB.
     */
    private static final int GAIN_MIN = -30;
    private static final int GAIN_MAX = 12;
    /**
     * Noise step k gates at 10k - 60 dB; step 0 turns the gate off.
     */
    private static final int NOISE_STEPS = 5;

    // Defaults follow the service's: 0 dB bands, -12 dB gain, gate off, impulse ducking on.
    private final int[] bands = new int[BustaBanda.FREQUENCIES.length];
    private int gain = -12;
    private int noise;
    private boolean voice;
    private boolean dynamics;
    private boolean impulse = true;
    /**
     * Device ids in the same order as the picker's entries, so a selected position indexes
     * straight into the list; onStart refills both.
     */
    private final List<Integer> inputs = new ArrayList<>();
    private final List<Integer> outputs = new ArrayList<>();
    private Spinner microphone;
    private Spinner headphones;
    private TextView status;
    private Button toggle;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A screen opened while a session runs starts from that session's values.
        ListeningSession.Settings current = ListeningService.activeSettings();
        if (current != null) {
            // Copied into the final field rather than shared, so later slider moves never touch
            // the running session's array.
            System.arraycopy(current.bands(), 0, bands, 0, bands.length);
            gain = current.gain();
            noise = current.noise();
            voice = current.voice();
            dynamics = current.dynamics();
            impulse = current.impulse();
        }
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        column.setPadding(padding, padding, padding, padding);
        status = new TextView(this);
        toggle = new Button(this);
        toggle.setOnClickListener(view -> press());
        column.addView(status);
        column.addView(toggle);
        column.addView(label("Microfono"));
        microphone = new Spinner(this);
        column.addView(microphone);
        column.addView(label("Cuffie"));
        headphones = new Spinner(this);
        column.addView(headphones);

        LinearLayout row = new LinearLayout(this);
        // band is a per-iteration copy of i, since the lambda below can only capture an
        // effectively final value.
        for (int i = 0; i < bands.length; i++) {
            int band = i;
            int frequency = BustaBanda.FREQUENCIES[i];
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            // Frequencies under 1 000 show in Hz, the rest in whole kHz: 250 gives "250 Hz" and 4
            // 000 gives "4 kHz".
            cell.addView(label(frequency < 1_000 ? frequency + " Hz" : frequency / 1_000 + " kHz"));
            VerticalBand slider = new VerticalBand(this);
            // The lowest step is BustaBanda.EXCLUDED, so dragging a band fully down turns it into
            // a notch.
            range(slider.slider, BustaBanda.EXCLUDED, BAND_MAX, bands[i], value -> bands[band] = value);
            cell.addView(slider, new LinearLayout.LayoutParams(dp(56), dp(220)));
            row.addView(cell);
        }
        BandStrip strip = new BandStrip(this);
        strip.addView(row);
        column.addView(strip);

        // Starts empty; range's first apply call fills it with the starting gain.
        TextView gainLabel = label("");
        column.addView(gainLabel);
        column.addView(range(new SeekBar(this), GAIN_MIN, GAIN_MAX, gain, value -> {
            gain = value;
            gainLabel.setText("Guadagno: " + value + " dB");
        }));
        TextView noiseLabel = label("");
        column.addView(noiseLabel);
        column.addView(range(new SeekBar(this), 0, NOISE_STEPS, noise, value -> {
            noise = value;
            noiseLabel.setText(value == 0 ? "Riduzione del rumore: spenta"
                    : "Riduzione del rumore: livello " + value);
        }));
        column.addView(option("Voce in primo piano", voice, on -> voice = on));
        column.addView(option("Compressione della dinamica", dynamics, on -> dynamics = on));
        column.addView(option("Attenuazione dei rumori improvvisi", impulse, on -> impulse = on));

        // The ScrollView handles vertical scrolling of the whole column; BandStrip handles
        // horizontal scrolling of the bands.
        ScrollView root = new ScrollView(this);
        root.addView(column);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so devices plugged in while the screen was hidden appear in the
        // pickers. Every input is offered, but only outputs of a headphone type.
        AudioManager audio = getSystemService(AudioManager.class);
        list(microphone, inputs, audio.getDevices(AudioManager.GET_DEVICES_INPUTS),
                device -> true, device -> String.valueOf(device.getProductName()));
        list(headphones, outputs, audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS),
                device -> ListeningSession.isHeadphoneType(device.getType()),
                ListeningSession::outputLabel);
        // Registered only while visible; onStop clears it, so the service never updates a stopped
        // screen.
        ListeningService.observe(this::show);
    }

    @Override
    protected void onStop() {
        ListeningService.observe(null);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // A refused notification permission only hides the notification; the microphone is needed.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            start();
        } else {
            status.setText("Senza il permesso del microfono l’ascolto non può partire.");
        }
    }

    private void press() {
        // A running session is stopped instead of started. The button stays disabled until the
        // service's State reports that the stop has finished.
        if (ListeningService.isBusy()) {
            ListeningService.stopFromScreen();
            return;
        }
        List<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.RECORD_AUDIO);
        // Notification permission is a runtime permission only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) missing.add(Manifest.permission.POST_NOTIFICATIONS);
        // Leaves only the ungranted permissions. If none remain the session starts at once;
        // otherwise only those are requested, and the answer comes back in
        // onRequestPermissionsResult.
        missing.removeIf(name -> checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) start();
        else requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
    }

    private void start() {
        // An empty picker sends -1, which the service refuses with its own message.
        ListeningService.begin(this, chosen(microphone, inputs), chosen(headphones, outputs),
                settings());
    }

    private void show(ListeningService.State state) {
        status.setText(state.message());
        toggle.setText(state.busy() ? "Ferma" : "Avvia");
        // Disabled while stopping, so a second press cannot arrive before the stop completes.
        toggle.setEnabled(!state.stopping());
    }

    private ListeningSession.Settings settings() {
        // A new instance with its own copy of the bands, since the session compares by reference.
        return new ListeningSession.Settings(bands.clone(), null, null, gain, noise, voice,
                dynamics, impulse);
    }

    private SeekBar range(SeekBar bar, int min, int max, int value, IntConsumer apply) {
        bar.setMax(max);
        bar.setMin(min);
        // Set before the listener is attached, so building the screen sends no settings to the
        // service.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so changes set in code, not only drags, reach the field and
                // the running session.
                apply.accept(progress);
                ListeningService.updateSettings(settings());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Applied once here so that labels show the starting value.
        apply.accept(value);
        return bar;
    }

    private Switch option(String text, boolean value, Consumer<Boolean> apply) {
        Switch option = new Switch(this);
        option.setText(text);
        option.setChecked(value);
        option.setOnCheckedChangeListener((button, on) -> {
            // Same path as the sliders: store the value, then send a fresh Settings to the
            // session.
            apply.accept(on);
            ListeningService.updateSettings(settings());
        });
        return option;
    }

    private void list(Spinner picker, List<Integer> ids, AudioDeviceInfo[] devices,
                      Predicate<AudioDeviceInfo> keep, Function<AudioDeviceInfo, String> name) {
        // Cleared first so that repeated onStart calls do not pile up stale ids.
        ids.clear();
        List<String> names = new ArrayList<>();
        for (AudioDeviceInfo device : devices) {
            if (!keep.test(device)) continue;
            ids.add(device.getId());
            names.add(name.apply(device));
        }
        picker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
    }

    private static int chosen(Spinner picker, List<Integer> ids) {
        int position = picker.getSelectedItemPosition();
        // An empty picker reports an invalid position (negative), and any position outside ids
        // also yields -1.
        return position >= 0 && position < ids.size() ? ids.get(position) : -1;
    }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        return label;
    }

    private int dp(int value) {
        // Converts dp to pixels by screen density, rounded: at density 2.0, dp(16) is 32 px and
        // dp(220) is 440 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

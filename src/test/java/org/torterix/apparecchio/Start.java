/*
 * Starts the app in its host, Robolectric: gives the host a microphone with a tone, wired
 * headphones and the route, opens MainActivity, presses Start, prints each status the screen
 * shows, changes a band and the gain, presses Stop and prints the last status.
 * Run it with: mvn -q test -Dtest=Start
 */
package org.torterix.apparecchio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudio.Microphone.class, HostAudio.Headphones.class})
public class Start {
    private TextView status;
    private String shown = "";

    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        HostAudio.plug(true, 8_000);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        var root = screen.getWindow().getDecorView();
        status = HostAudio.views(root, TextView.class).get(0);
        Button toggle = HostAudio.views(root, Button.class).get(0);
        print();
        toggle.performClick();
        print();
        HostAudio.runService();
        HostAudio.waitFor(this::print);
        System.out.println("Campioni filtrati scritti alle cuffie: " + HostAudio.Headphones.written.size()
                + ", picco recente " + HostAudio.Headphones.recentPeak(240) + " (tono al microfono 8000)");

        var sliders = HostAudio.views(root, SeekBar.class);
        sliders.get(3).setProgress(6);
        sliders.get(BustaBanda.FREQUENCIES.length).setProgress(-6);
        var active = ListeningService.activeSettings();
        System.out.println("Impostazioni attive: banda 250 Hz " + active.bands()[3]
                + " dB, guadagno " + active.gain() + " dB");
        android.os.SystemClock.sleep(300);
        System.out.println("Picco recente dopo il cambio: " + HostAudio.Headphones.recentPeak(240));

        toggle.performClick();
        HostAudio.waitFor(() -> !ListeningService.isBusy());
        print();
    }

    /** Prints the status when it changes; true once listening is active. */
    private boolean print() {
        String text = status.getText().toString();
        if (!text.equals(shown)) System.out.println("Stato: " + text);
        shown = text;
        return text.startsWith("Ascolto attivo");
    }
}

/*
 * Builds MainActivity under Robolectric and finds its views by type, in the order onCreate added
 * them. Pressing the toggle only asks for the service, so runService then starts it as Android
 * would. The tests check the initial controls and the headphone filter, then filtered audio
 * reaching the headphones. They also check that slider changes reach the running session and that
 * Stop disables the button until stopping ends. Missing headphones and a refused microphone
 * permission each produce their own status line. @After stops any session so the next test begins
 * idle.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudio.Microphone.class, HostAudio.Headphones.class})
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private View root;

    @After
    public void stop() {
        ListeningService.stopFromScreen();
        HostAudio.waitFor(() -> !ListeningService.isBusy());
    }

    // setup() runs create, start and resume, so onStart has already filled both pickers from the
    // plugged devices.
    private MainActivity open(boolean headphones, boolean permitted) {
        if (permitted) {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        HostAudio.plug(headphones, 8_000);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = screen.getWindow().getDecorView();
        return screen;
    }

    private String status() {
        // Button and Switch are also TextViews, so the status line is found first only because
        // onCreate adds it before the toggle and everything else.
        return HostAudio.views(root, TextView.class).get(0).getText().toString();
    }

    private Button toggle() {
        return HostAudio.views(root, Button.class).get(0);
    }

    // The status line starts with "Ascolto attivo" only once the service's session is running and
    // reports its state.
    private ServiceController<ListeningService> listen() {
        open(true, true);
        toggle().performClick();
        ServiceController<ListeningService> service = HostAudio.runService();
        assertTrue(HostAudio.waitFor(() -> status().startsWith("Ascolto attivo")));
        return service;
    }

    @Test
    public void screenStartsWithItsControls() {
        open(true, true);
        assertEquals(BustaBanda.FREQUENCIES.length, HostAudio.views(root, VerticalBand.class).size());
        assertEquals(1, HostAudio.views(root, BandStrip.class).size());
        // SeekBars come in build order: one per band, then gain. Index FREQUENCIES.length is
        // therefore the gain slider.
        SeekBar gain = HostAudio.views(root, SeekBar.class).get(BustaBanda.FREQUENCIES.length);
        assertEquals(-12, gain.getProgress());
        assertEquals("Avvia", toggle().getText().toString());
        // The speaker is no headphone type, so only the wired headphones are offered.
        Spinner headphones = HostAudio.views(root, Spinner.class).get(1);
        assertEquals(1, headphones.getCount());
        assertEquals("Cuffie con cavo", headphones.getItemAtPosition(0));
    }

    @Test
    public void startPlaysTheFilteredMicrophoneIntoTheHeadphones() {
        ServiceController<ListeningService> service = listen();
        assertEquals("Ascolto attivo. Cuffie con cavo. Interruzioni di buffer: 0.", status());
        assertEquals("Ferma", toggle().getText().toString());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The tone of 8000 comes out at the default -12 dB, about a quarter.
        HostAudio.waitFor(() -> HostAudio.Headphones.recentPeak(240) > 1_900);
        int peak = HostAudio.Headphones.recentPeak(240);
        // 8000 × 10^(-12/20) ≈ 8000 × 0.251 ≈ 2009, which sits inside the 1900 to 2100 window.
        assertTrue(String.valueOf(peak), peak > 1_900 && peak < 2_100);
    }

    @Test
    public void changesReachTheRunningSession() {
        listen();
        var sliders = HostAudio.views(root, SeekBar.class);
        // A programmatic setProgress also fires the listener, so each of these calls pushes new
        // settings to the session at once.
        sliders.get(3).setProgress(6);
        sliders.get(BustaBanda.FREQUENCIES.length).setProgress(-6);
        assertEquals(6, ListeningService.activeSettings().bands()[3]);
        assertEquals(-6, ListeningService.activeSettings().gain());
        // -6 dB doubles the output of -12 dB.
        assertTrue(HostAudio.waitFor(() -> HostAudio.Headphones.recentPeak(240) > 3_800));
        // A screen opened now takes the running session's values.
        open(true, true);
        assertEquals(6, HostAudio.views(root, VerticalBand.class).get(3).slider.getProgress());
    }

    @Test
    public void stopEndsListening() {
        ServiceController<ListeningService> service = listen();
        toggle().performClick();
        // The button is disabled while the service is stopping and becomes enabled again once it
        // is idle.
        assertFalse(toggle().isEnabled());
        assertTrue(HostAudio.waitFor(() -> !ListeningService.isBusy()));
        assertEquals("Ascolto fermato.", status());
        assertTrue(toggle().isEnabled());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(ListeningService.activeSettings());
    }

    @Test
    public void startWithoutHeadphonesSaysWhy() {
        open(false, true);
        toggle().performClick();
        // No headphone entries means the picker sends -1, which the service turns into the message
        // checked below.
        HostAudio.runService();
        assertFalse(ListeningService.isBusy());
        assertEquals("Il microfono o le cuffie non sono più disponibili.", status());
    }

    @Test
    public void refusedMicrophoneDoesNotStart() {
        MainActivity screen = open(true, false);
        toggle().performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        // Both entries are denied, but the screen rechecks the microphone permission itself. It
        // stays ungranted, so no service is started.
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(application).getNextStartedService());
        assertEquals("Senza il permesso del microfono l’ascolto non può partire.", status());
    }
}

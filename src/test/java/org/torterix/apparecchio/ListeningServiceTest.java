/*
 * Runs ListeningService through its static entry points under Robolectric, with HostAudio standing
 * in for the microphone, headphones and routes. Each test calls begin, and then runService starts
 * the command the way Android would. An observer keeps the last State so that status messages can
 * be checked. Each test starts with headphones plugged in and an 8000 tone. Afterwards it stops
 * and waits until the service is no longer busy, so no running session carries over into the next
 * test.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudio.Microphone.class, HostAudio.Headphones.class})
public class ListeningServiceTest {
    private final AudioManager audio =
            RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    private ListeningService.State last;

    @Before
    public void plug() {
        HostAudio.plug(true, 8_000);
        // The service is observed through a static hook, so @After must clear it again.
        ListeningService.observe(state -> last = state);
    }

    @After
    public void stop() {
        // The order matters: stop, wait for busy to clear, and only then remove the observer, so
        // the final state still reaches it.
        ListeningService.stopFromScreen();
        HostAudio.waitFor(() -> !ListeningService.isBusy());
        ListeningService.observe(null);
    }

    // The fixed values, -12 dB gain, gate off, voice and dynamics off and impulse ducking on,
    // match the screen's defaults.
    private ServiceController<ListeningService> begin(int[] bands, int[] frequencies, int[] widths) {
        ListeningService.begin(RuntimeEnvironment.getApplication(), HostAudio.MICROPHONE.getId(),
                HostAudio.HEADPHONES.getId(), new ListeningSession.Settings(bands, frequencies,
                        widths, -12, 0, false, false, true));
        return HostAudio.runService();
    }

    @Test
    public void wrongLengthBandsEndTheServiceAtOnce() {
        // The service rejects a five-entry band array outright: it stops itself, announces
        // "stopped", and never posts a foreground notification.
        ServiceController<ListeningService> service = begin(new int[5], null, null);
        assertFalse(ListeningService.isBusy());
        assertEquals("Ascolto fermato.", last.message());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void outOfRangeFrequenciesOrWidthsBecomeNull() {
        int[] frequencies = BustaBanda.FREQUENCIES.clone();
        // A single 10 Hz entry is enough for the service to drop the whole frequencies array to
        // null. The widths of 200 each are kept as given.
        frequencies[0] = 10;
        int[] widths = new int[10];
        java.util.Arrays.fill(widths, 200);
        begin(new int[10], frequencies, widths);
        assertNull(ListeningService.activeSettings().frequencies());
        assertArrayEquals(widths, ListeningService.activeSettings().widths());
    }

    @Test
    public void refusedAudioFocusEndsTheStart() {
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        begin(new int[10], null, null);
        assertFalse(ListeningService.isBusy());
        assertEquals("L’audio è occupato. Riprova più tardi.", last.message());
    }

    @Test
    public void removingTheChosenDeviceStopsListening() {
        begin(new int[10], null, null);
        assertTrue(HostAudio.waitFor(() -> last.message().startsWith("Ascolto attivo")));
        // Another device going away changes nothing.
        shadowOf(audio).removeOutputDevice(HostAudio.SPEAKER, true);
        // Idling the main looper delivers the device-removed callback before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.message().startsWith("Ascolto attivo"));
        shadowOf(audio).removeOutputDevice(HostAudio.HEADPHONES, true);
        // Stopping is not immediate, so the test waits for busy to clear before it reads the
        // message.
        assertTrue(HostAudio.waitFor(() -> !ListeningService.isBusy()));
        assertEquals("Dispositivo scollegato. Ascolto fermato.", last.message());
    }
}

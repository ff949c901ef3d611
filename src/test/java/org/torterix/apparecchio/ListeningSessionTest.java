/*
 * Runs a ListeningSession directly on the HostAudio shadows, waiting until its finish callback
 * hands over a reason. One test drives a 30000 tone at +12 dB to trip the sustained-peak stop. The
 * other leaves the microphone route unconfirmed.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAudio.Microphone.class, HostAudio.Headphones.class})
public class ListeningSessionTest {
    private String finished;

    private void listen(int gain) {
        ListeningSession session = new ListeningSession(HostAudio.MICROPHONE, HostAudio.HEADPHONES,
                new ListeningSession.Settings(new int[10], null, null, gain, 0, false, false, false),
                text -> { }, reason -> finished = reason);
        session.start();
        assertTrue(HostAudio.waitFor(() -> finished != null));
    }

    @Test
    public void sustainedPeaksStopTheSession() {
        HostAudio.plug(true, 30_000);
        listen(12);
        assertEquals("Picchi persistenti. Abbassa il guadagno prima di ripartire.", finished);
    }

    @Test
    public void aRouteNeverConfirmedFails() {
        HostAudio.plug(true, 8_000);
        // Clearing the route after plug makes getRoutedDevice return null for the whole session.
        HostAudio.Microphone.route = null;
        listen(-12);
        assertEquals("Android non ha confermato il percorso richiesto.", finished);
    }
}

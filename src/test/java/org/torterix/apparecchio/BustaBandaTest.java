/*
 * Tests BustaBanda on synthetic sine tones sampled at 48 kHz. Each run builds a fresh filter,
 * configures its bands, gain and noise step, then processes a copy of the input in place. Most
 * checks measure the peak of the second half, after gain glides and filters have settled. The
 * cases cover the limiter's ceiling and its return value, the five-value band layout, the notch
 * step and the noise gate.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BustaBandaTest {
    private static final int RATE = 48_000;

    private static short[] tone(double frequency, int level, int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // The cast truncates toward zero, so the peak never exceeds level; at 1 kHz one cycle
            // spans 48 samples.
            samples[i] = (short) (level * Math.sin(2 * Math.PI * frequency * i / RATE));
        }
        return samples;
    }

    /** Peak of the second half, once glides and filters have settled. */
    private static int settledPeak(short[] samples) {
        int peak = 0;
        for (int i = samples.length / 2; i < samples.length; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    private static short[] run(int[] bands, int gainDb, int noiseDb, short[] input) {
        BustaBanda filter = new BustaBanda(RATE);
        filter.configure(bands, gainDb, noiseDb);
        // The input is cloned because process works in place, and
        // fiveValueLayoutFeedsBandsThreeToSeven passes the same input to two runs.
        short[] samples = input.clone();
        filter.process(samples, samples.length);
        return samples;
    }

    @Test
    public void limiterKeepsSamplesWithinHalfScaleAndReportsThePeak() {
        BustaBanda filter = new BustaBanda(RATE);
        // A 20 dB gain is above the screen's +12 limit, so a 30000 tone is driven far past half
        // scale and the limiter must act; process returns true here.
        filter.configure(new int[10], 20, 0);
        short[] loud = tone(1_000, 30_000, 9_600);
        assertTrue(filter.process(loud, loud.length));
        for (short sample : loud) assertTrue(sample >= -16_384 && sample <= 16_384);

        BustaBanda quiet = new BustaBanda(RATE);
        quiet.configure(new int[10], -12, 0);
        short[] soft = tone(1_000, 2_000, 9_600);
        // 2000 at -12 dB comes out near 500, far below half scale, so process returns false.
        assertFalse(quiet.process(soft, soft.length));
    }

    @Test
    public void fiveValueLayoutFeedsBandsThreeToSeven() {
        short[] input = tone(250, 4_000, 4_800);
        int[] ten = new int[10];
        // Ten-band indices 3 and 7 line up with entries 0 and 4 of the five-value array, so both
        // runs must give identical samples.
        ten[3] = 9;
        ten[7] = -6;
        assertArrayEquals(run(ten, 0, 0, input), run(new int[] {9, 0, 0, 0, -6}, 0, 0, input));
    }

    @Test
    public void excludedMakesANotchAtTheBandCentre() {
        short[] input = tone(1_000, 8_000, 19_200);
        int[] bands = new int[10];
        bands[5] = BustaBanda.EXCLUDED;
        // 400 is 5 percent of the 8000 input.
        assertTrue(settledPeak(run(bands, 0, 0, input)) < 400);
        // A tone away from the centre passes.
        assertTrue(settledPeak(run(bands, 0, 0, tone(125, 8_000, 19_200))) > 7_000);
    }

    @Test
    public void noiseGatePassesAudioWhenOffAndDampsQuietInputWhenOn() {
        short[] quiet = tone(1_000, 300, 19_200);
        // With the gate off, a 300 tone keeps at least 290 of its peak.
        assertTrue(settledPeak(run(new int[10], 0, 0, quiet)) >= 290);
        // Step 5 gates at -10 dB, far above this input, so the gate settles at its floor 0.18.
        int gated = settledPeak(run(new int[10], 0, 5, quiet));
        // 300 × 0.18 = 54, which sits inside the 45 to 65 window.
        assertTrue(String.valueOf(gated), gated > 45 && gated < 65);
    }
}

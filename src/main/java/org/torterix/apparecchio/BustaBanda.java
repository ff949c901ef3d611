/*
 * Processes 16-bit samples in place through a noise gate, an optional voice band-pass, ten peaking
 * filters, optional level-dependent gain, optional impulse ducking, master gain and a peak
 * limiter. configure only sets targets, and process glides toward them sample by sample while
 * keeping filter state across buffers. Each Band holds one filter stage.
 */
package org.torterix.apparecchio;

final class BustaBanda {
    static final int[] FREQUENCIES = {31, 63, 125, 250, 500, 1_000, 2_000, 4_000, 8_000, 16_000};
    static final int DEFAULT_Q = 140;
    static final int EXCLUDED = -13;
    static final int LEGACY_OFFSET = 3;

    private static final double DYNAMICS_EXPONENT = 2.0 / 3.0;
    private static final double LIMITER_RELEASE = 0.08;
    private static final double SMOOTHING_WINDOW = 0.02;
    private static final double DYNAMICS_ATTACK = 0.05;

    private final Band[] bands = new Band[FREQUENCIES.length];
    private final int rate;
    private final double limiterRelease;
    private final double smoothing;
    private final double lowCutStep;
    private final double highCutStep;
    private final double impulseRelease;
    private double threshold;
    private double targetGain;
    private double gain;
    private double gate = 1.0;
    private double envelope;
    private double low;
    private double voiceBand;
    private double voiceMix;
    private boolean voice;
    private boolean dynamics;
    private double dynamicsGain = 1.0;
    private boolean impulse;
    private int impulseHold;
    private double impulseGain = 1.0;
    private double limiter = 1.0;

    BustaBanda(int rate) {
        this.rate = rate;
        // One-pole coefficients take the form 1 − e^(−1/(τ·rate)). At 48000 Hz, SMOOTHING_WINDOW
        // gives about 0.00104 per sample, a 20 ms glide.
        limiterRelease = 1.0 - Math.exp(-1.0 / (LIMITER_RELEASE * rate));
        smoothing = 1.0 - Math.exp(-1.0 / (SMOOTHING_WINDOW * rate));
        lowCutStep = 1.0 - Math.exp(-2.0 * Math.PI * 300.0 / rate);
        highCutStep = 1.0 - Math.exp(-2.0 * Math.PI * 3_400.0 / rate);
        impulseRelease = 1.0 - Math.exp(-1.0 / (0.12 * rate));
        for (int i = 0; i < bands.length; i++) bands[i] = new Band();
    }

    void configure(int[] bands, int gainDb, int noiseDb) {
        configure(bands, gainDb, noiseDb, false, false, false);
    }

    void configure(int[] bands, int gainDb, int noiseDb, boolean voice,
                   boolean dynamics, boolean impulse) {
        configure(bands, null, null, gainDb, noiseDb, voice, dynamics, impulse);
    }

    void configure(int[] bands, int[] frequencies, int[] widths, int gainDb,
                   int noiseDb, boolean voice, boolean dynamics, boolean impulse) {
        this.voice = voice;
        this.dynamics = dynamics;
        this.impulse = impulse;
        if (!impulse) impulseHold = 0;
        for (int i = 0; i < this.bands.length; i++) {
            // A five-value array is the older layout: value k feeds band k + 3, so 250 Hz to 4000
            // Hz get the five gains and the other bands stay at 0 dB.
            int source = bands.length == 5 ? i - LEGACY_OFFSET : i;
            int gain = source >= 0 && source < bands.length ? bands[source] : 0;
            // Non-null frequencies and widths are read at indexes 0–9. Widths are in hundredths,
            // so the default 140 means Q 1.4.
            int freq = frequencies == null ? FREQUENCIES[i] : frequencies[i];
            double q = widths == null ? DEFAULT_Q / 100.0 : widths[i] / 100.0;
            // Centres are kept below 0.45 of the rate, so at 16000 Hz both the 8000 and 16000 Hz
            // bands sit at 7200 Hz.
            double omega = 2 * Math.PI * Math.min(freq, rate * 0.45) / rate;
            this.bands[i].configure(omega, gain, q);
        }
        targetGain = Math.pow(10, gainDb / 20.0);
        // noiseDb 0 turns the gate off. Otherwise each step is 10 dB above −60 dB, so 3 gives
        // 10^−1.5 ≈ 0.032.
        threshold = noiseDb == 0 ? 0 : Math.pow(10, (noiseDb * 10 - 60) / 20.0);
    }

    boolean process(short[] samples, int length) {
        boolean limited = false;
        for (int i = 0; i < length; i++) {
            double input = samples[i] / 32768.0;
            envelope = Math.max(Math.abs(input), envelope * 0.999);
            // The gate sits at 0.4 when the envelope equals the threshold and opens fully at 2.5
            // times it. It never closes below 0.18.
            double desired = threshold == 0 ? 1.0
                    : Math.min(1.0, Math.max(0.18, envelope / threshold * 0.4));
            gate += (desired - gate) * smoothing;
            gain += (targetGain - gain) * smoothing;
            double signal = input * gate;
            // low is a 300 Hz low-pass. Subtracting it and low-passing at 3400 Hz leaves a voice
            // band that voiceMix fades in or out.
            low += (signal - low) * lowCutStep;
            voiceBand += (signal - low - voiceBand) * highCutStep;
            double voiceTarget = voice ? 1 : 0;
            voiceMix += (voiceTarget - voiceMix) * smoothing;
            double equalized = signal + (voiceBand - signal) * voiceMix;
            for (Band band : bands) equalized = band.filter(equalized, smoothing);
            double targetDynamics;
            if (dynamics) {
                // Quiet input (envelope ≤ 0.125) gets double gain. Louder input is cut: envelope
                // 1.0 gives 8^(2/3) = 4 and a target of 0.5.
                double normalizer = Math.pow(Math.max(1, envelope / 0.125), DYNAMICS_EXPONENT);
                targetDynamics = 2.0 / normalizer;
            } else targetDynamics = 1.0;
            // Cuts use the fast 0.05 step, and boosts use the slower smoothing step.
            double step = targetDynamics < dynamicsGain
                    ? DYNAMICS_ATTACK : smoothing;
            dynamicsGain += (targetDynamics - dynamicsGain) * step;
            // A peak of 0.65 or more holds gain at 0.125 for 60 ms (2880 samples at 48000 Hz).
            // Gain then recovers with a 120 ms time constant.
            if (impulse && Math.abs(input) >= 0.65) impulseHold = rate * 60 / 1_000;
            if (impulseHold > 0) {
                impulseGain = 0.125;
                impulseHold--;
            } else impulseGain += (1.0 - impulseGain) * impulseRelease;
            double output = equalized * (gain * dynamicsGain * impulseGain);
            // ceiling scales any output above 0.5 back to 0.5, so 0.8 gives 0.625. Because limiter
            // never exceeds ceiling, written samples stay within ±16384 and the short cast cannot
            // wrap.
            double ceiling = 0.5 / Math.max(0.5, Math.abs(output));
            if (ceiling < 1) limited = true;
            limiter = Math.min(ceiling,
                    limiter + (1.0 - limiter) * limiterRelease);
            samples[i] = (short) Math.round(output * limiter * 32768.0);
        }
        return limited;
    }

    // Peaking biquad whose coefficients glide toward their targets to avoid clicks.
    private static final class Band {
        /**
         * b0, b2, a2 and feedback are the live coefficients, and the target fields hold the last
         * configure. In this form b1 equals a1, so shared serves both.
         */
        private double b0 = 1, b2, a2, feedback;
        private double x1, x2, y1, y2;
        private double targetB0 = 1, targetB2, targetA2, shared;
        private boolean initialized;

        void configure(double omega, int db, double q) {
            // An EXCLUDED gain gives numerator 1, −2cos ω, 1 with Q 25, which is a narrow notch at
            // the band centre.
            boolean excluded = db == EXCLUDED;
            double amplitude = excluded ? 1 : Math.pow(10, db / 40.0);
            double alpha = Math.sin(omega) / (2 * (excluded ? 25 : q));
            double b0 = 1 + alpha * (excluded ? 0 : amplitude);
            double b2 = 1 - alpha * (excluded ? 0 : amplitude);
            double a0 = 1 + alpha / amplitude;
            double a2 = 1 - alpha / amplitude;
            double b1 = -2 * Math.cos(omega);
            targetB0 = b0 / a0;
            shared = b1 / a0;
            targetB2 = b2 / a0;
            targetA2 = a2 / a0;
            // The first configure jumps straight to the targets instead of gliding from
            // pass-through.
            if (!initialized) {
                this.b0 = targetB0;
                this.b2 = targetB2;
                this.a2 = targetA2;
                feedback = shared;
                initialized = true;
            }
        }

        double filter(double input, double amount) {
            b0 += (targetB0 - b0) * amount;
            feedback += (shared - feedback) * amount;
            b2 += (targetB2 - b2) * amount;
            a2 += (targetA2 - a2) * amount;
            double output = b0 * input + feedback * (x1 - y1) + b2 * x2 - a2 * y2;
            x2 = x1;
            x1 = input;
            y2 = y1;
            y1 = output;
            return output;
        }
    }
}

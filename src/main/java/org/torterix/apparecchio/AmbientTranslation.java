/*
 * Turns incoming PCM into transcribed, optionally translated subtitle segments and sound-event
 * labels, with all recognition done on background threads. capture averages every three samples
 * into one, fills fixed-size frames and hands them through bounded queues. The worker thread reads
 * queue, the sound thread reads eventFrames, and the translator reads pending. Results and status
 * messages go back to the main looper. capture keeps its state in plain fields without locking, so
 * calls are expected from one thread at a time. close sets the shared closed flag, which every
 * loop and posted callback checks.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** Riconoscimento vocale sul dispositivo con sottotitoli e traduzione differita. */
final class AmbientTranslation implements AutoCloseable {

    /**
     * Output unit for the show callback; a provisional partial, its final transcript and its
     * translation all carry the same number, so one utterance appears several times.
     */
    record Segment(
            int number,
            String original,
            String italian,
            boolean provisional,
            boolean event,
            boolean spokenItalian) {

        /**
         * Builds a final, non-event segment whose spokenItalian flag is false; used by batch mode
         * and by the translator thread.
         */
        Segment(int number, String original, String italian) {
            this(number, original, italian, false, false, false);
        }
    }

    /**
     * Frame counts in live mode: quiet frames kept before speech, consecutive quiet frames that
     * end an utterance, and the cap on frames streamed per utterance.
     */
    private static final int LEAD_IN_FRAMES = 24, PAUSE_FRAMES = 70, MAX_LIVE_FRAMES = 600;
    /**
     * Downsampled samples per live frame, which writeFrame turns into 640 bytes.
     */
    private static final int LIVE_FRAME = 320;
    private final Context context;
    private final boolean live;
    private final boolean translate;
    /**
     * Volatile because eventOptions writes these on the caller's thread while capture and the
     * sound thread read them.
     */
    private volatile boolean events;
    private volatile float threshold;
    /**
     * Carries frames from capture to the worker; when it is full, capture drops the oldest frame
     * so the newest audio is kept.
     */
    private final ArrayBlockingQueue<Frame> queue;
    /**
     * Frame currently being filled; a new array replaces it after each hand-off, so a queued frame
     * is never overwritten.
     */
    private short[] buffer;
    private short[] eventBuffer;
    private int eventPosition;
    private final DeviceLanguage engine;
    private final String language;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<Segment> show;
    private final Consumer<String> status;
    private final Thread worker;
    private final Thread soundWorker;
    private final Thread translator;
    /**
     * Read by every thread and by posted callbacks, so it must stay volatile.
     */
    private volatile boolean closed;
    private int position;
    private long energy;
    private int sampleSum;
    private int phase;
    private long lastEventTime;
    private String lastEvent = "";
    /**
     * Holds only two blocks; when it is full, capture refills the same array, so that block is
     * lost.
     */
    private final ArrayBlockingQueue<short[]> eventFrames = new ArrayBlockingQueue<>(2);
    private final ArrayBlockingQueue<Pending> pending = new ArrayBlockingQueue<>(8);
    /**
     * Shared by speech and sound-event segments, so ids stay unique across both threads.
     */
    private final AtomicInteger sequence = new AtomicInteger();

    AmbientTranslation(Context context, String language, Consumer<Segment> show, Consumer<String> status) {
        this(context, language, show, status, false, true, false, 0.55F);
    }

    AmbientTranslation(
            Context context,
            String language,
            Consumer<Segment> show,
            Consumer<String> status,
            boolean live,
            boolean translate,
            boolean events,
            float sensitivity) {
        this.context = context.getApplicationContext();
        this.live = live;
        this.translate = translate;
        this.events = events;
        this.threshold = sensitivity;
        // Live mode buffers many small frames (300); batch mode holds at most four large ones.
        queue = new ArrayBlockingQueue<>(live ? 300 : 4);
        buffer = new short[live ? LIVE_FRAME : 48_000];
        eventBuffer = live ? new short[15600] : null;
        engine = new DeviceLanguage(context, status);
        this.language = language;
        this.show = show;
        this.status = status;
        // Only live mode uses a separate translator; batch mode translates inline in translate().
        translator =
                live && translate ? new Thread(this::translatePending, "Traduzione dei sottotitoli") : null;
        if (translator != null) translator.start();
        soundWorker =
                live
                        ? new Thread(this::classifySounds, "Eventi acustici")
                        : null;
        if (soundWorker != null) soundWorker.start();
        worker =
                new Thread(
                        live ? this::recognizeLive : this::translate, "Riconoscimento ambientale");
        worker.start();
    }

    /**
     * Clearing discards blocks already waiting; capture also resets eventPosition on its next
     * sample, so a later re-enable starts with an empty block.
     */
    void eventOptions(boolean enabled, float sensitivity) {
        events = enabled;
        threshold = sensitivity;
        if (!enabled) eventFrames.clear();
    }

    /**
     * Example: a call with seven samples and phase 0 yields two averaged samples; the seventh is
     * left in sampleSum with phase 1 and finishes in the next call.
     */
    void capture(short[] pcm, int length) {
        if (closed) return;
        for (int index = 0; index < length; index++) {
            sampleSum += pcm[index];
            // Averages every three input samples into one.
            if (++phase < 3) continue;
            // Integer division truncates toward zero, so sums of 5 and -5 both lose their
            // remainder.
            short sample = (short) (sampleSum / 3);
            phase = 0;
            sampleSum = 0;
            buffer[position++] = sample;
            energy += (long) sample * sample;
            if (eventBuffer != null && events) {
                eventBuffer[eventPosition++] = sample;
                if (eventPosition == eventBuffer.length) {
                    // If the offer fails, the same array stays in place and is overwritten from
                    // the start.
                    if (events && eventFrames.offer(eventBuffer))
                        eventBuffer = new short[15600];
                    eventPosition = 0;
                }
            } else if (eventPosition != 0) eventPosition = 0;
            if (position == buffer.length) {
                // Mean of the squared samples: a steady amplitude of 5 gives 25, just audible in
                // live mode, while batch mode needs amplitude 10.
                long rms = energy / position;
                boolean audible = rms >= (live ? 25 : 100);
                // In batch mode quiet buffers are discarded and the array is reused; live mode
                // queues every frame so silence can end utterances.
                if (live || audible) {
                    Frame frame = new Frame(buffer, audible);
                    if (!queue.offer(frame)) {
                        queue.poll();
                        queue.offer(frame);
                    }
                    buffer = new short[buffer.length];
                }
                position = 0;
                energy = 0;
            }
        }
    }

    /**
     * Transcribes each queued loud buffer, posts it untranslated, then posts it again with the
     * same number once translated. number also counts blank results, so shown numbers can skip.
     */
    private void translate() {
        int number = 0;
        while (!closed) {
            try {
                short[] frame = queue.take().samples();
                DeviceLanguage.Transcript transcript;
                number++;
                update("Trascrizione in corso");
                transcript = engine.transcribe(frame, language);
                String original = transcript.text();
                if (original.isBlank()) continue;
                post(new Segment(number, original, ""));
                post(new Segment(number, original, engine.translate(transcript)));
                update("In ascolto per la traduzione");
            } catch (InterruptedException ignored) {
                break;
            } catch (Exception e) {
                // Errors are reported and the loop continues with the next buffer.
                update(e instanceof IOException ? e.getMessage() : "Risposta del servizio non leggibile");
            }
        }
    }

    /**
     * Waits through quiet frames, and the first audible frame starts an utterance. Its lead-in
     * frames go to the engine through streamSpeech, which keeps pulling from queue until the
     * utterance ends. Partials are posted as provisional. Non-Italian finals are queued for
     * translation.
     */
    private void recognizeLive() {
        ArrayDeque<Frame> lead = new ArrayDeque<>(LEAD_IN_FRAMES);
        try {
            while (!closed) {
                Frame frame = queue.take();
                lead.addLast(frame);
                if (!frame.audible()) {
                    // After adding a quiet frame, the oldest is dropped at 24, so at most 23 quiet
                    // frames precede the audible one.
                    if (lead.size() == LEAD_IN_FRAMES) lead.removeFirst();
                    continue;
                }
                Frame[] speech = lead.toArray(new Frame[0]);
                lead.clear();
                int id = sequence.incrementAndGet();
                DeviceLanguage.Transcript transcript;
                try {
                    transcript =
                            engine.transcribe(
                                    language,
                                    output -> streamSpeech(output, speech),
                                    partial ->
                                            post(
                                                    new Segment(
                                                            id,
                                                            partial.text(),
                                                            "",
                                                            true,
                                                            false,
                                                            isItalian(partial))));
                } catch (IOException e) {
                    // The frames of this utterance are lost; the short sleep spaces out retries on
                    // repeated failures.
                    update(e.getMessage());
                    Thread.sleep(250);
                    continue;
                }
                if (transcript.text().isBlank()) {
                    update("In ascolto");
                    continue;
                }
                boolean spokenItalian = isItalian(transcript);
                post(new Segment(id, transcript.text(), "", false, false, spokenItalian));
                // Italian speech is never translated; when eight translations are already waiting,
                // this one is skipped and only the transcript is kept.
                if (translate
                        && !spokenItalian
                        && !pending.offer(new Pending(id, transcript))) {
                    update("La traduzione è in ritardo. La trascrizione continua.");
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // This catch is outside the loop, so any other failure ends live recognition for good.
            update("Problema tecnico del riconoscitore Android.");
        }
    }

    /**
     * Writes the lead-in, then streams further frames. It stops after PAUSE_FRAMES consecutive
     * quiet frames, at MAX_LIVE_FRAMES in total, on close, or when no frame arrives within 500 ms.
     * Example: with a 24-frame lead-in and continuous sound, 576 more frames are sent.
     */
    private void streamSpeech(OutputStream output, Frame[] speech)
            throws IOException, InterruptedException {
        byte[] bytes = new byte[LIVE_FRAME * 2];
        for (Frame frame : speech) writeFrame(output, frame, bytes);
        int sent = speech.length;
        int pause = 0;
        while (sent < MAX_LIVE_FRAMES && !closed && pause < PAUSE_FRAMES) {
            Frame frame = queue.poll(500, TimeUnit.MILLISECONDS);
            if (frame == null) return;
            if (frame.audible()) pause = 0;
            else pause++;
            writeFrame(output, frame, bytes);
            sent++;
        }
    }

    /**
     * Encodes 16-bit little-endian, so -2 becomes 0xFE, 0xFF. It reuses bytes and assumes each
     * frame holds LIVE_FRAME samples.
     */
    private void writeFrame(OutputStream output, Frame frame, byte[] bytes)
            throws IOException {
        for (int index = 0; index < frame.samples().length; index++) {
            short value = frame.samples()[index];
            bytes[index * 2] = (byte) value;
            bytes[index * 2 + 1] = (byte) (value >> 8);
        }
        output.write(bytes);
    }

    /**
     * The local events shadows the field, which is read as this.events. The classifier is created
     * on the first enabled block. The flag is checked again after detection, since it may have
     * been turned off meanwhile.
     */
    private void classifySounds() {
        SoundEvents events = null;
        try {
            while (!closed) {
                short[] frame = eventFrames.take();
                if (!this.events) continue;
                if (events == null) events = new SoundEvents(context);
                String event = events.detect(frame, threshold).event();
                long now = SystemClock.elapsedRealtime();
                if (this.events
                        && !event.isEmpty()
                        && (!event.equals(lastEvent) || now - lastEventTime >= 3_000)) {
                    lastEvent = event;
                    lastEventTime = now;
                    post(
                            new Segment(
                                    sequence.incrementAndGet(),
                                    "[" + event + "]",
                                    "",
                                    false,
                                    true,
                                    false));
                }
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError e) {
            update("Eventi sonori non disponibili. La trascrizione prosegue.");
        } finally {
            if (events != null) events.close();
        }
    }

    private static boolean isItalian(DeviceLanguage.Transcript transcript) {
        // Compares only the primary language subtag, so "it-IT" and "it" both count.
        return "it".equals(Locale.forLanguageTag(transcript.language()).getLanguage());
    }

    /**
     * Posts each pending transcript again under its original id, now with the translation.
     */
    private void translatePending() {
        while (!closed) {
            try {
                Pending pending = this.pending.take();
                post(
                        new Segment(
                                pending.id(),
                                pending.transcript().text(),
                                engine.translate(pending.transcript())));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                update(e.getMessage());
            }
        }
    }

    private record Pending(int id, DeviceLanguage.Transcript transcript) {}

    private record Frame(short[] samples, boolean audible) {}

    /**
     * closed is checked again when the callback runs, so segments posted just before close are
     * never shown.
     */
    private void post(Segment segment) {
        main.post(
                () -> {
                    if (!closed) show.accept(segment);
                });
    }

    private void update(String message) {
        main.post(
                () -> {
                    if (!closed) status.accept(message);
                });
    }

    @Override
    public void close() {
        // The flag is set first so no loop picks up more work; interrupting then wakes threads
        // blocked in take. close does not wait for the threads to finish.
        closed = true;
        queue.clear();
        eventFrames.clear();
        pending.clear();
        worker.interrupt();
        if (soundWorker != null) soundWorker.interrupt();
        if (translator != null) translator.interrupt();
        engine.close();
    }
}

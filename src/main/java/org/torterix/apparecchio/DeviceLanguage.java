/*
 * Runs Android's on-device speech recognizer over audio fed through a pipe, and translates the
 * resulting transcript into Italian with ML Kit. A transcribe call takes a process-wide fair
 * semaphore, builds a Recognition, posts its start to the main looper and blocks on its future
 * with a timeout. The listener callbacks on the main thread complete that future while a
 * background thread writes PCM into the pipe. translate creates one cached translator per source
 * language on first use, downloads its model and waits for the text. close marks the instance
 * closed, which blocks new recognitions and translators, and releases the cached translators.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

final class DeviceLanguage implements AutoCloseable {
    /**
     * Text paired with the language tag in effect when it was produced: in auto mode the last tag
     * reported by onLanguageDetection, otherwise the TAGS value for the code, or empty for an
     * unknown code.
     */
    record Transcript(String text, String language) {}

    /**
     * Writes raw audio to the write end of the recognizer's pipe, so the bytes must be mono 16-bit
     * PCM at 16 kHz to match the extras set in start; throwing InterruptedException ends the
     * writing quietly.
     */
    interface AudioSource { void write(OutputStream output) throws IOException, InterruptedException; }

    /**
     * Maps the caller's language codes to recognizer locale tags; in auto mode every value becomes
     * an allowed language for switching, detection and model downloads.
     */
    private static final Map<String, String> TAGS = Map.of(
            "it", "it-IT", "en", "en-US", "ar", "ar-SA", "cmn", "zh-CN", "es", "es-ES");
    /**
     * Static and fair, so only one recognition runs at a time across all instances, and waiting
     * callers get their turn in arrival order.
     */
    private static final Semaphore SPEECH = new Semaphore(1, true);

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<String> status;
    private final Map<String, Translator> translators = new HashMap<>();
    /**
     * Volatile because close may set it on any thread while callers, the main thread and posted
     * status lambdas read it.
     */
    private volatile boolean closed;

    DeviceLanguage(Context context, Consumer<String> status) {
        this.context = context.getApplicationContext();
        this.status = status;
    }

    /**
     * Throws instead of returning a flag so the Italian message reaches the user; "auto" also
     * needs API 34 because language switching is only requested there.
     */
    static void check(Context context, String language) throws IOException {
        if (Build.VERSION.SDK_INT < 33
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
            throw new IOException("Serve il riconoscimento vocale sul dispositivo con Android 13 o successivo.");
        if (language.equals("auto") && Build.VERSION.SDK_INT < 34)
            throw new IOException("Per il rilevamento automatico serve Android 14. Scegli una lingua.");
    }

    /**
     * Batch path: the finished sample array becomes the source, interim results are dropped, and
     * since live is false a timeout after 20 seconds always throws rather than returning a
     * partial.
     */
    Transcript transcribe(short[] samples, String language) throws Exception {
        return recognize(language, output -> writePcm(output, samples), text -> {}, 20, false);
    }

    /**
     * Live path: each new distinct partial goes to interim, and if no final result arrives within
     * 17 seconds the latest partial is returned when one exists.
     */
    Transcript transcribe(String language, AudioSource source, Consumer<Transcript> interim) throws Exception {
        return recognize(language, source, interim, 17, true);
    }

    private Transcript recognize(String language, AudioSource source, Consumer<Transcript> interim,
            int timeoutSeconds, boolean partial)
            throws Exception {
        // Acquired before the try so the release in finally only pairs with a successful acquire;
        // an interrupt while waiting propagates without releasing.
        SPEECH.acquire();
        var recognition = new Recognition(language, source, interim, partial);
        try {
            // Checked after acquiring because close may have run while this caller waited for the
            // semaphore.
            if (closed) throw new InterruptedException();
            main.post(recognition::start);
            return recognition.result.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException error) {
            var cause = error.getCause();
            // IOException causes are rethrown unchanged so their message survives, e.g. the one
            // from check inside start; any other cause is wrapped.
            throw cause instanceof IOException io ? io : new IOException("Riconoscimento vocale non disponibile.", error);
        } catch (TimeoutException error) {
            return recognition.recoverOrThrow(
                    new IOException("Il riconoscimento vocale non ha risposto.", error));
        } finally {
            // Cancelling an already finished future does nothing; after a timeout or interrupt it
            // makes later callbacks see isDone and stop publishing. dispose is posted after start
            // on the same handler, so teardown always runs after start, even if start has not run
            // yet. The semaphore is released last.
            recognition.result.cancel(false);
            if (recognition.audioThread != null) recognition.audioThread.interrupt();
            main.post(recognition::dispose);
            SPEECH.release();
        }
    }

    String translate(Transcript source) throws Exception {
        // A blank language arises in auto mode when no detection was reported, or for a code
        // missing from TAGS.
        if (source.language().isBlank())
            throw new IOException("Lingua non rilevata. Scegli la lingua del parlato.");
        // Turns a locale tag such as "en-US" into the ML Kit code "en"; null means ML Kit cannot
        // translate it.
        var mlkit = TranslateLanguage.fromLanguageTag(source.language());
        if (mlkit == null) throw new IOException("Lingua non supportata.");
        // The target is always Italian, so Italian speech is returned as is.
        if ("it".equals(mlkit)) return source.text();

        Translator translator;
        synchronized (translators) {
            // Checking closed inside the same lock that close uses for clearing means no
            // translator is ever added after close has cleared the map.
            if (closed) throw new InterruptedException();
            translator = translators.computeIfAbsent(mlkit, language -> Translation.getClient(
                    new TranslatorOptions.Builder()
                            .setSourceLanguage(language)
                            .setTargetLanguage(TranslateLanguage.ITALIAN)
                            .build()));
        }
        report("Preparazione dei modelli di traduzione");
        try {
            // Model download may take up to 2 minutes with default download conditions; the
            // translation itself gets 12 seconds. A failure or timeout of either becomes one
            // IOException, while an interrupt propagates as is.
            Tasks.await(translator.downloadModelIfNeeded(
                    new DownloadConditions.Builder().build()), 2, TimeUnit.MINUTES);
            return Tasks.await(translator.translate(source.text()), 12, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException error) {
            throw new IOException("Modelli di traduzione non disponibili. Controlla la connessione al primo uso.",
                    error);
        }
    }

    /**
     * Delivered on the main thread, and dropped if close ran before the posted lambda executes.
     */
    private void report(String message) {
        main.post(() -> {
            if (!closed) status.accept(message);
        });
    }

    @Override
    public void close() {
        // Set before taking the lock so a concurrent translate fails fast; running recognitions
        // are not stopped here and end through their timeout and finally block.
        closed = true;
        synchronized (translators) {
            for (var translator : translators.values()) translator.close();
            translators.clear();
        }
    }

    /**
     * One recognizer session. Everything except writeAudio runs on the main thread, and result is
     * the only hand-off back to the waiting caller.
     */
    private final class Recognition implements RecognitionListener {
        private final CompletableFuture<Transcript> result = new CompletableFuture<>();
        private final LiveTranscript transcript = new LiveTranscript();
        /**
         * Scheduled 1.6 seconds after live audio ends; if the recognizer has not closed the
         * session by then, the latest partial is returned or the attempt fails.
         */
        private final Runnable finishAfterAudio = () -> {
            if (!result.isDone())
                recover(new IOException("Il riconoscitore non ha chiuso il segmento audio."));
        };
        private final String code;
        private final AudioSource source;
        private final Consumer<Transcript> interim;
        private final boolean live;
        private String language;
        private ParcelFileDescriptor reader;
        private ParcelFileDescriptor writer;
        /**
         * Volatile because recognize's finally block reads it on the caller thread.
         */
        private volatile Thread audioThread;
        private SpeechRecognizer recognizer;
        /**
         * Written on the main thread and read by recoverOrThrow on the caller thread after a
         * timeout, hence volatile.
         */
        private volatile Transcript latest;

        Recognition(String code, AudioSource source, Consumer<Transcript> interim, boolean live) {
            this.code = code;
            this.source = source;
            this.interim = interim;
            this.live = live;
            language = TAGS.getOrDefault(code, "");
        }

        void start() {
            // start may run after close or after a timeout already cancelled the future; then
            // nothing is created, so dispose only has nulls to skip.
            if (closed || result.isDone()) return;
            if (Build.VERSION.SDK_INT < 33) {
                result.completeExceptionally(new IOException("Serve Android 13 o successivo."));
                return;
            }
            try {
                // Repeated on the main thread so a failure completes the future with its Italian
                // message, which recognize rethrows unchanged.
                check(context, code);
                // The recognizer reads from pipe[0]; pipe[1] is handed to the audio thread.
                var pipe = ParcelFileDescriptor.createPipe();
                reader = pipe[0];
                writer = pipe[1];
                var listen = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, reader)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                                AudioFormat.ENCODING_PCM_16BIT)
                        .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
                        .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                                RecognizerIntent.EXTRA_AUDIO_SOURCE);
                // Auto on API 34 enables detection, which onLanguageDetection reports, and lets the
                // recognizer switch among all TAGS values; otherwise one fixed locale is set, which
                // is empty for a code not in TAGS.
                if (code.equals("auto") && Build.VERSION.SDK_INT >= 34) {
                    var allowed = new ArrayList<>(TAGS.values());
                    listen.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                            .putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH,
                                    RecognizerIntent.LANGUAGE_SWITCH_BALANCED)
                            .putStringArrayListExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES, allowed)
                            .putStringArrayListExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES, allowed);
                } else listen.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
                recognizer.setRecognitionListener(this);
                recognizer.startListening(listen);
                // Started only after startListening so the recognizer is already attached to the
                // read end when bytes arrive.
                var output = writer;
                audioThread = new Thread(() -> writeAudio(output), "Audio del riconoscimento");
                audioThread.start();
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        }

        private void writeAudio(ParcelFileDescriptor output) {
            // Closing the stream closes the write end, which marks end of audio for the
            // recognizer.
            try (var stream = new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                source.write(stream);
            } catch (InterruptedException error) {
                // The interrupt flag is restored and the method still falls through to the delayed
                // finish below.
                Thread.currentThread().interrupt();
            } catch (IOException error) {
                // A write failure is handed to the main thread: a live session with a partial
                // returns it, anything else fails.
                if (!result.isDone()) main.post(() -> recover(new IOException(
                        "Il riconoscitore Android non ha accettato l’audio.", error)));
                return;
            }
            // Only live sessions get the fallback; batch relies on recognizer callbacks or the
            // 20-second timeout. dispose removes this callback.
            if (live && !result.isDone()) main.postDelayed(finishAfterAudio, 1_600);
        }

        @Override public void onReadyForSpeech(Bundle parameters) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float value) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onEvent(int type, Bundle parameters) {}

        @Override
        public void onLanguageDetection(Bundle results) {
            if (Build.VERSION.SDK_INT < 34) return;
            var detected = results.getString(SpeechRecognizer.DETECTED_LANGUAGE);
            // Only auto mode follows detection; a fixed language keeps its TAGS tag.
            if (code.equals("auto") && detected != null) language = detected;
        }

        private String phrase(Bundle result) {
            var words = result.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Uses the top hypothesis, trimmed; missing or empty results give "".
            return words == null || words.isEmpty() ? "" : words.get(0).trim();
        }

        /**
         * Blank text and exact repeats (same text and language by record equality) are skipped, so
         * interim sees each distinct transcript once.
         */
        private void publish(String words) {
            if (words.isBlank()) return;
            var value = new Transcript(words, language);
            if (value.equals(latest)) return;
            latest = value;
            interim.accept(value);
        }

        private void finish(String words) {
            // complete has no effect if the future is already done, which makes the unguarded call
            // from onEndOfSegmentedSession harmless.
            result.complete(new Transcript(transcript.finish(words), language));
        }

        /**
         * Batch mode or no partial yet throws the given error; a live session with a partial, say
         * "ciao" in "it-IT", returns that transcript instead.
         */
        private Transcript recoverOrThrow(IOException error) throws IOException {
            var partial = latest;
            if (!live || partial == null) throw error;
            return partial;
        }

        private void recover(IOException error) {
            try {
                result.complete(recoverOrThrow(error));
            } catch (IOException terminal) {
                result.completeExceptionally(terminal);
            }
        }

        @Override public void onPartialResults(Bundle data) {
            if (!result.isDone()) publish(transcript.partial(phrase(data)));
        }

        @Override public void onSegmentResults(Bundle data) {
            if (!result.isDone()) publish(transcript.segment(phrase(data)));
        }

        @Override public void onEndOfSegmentedSession() { finish(""); }

        @Override public void onResults(Bundle data) { if (!result.isDone()) finish(phrase(data)); }

        @Override
        public void onError(int error) {
            if (result.isDone()) return;
            // No match or speech timeout ends the session normally with no extra words, not as an
            // error.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                finish("");
            else if (error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) {
                // Model downloads are requested, but this attempt still fails so the caller gets
                // an error now.
                prepareSpeechModels();
                result.completeExceptionally(
                        new IOException("Preparazione della lingua di riconoscimento."));
            } else if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED)
                result.completeExceptionally(
                        new IOException("Lingua non supportata dal riconoscitore Android."));
            else recover(new IOException("Problema tecnico del riconoscitore Android."));
        }

        private void prepareSpeechModels() {
            if (Build.VERSION.SDK_INT < 33) return;
            var base = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                // In auto mode every TAGS value is requested, otherwise only the current tag;
                // runtime exceptions from the request are swallowed so onError still completes the
                // future.
                var languages = code.equals("auto") ? TAGS.values() : List.of(language);
                for (var tag : languages)
                    recognizer.triggerModelDownload(
                            new Intent(base).putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag));
            } catch (RuntimeException ignored) {}
        }

        /**
         * Runs on the main thread once recognize returns: cancels the pending fallback, stops the
         * audio thread, cancels and destroys the recognizer, then closes both pipe ends.
         */
        void dispose() {
            main.removeCallbacks(finishAfterAudio);
            if (audioThread != null) audioThread.interrupt();
            if (recognizer != null) {
                recognizer.cancel();
                recognizer.destroy();
            }
            closePipe(reader);
            closePipe(writer);
        }

        private void closePipe(ParcelFileDescriptor descriptor) {
            if (descriptor == null) return;
            try { descriptor.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Encodes samples as little-endian 16-bit values, e.g. 16 000 samples give 32 000 bytes, one
     * second at the 16 kHz rate start declares.
     */
    static void writePcm(OutputStream output, short[] samples) throws IOException {
        var bytes = ByteBuffer.allocate(samples.length * Short.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        output.write(bytes.array());
    }
}

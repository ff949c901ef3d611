/*
 * The host's part of the audio path under Robolectric: devices with ids and roles, a microphone
 * that plays a 1 kHz tone, each block taking its time on the host's clock, headphones that keep
 * what is written to them, and the routes that Android would report. Nothing of the app lives here.
 */
package org.torterix.apparecchio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

final class HostAudio {
    static final AudioDeviceInfo MICROPHONE =
            device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, AudioPort.ROLE_SOURCE, "Microfono interno");
    static final AudioDeviceInfo SPEAKER =
            device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 8, AudioPort.ROLE_SINK, "Altoparlante");
    static final AudioDeviceInfo HEADPHONES =
            device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 9, AudioPort.ROLE_SINK, "Cuffie");

    private HostAudio() { }

    /**
     * Plugs in the microphone, the speaker and, if asked, the headphones, with both routes
     * confirmed and the tone at the given level.
     */
    static void plug(boolean headphones, int level) {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(MICROPHONE));
        shadowOf(audio).setOutputDevices(headphones ? List.of(SPEAKER, HEADPHONES) : List.of(SPEAKER));
        Microphone.route = MICROPHONE;
        Microphone.level = level;
        ShadowAudioTrack.setRoutedDevice(HEADPHONES);
    }

    private static AudioDeviceInfo device(int type, int id, int role, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mRole", role);
        ReflectionHelpers.setField(port, "mName", name);
        return device;
    }

    /**
     * Android's part of begin: runs the service that the screen asked for, if it asked.
     */
    static ServiceController<ListeningService> runService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return null;
        return Robolectric.buildService(ListeningService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the main looper, as Android would, until the condition holds or a few seconds pass.
     */
    static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            SystemClock.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /**
     * What the screen holds of one kind, in the order it was built.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        }
        return found;
    }

    /**
     * The microphone: the host's AudioRecord, reading a tone at 48 kHz from the routed device.
     */
    @Implements(AudioRecord.class)
    public static final class Microphone {
        static volatile AudioDeviceInfo route;
        static volatile int level;
        private long phase;
        @RealObject private AudioRecord record;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 960;
        }

        @Implementation
        protected boolean native_setInputDevice(int id) {
            return true;
        }

        @Implementation
        protected AudioDeviceInfo getRoutedDevice() {
            return route;
        }

        @Implementation
        protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) (level * Math.sin(2 * Math.PI * 1_000 * phase++ / 48_000));
            }
            SystemClock.sleep(size / 48);
            return size;
        }

        @Resetter
        public static void reset() {
            route = null;
            level = 0;
        }
    }

    /**
     * The headphones: the host's AudioTrack, keeping every sample written to them.
     */
    @Implements(AudioTrack.class)
    public static final class Headphones extends ShadowAudioTrack {
        static final List<Short> written = new ArrayList<>();

        @Implementation
        protected boolean native_setOutputDevice(int id) {
            return true;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            synchronized (written) {
                for (int i = 0; i < size; i++) written.add(data[offset + i]);
            }
            return size;
        }

        /**
         * The largest magnitude among the last samples written.
         */
        static int recentPeak(int count) {
            synchronized (written) {
                int peak = 0;
                for (int i = Math.max(0, written.size() - count); i < written.size(); i++) {
                    peak = Math.max(peak, Math.abs(written.get(i)));
                }
                return peak;
            }
        }

        @Resetter
        public static void clear() {
            synchronized (written) {
                written.clear();
            }
        }
    }
}

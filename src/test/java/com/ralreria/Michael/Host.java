/*
 * Stands in for the Android system around the app's screens under Robolectric. Two shadows,
 * ManagedDialogs and Id3Tags, replace Robolectric's activity dialog handling and its media
 * metadata retriever. The static helpers keep per-test state: one instance per bound service class
 * and controllers for services that only receive started intents. app() clears that state whenever
 * Robolectric hands out a new Application, while the remote server is static and keeps running
 * across tests. A test normally calls remote(), then launch(), then runStartedServices() after
 * each action that may start services, with idle() and layout() to settle the main looper and the
 * list.
 */
package com.ralreria.Michael;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import remote.RemoteServer;

/**
 * Does what Android does for the screens under Robolectric: creates the services they bind, hands
 * their binders over, and starts a screen from its launcher intent.
 */
final class Host {
    /**
     * The running remote server, or null when none runs; it is static, so it keeps serving across
     * tests until remote(File) replaces or stops it.
     */
    private static RemoteServer remote;
    /**
     * The folder the remote server serves; only read while remote is non-null.
     */
    private static File remoteMedia;
    /**
     * Controllers of services created only to receive started intents, keyed by class name so
     * later intents reach the same instance; cleared when a new test's application appears.
     */
    private static final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Start id passed to onStartCommand; it is pre-incremented, so the first delivery gets 1, and
     * it keeps counting across tests.
     */
    private static int startId;
    /**
     * The application the bound and started maps belong to; a different one means a new test
     * began.
     */
    private static Application boundApp;
    /**
     * One instance per service class for the current test, shared by binding and by started
     * intents.
     */
    private static final Map<Class<?>, Service> bound = new HashMap<>();

    private Host() {
    }

    /**
     * The screens manage their dialogs with showDialog/removeDialog, which Robolectric's activity
     * shadow replaces with a plain map: it prepares a dialog only once, leaves a removed one showing
     * and keeps none across recreation. This hands both calls back to Android's own code
     * (robolectric.properties names this shadow for every test).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Runs the platform's showDialog on the shadowed activity that ShadowActivity keeps in
            // realActivity.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Robolectric's MediaMetadataRetriever answers only with values a test registered. This reads
     * what the platform's would from the source it is given (an opened asset's range, a file or a
     * URL, fetched): the ID3v2 artist, album and year frames, null for a frame the file lacks, and
     * it throws as the platform does when the source cannot be opened.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Id3Tags {
        /**
         * Maps ID3v2 frame ids to the retriever's keys; both year frames fill the same key, so
         * whichever comes later in the tag wins.
         */
        private static final Map<String, Integer> KEYS = new HashMap<>();
        /**
         * Indexed by a text frame's first byte, its encoding as ID3v2 numbers them: 0 ISO-8859-1,
         * 1 UTF-16 with byte-order mark, 2 UTF-16BE, 3 UTF-8.
         */
        private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        /**
         * What extractMetadata answers; read fills it and nothing clears it, so a second
         * setDataSource on one retriever only adds or overwrites keys.
         */
        private final Map<Integer, String> tags = new HashMap<>();

        static {
            KEYS.put("TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST);
            KEYS.put("TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM);
            KEYS.put("TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);
            KEYS.put("TDRC", MediaMetadataRetriever.METADATA_KEY_YEAR);
        }

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                FileInputStream in = new FileInputStream(fd);
                // Seeking the channel moves the descriptor's position to the asset's start;
                // reading stops at the size the tag header gives, so length is not consulted.
                in.getChannel().position(offset);
                read(in);
            } catch (IOException e) {
                // A failed read, including a source shorter than the 10-byte header (readFully
                // throws EOFException), surfaces as IllegalArgumentException, as the platform's
                // failure does.
                throw new IllegalArgumentException(e);
            }
        }

        @Implementation
        protected void setDataSource(String uri, Map<String, String> headers) {
            try (InputStream in = uri.startsWith("http") ? new URL(uri).openStream()
                    : new FileInputStream(uri.replaceFirst("^file://", ""))) {
                read(in);
            } catch (IOException e) {
                throw new IllegalArgumentException("setDataSource failed: " + uri, e);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            // Null for any key no frame filled, including every key when the source has no ID3
            // tag.
            return tags.get(key);
        }

        private void read(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            byte[] header = new byte[10];
            data.readFully(header);
            // Not an ID3v2 tag: tags stay empty rather than the call failing.
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return;
            }
            // Header bytes 6 to 9 hold the tag size without the header; for example 00 00 02 01
            // gives (2 << 7) | 1 = 257 bytes of frames, all read at once.
            byte[] frames = new byte[syncSafe(header, 6)];
            data.readFully(frames);
            // Each frame needs a full 10-byte header (4-byte id, 4-byte size, 2 flag bytes); a
            // zero byte where an id should start is padding and ends the frames.
            for (int at = 0; at + 10 <= frames.length && frames[at] != 0; ) {
                String id = new String(frames, at, 4, StandardCharsets.ISO_8859_1);
                // header[3] is the major version: version 4 writes frame sizes syncsafe, earlier
                // versions as a plain big-endian int.
                int size = header[3] >= 4 ? syncSafe(frames, at + 4) : ByteBuffer.wrap(frames, at + 4, 4).getInt();
                Integer key = KEYS.get(id);
                // A size of 1 or less holds only the encoding byte and no text.
                if (key != null && size > 1) {
                    // Text starts after the encoding byte at at + 11 and runs size - 1 bytes; NUL
                    // terminators are removed from the result.
                    tags.put(key, new String(frames, at + 11, size - 1, ENCODINGS[frames[at + 10]]).replace("\0", ""));
                }
                // Steps over the frame header and body to the next frame, whether or not this
                // frame was used.
                at += 10 + size;
            }
        }

        /** A 28-bit size of four 7-bit bytes, as ID3v2 writes it. */
        private static int syncSafe(byte[] bytes, int at) {
            int size = 0;
            for (int i = at; i < at + 4; i++) {
                // Only the low 7 bits of each byte count, most significant byte first, so four
                // bytes give at most 2^28 - 1.
                size = (size << 7) | (bytes[i] & 0x7f);
            }
            return size;
        }
    }

    /** Starts the stand-in for the remote side (stubs/) on the port the screens' arrays name, serving stubs/media. */
    static void remote() {
        remote(new File("stubs/media"));
    }

    /** Serves another media folder on that port from now on; null stops the stand-in. */
    static synchronized void remote(File media) {
        // A server on a different folder, or any server when media is null (equals(null) is
        // false), is stopped; the same folder leaves it running untouched.
        if (remote != null && !remoteMedia.equals(media)) {
            remote.stop();
            remote = null;
        }
        // Starts only when nothing runs, so repeated remote() calls within and across tests reuse
        // one server.
        if (remote == null && media != null) {
            try {
                remote = RemoteServer.start(RemoteServer.DEFAULT_PORT, media);
                remoteMedia = media;
            } catch (IOException e) {
                // Any IOException on start is reported as the fixed port being in use.
                throw new IllegalStateException("Port " + RemoteServer.DEFAULT_PORT + " is taken", e);
            }
        }
    }

    /**
     * The instance of a service that binding hands out in this test, created on first use.
     */
    static <T extends Service> T bindable(Class<T> serviceClass) {
        // app() runs first, so instances left from an earlier test are dropped before the lookup.
        Application app = app();
        Service service = bound.get(serviceClass);
        if (service == null) {
            // create() runs onCreate; the instance is stored before binding, so a later call or a
            // started intent reuses it.
            service = Robolectric.buildService(serviceClass).create().get();
            bound.put(serviceClass, service);
            ComponentName component = new ComponentName(app, serviceClass);
            // onBind runs once here, and its binder is what every bindService of this test
            // receives.
            IBinder binder = service.onBind(new Intent(app, serviceClass));
            if (serviceClass == AudioCacheService.class) {
                // The screens bind the cache with its START action.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("com.ralreria.Michael.AudioCache.action.START", null, app, serviceClass), component, binder);
            } else {
                // Other services answer any bindService for their component.
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        }
        return serviceClass.cast(service);
    }

    /**
     * The running test's application. A new test starts with no bound instances and no receivers
     * of earlier tests' screens: LocalBroadcastManager keeps one instance per process.
     */
    private static Application app() {
        // Robolectric gives each test a fresh Application, so a changed instance marks a new test.
        Application app = RuntimeEnvironment.getApplication();
        if (boundApp != app) {
            boundApp = app;
            bound.clear();
            started.clear();
            try {
                // Clearing LocalBroadcastManager's static singleton makes the next getInstance
                // build one on the new application, with none of the earlier tests' receivers.
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /** The local broadcasts of the running test. */
    static LocalBroadcastManager broadcasts() {
        return LocalBroadcastManager.getInstance(app());
    }

    /** The local broadcasts with these actions (category DEFAULT, as the app sends them), as they arrive. */
    static List<Intent> listen(String... actions) {
        // The list is returned live: the receiver appends to it as broadcasts arrive on the main
        // looper, so callers read it after idle() or runStartedServices().
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intent filter matching needs every category of an intent to be in the filter, so without
        // DEFAULT the app's broadcasts would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; it lasts until app() replaces the manager in the
        // next test.
        broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /**
     * Linear search of this test's bound instances by class name, since started intents carry only
     * the name; null when that class was never bound.
     */
    private static Service boundByName(String className) {
        for (Service service : bound.values()) {
            if (service.getClass().getName().equals(className)) {
                return service;
            }
        }
        return null;
    }

    static Intent launcherIntent(Class<? extends Activity> screen) {
        // Uses the application directly rather than app(), so building an intent resets no state.
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
    }

    static <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        return launch(screen, launcherIntent(screen));
    }

    static <A extends Activity> ActivityController<A> launch(Class<A> screen, Intent intent) {
        // Both services are bound before the screen is built, so bindService calls during its
        // creation find a binder.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
        // setup() runs create, start, postCreate and resume and makes the activity visible.
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        // Runs the work the screen posted to the main looper during setup before the list is laid
        // out.
        idle();
        layout(controller.get());
        return controller;
    }

    /**
     * Delivers the intents the app passed to startService to running service instances, as Android
     * would, until none are left; an IntentService's work is waited for. A service that stopped
     * itself is destroyed.
     */
    static void runStartedServices() {
        // Going through app() keeps a new test from reusing the previous test's maps.
        ShadowApplication app = shadowOf(app());
        // getNextStartedService removes intents from the shadow's queue in order; intents started
        // while one is handled join the queue and are handled by this same loop.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            // A service bound in this test is the same instance that gets the started intents.
            Service service = boundByName(name);
            // A bound service gets no controller, so it is never destroyed here even if it stops
            // itself.
            ServiceController<? extends Service> controller = service == null ? started.get(name) : null;
            if (service == null && controller == null) {
                try {
                    // The first intent for an unbound class creates the service and runs onCreate;
                    // the controller is kept so later intents reach this instance.
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                started.put(name, controller);
            }
            service = service != null ? service : controller.get();
            // Flags 0 as for a first delivery, with a start id that grows on every delivery.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                try {
                    // IntentService queues onHandleIntent on its private worker looper, reached
                    // through the mServiceLooper field; idling that looper runs the queued work.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    shadowOf((Looper) field.get(service)).idle();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Main-looper work the service posted, such as local broadcasts, is delivered before
            // the next intent is taken.
            idle();
            // The controller is removed before destroy, so the next intent for this class creates
            // a new instance.
            if (controller != null && shadowOf(service).isStoppedBySelf()) {
                started.remove(name);
                controller.destroy();
            }
        }
        // Runs main-looper work even when no intent was queued.
        idle();
    }

    static void idle() {
        // Runs every main-looper task due now without advancing the clock; delayed tasks wait for
        // time to be advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out so its rows exist as views. */
    static RecyclerView layout(Activity activity) {
        // The activity's layout must contain R.id.recycler, or measure below throws
        // NullPointerException.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // measure(0, 0) passes UNSPECIFIED measure specs of size 0.
        recycler.measure(0, 0);
        // A fixed 1080 by 1920 frame; only rows that fit this height are created, so getChildAt
        // indexes the visible rows.
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }
}

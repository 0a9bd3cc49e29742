/*
 * Stands in for the Android system around the app's activities and services under Robolectric. The
 * constructor clears static state, gives every media source a fixed duration and builds each
 * bindable service once, mapping its bind intents to that service's binder. service() keeps that
 * one instance per class. launch() starts an activity the way the launcher does and then calls
 * settle(), which feeds queued startService intents to those same instances through run() and
 * drains the main looper until the app falls quiet. Stubs is a JUnit rule that brings the local
 * stub HTTP host up before each test and down after it.
 */
package com.ralsator.sourateyasinmichary;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric: one instance per service, started intents run on it,
 * bound services hand their binder to the binding activity, and the device's media player knows
 * every data source.
 */
public class Host {
    /**
     * Package prefix the constructor builds action names on, e.g. PKG + "audio.action." + "PLAY".
     */
    private static final String PKG = "com.ralsator.sourateyasinmichary.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One created controller per service class, filled lazily by service(), so every lookup for a
     * class returns the same service object for the Host's lifetime.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last start id passed to onStartCommand; run() pre-increments it, so the first started intent
     * gets 1 and each later one the next number.
     */
    private int startId;

    /**
     * The stubs/ host on 127.0.0.1:8089 around each test: {@code @Rule public final Host.Stubs stubs = new Host.Stubs();}
     * A test may stop the host (it is down) or put another server in its place.
     */
    public static class Stubs extends ExternalResource {
        /**
         * Public and mutable so a test can null it through stop() or assign its own server on the
         * same port; after() then stops whichever server is held.
         */
        public HttpServer server;

        @Override
        protected void before() throws IOException {
            // Binds port 8089 before each test; an IOException here, e.g. the port still held,
            // fails the test before it runs.
            server = StubServer.start(8089);
        }

        @Override
        protected void after() {
            stop();
        }

        public void stop() {
            // The null check lets stop() run twice with no effect the second time, as when a test
            // stops the host and after() then runs.
            if (server != null) {
                // A delay of zero closes the server without waiting for open exchanges to finish.
                server.stop(0);
                server = null;
            }
        }
    }

    public Host() {
        // A new process: no receivers, maps, lists or player left by an earlier test in this sandbox.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "sCacheMaps", null);
        setStatic(Audio215849_PlaylistManager.class, "currentPlaylist", null);
        setStatic(Podcast27190_PlaylistManager.class, "loadedPlaylist", null);
        setStatic(AudioService.class, "instance", null);
        setStatic(Audio215849.class, "sFirstLaunch", true);
        // Every data source the player is given reports a 30000 ms duration and no preparation
        // delay, so any URI or asset can be prepared and played without real media.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
        // Must come after the static resets: bindable() creates the services through service(), so
        // they are built against the cleared static fields.
        bindable(AudioCacheService.class, PKG + "AudioCache.action.", "START", "DOWNLOAD", "DELETE");
        bindable(AudioService.class, PKG + "audio.action.", "START", "PLAY", "PAUSE", "STOP", "PREV", "NEXT");
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the service once and registers its binder both for each action intent and for a plain
     * explicit intent naming only the class.
     */
    private void bindable(Class<? extends Service> cls, String prefix, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(prefix + action, null, app, cls);
            // onBind runs once per registered intent on the same service object, and the returned
            // binder is what a later bindService with an equal intent receives.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        Intent plain = new Intent(app, cls);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(plain, name, service.onBind(plain));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // The controller is made on first request only; create() runs the service's onCreate once,
        // and later calls return that instance.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** The launcher intent of an activity, as the system starts it. */
    public <T extends Activity> ActivityController<T> launch(Class<T> cls) {
        // Same action, category and new-task flag the launcher uses, so the activity sees the
        // intent it gets on a real start.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, cls.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() takes the activity through create, start and resume; settle() afterwards lets
        // services it started and work it posted finish before the test reads the screen.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services and main-thread work until nothing is left for a while. */
    public void settle() {
        settle(1500);
    }

    /**
     * Returns once nothing has run for longer than quietMillis of wall time, after 30 seconds in
     * all, or on interrupt; with 1500 that is roughly 75 idle rounds of 20 ms sleep.
     */
    public void settle(long quietMillis) {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            boolean busy = false;
            Intent intent;
            // Each queued startService intent is taken off the shadow's list and delivered;
            // services started while these run are picked up by the same inner loop.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                run(intent);
                busy = true;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMillis) {
                return;
            }
            // Advances the main looper clock for delayed messages, then sleeps in real time so
            // background threads such as network fetches can post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run(Intent intent) {
        // An intent without a component name cannot be mapped to a service class and is dropped.
        if (intent.getComponent() == null) {
            return;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Goes through service() so the intent reaches the same instance whose binder
            // bindable() registered.
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

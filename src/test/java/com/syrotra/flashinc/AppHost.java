/*
 * Keeps one instance per service class and plays the platform's part. runUntil takes each intent
 * the app started, hands it to onStartCommand of that class's instance with a rising start id, and
 * idles the main looper between steps. Binding AudioCacheService returns the binder of that same
 * instance, so a bound client and any started intents reach one object.
 */
package com.syrotra.flashinc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: one instance of each service that is started,
 * handed each intent started for it, and AudioCacheService bound to whoever binds it.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws ReflectiveOperationException {
        // The support library's instance and the app's static state outlive a test.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlaylistManager.setCurrentPlaylist(null);
        // A null map drops whatever an earlier test left for the cache file from the static table.
        AudioCacheService.putCacheMap(Audioplayer.CACHE_FILENAME, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        // Created, with onCreate run, on first use; every later call for the same class gets that
        // object.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    /**
     * Hands the started intents to their services and runs the main looper, at least once and
     * until done holds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        int round = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains the whole queue, including intents that these services start while handling
            // one.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(next, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Gives background threads time to work; the 1000 rounds bound the wait to at least 5
            // seconds of sleep before the final assertion fails.
            Thread.sleep(5);
        } while (!done.getAsBoolean() && (++round < 1000));
        assertTrue(done.getAsBoolean());
    }
}

package com.dallarix.remix.mantul;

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
import java.util.concurrent.Callable;

/**
 * Runs the app's services as Android does, which Robolectric leaves to the test: each intent the
 * app starts goes to onStartCommand of the one live instance of its service, and a client that
 * binds AudioCacheService gets that instance's binder.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /**
     * A new process has a new LocalBroadcastManager and no cache maps; Robolectric leaves the last
     * test's in place.
     */
    Host() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The live instance of a service, made on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            if (service instanceof AudioCacheService) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
            }
        }
        return (T) service;
    }

    void destroy(Class<? extends Service> type) {
        services.remove(type.getName()).onDestroy();
    }

    /** Delivers started services and the main thread's messages until the condition holds. */
    @SuppressWarnings("unchecked")
    void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                // Robolectric lists bindService's intent too: the app binds with no action.
                if (intent.getAction() != null || service.onBind(intent) == null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            Thread.sleep(5);
        }
    }
}

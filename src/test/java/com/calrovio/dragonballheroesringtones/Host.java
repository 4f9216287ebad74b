package com.calrovio.dragonballheroesringtones;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a phone does by itself: one live instance of each service, bound and
 * started services run, queued work done. Robolectric starts no service on its own.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    Host() {
        // Process-wide state left by an earlier test in the same sandbox.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio424154_PlaylistManager.setPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent(Audio424154.ACTION_START, null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Binding an intent like this one connects to the live service of its class.
     */
    void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the started services' commands and every looper's queued work until all is quiet.
     */
    void run() {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                // Robolectric lists a bind among the started services too.
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    service(serviceClass(intent)).onStartCommand(intent, 0, 1);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
        }
    }
}

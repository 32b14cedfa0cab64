package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the host's part under Robolectric and no more: hands the app the real binders of its bound
 * services, runs each service it starts through the real service class (one instance a class, as
 * Android does), waits for the services' worker threads and idles the main looper. A sound's
 * duration stands in for the device's decoder.
 */
final class Host {
    static final int DURATION = 1200;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        // background work runs at once, as if the device were fast
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // the intents the screen binds with
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        bindable(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = org.robolectric.Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys a service, as the system does when it is stopped; the next start makes it anew. */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    void start(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Robolectric lists a bind's intent among the started ones; the app binds with START, which
     * both services take as nothing to do, so running it too changes nothing.
     */
    /** Runs until no started service, posted task or worker's work is left. */
    void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 500; round++) {
            main.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
                continue;
            }
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                }
            }
            if (main.isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

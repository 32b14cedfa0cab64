package com.Brivetor.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    Host() {
        newProcess();
        // background work runs at once, as if the device were fast
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** What a new process starts without: the app's and the support library's singletons. */
    private static void newProcess() {
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio470305_PlaylistManager.setCurrentPlaylist(null);
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        register(intent);
    }

    private void register(Intent intent) {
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

    /** Destroys a service, as the system does when it is stopped; the next start or bind makes it anew. */
    void destroy(Class<? extends Service> type) {
        Service service = services.remove(type);
        if (service != null) {
            service.onDestroy();
        }
        for (Intent intent : bindIntents.toArray(new Intent[0])) {
            if (serviceClass(intent) == type) {
                register(intent);
            }
        }
    }

    void start(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs until no started service, posted task or worker's work is left. Robolectric also lists a
     * bind's intent among the started ones: the screen binds with START, which both services take
     * as nothing to do, or, while still unbound, with the PLAY it has just started, which then
     * starts the same track once more.
     */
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

    /** The screen's row of a track, laid out as the screen shows it. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position);
    }

    /** A long press on a track's row, then a tap on the context menu's entry with that title. */
    void contextMenu(Activity activity, int position, int titleId) {
        row(activity, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(app.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(titleId));
    }

    /** Every local broadcast of the actions from now on. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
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

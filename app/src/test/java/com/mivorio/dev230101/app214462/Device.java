package com.mivorio.dev230101.app214462;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the app under Robolectric: creates each service the app starts or
 * binds and hands it its intents, answers binds with the service's binder, runs the loopers and
 * background tasks until the app is quiet, and knows every clip as a playable file.
 */
final class Device {
    /**
     * Every data source reports this length, so clipEnd only has to advance the clock by this much
     * to finish a clip.
     */
    static final int CLIP_MILLIS = 400;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per class, made on first use. Binds, starts and the tests all reach the same
     * object.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private Intent lastDelivered;
    /**
     * Counts tasks handed to the pool that have not yet finished. pump keeps going while this is
     * above zero.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();

    Device() {
        // AsyncTasks run on the platform's pool; the device counts them until each has finished.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                // Counted on the calling thread before the hand-off, so pump sees the task even
                // before the pool starts it.
                backgroundTasks.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // Decremented in finally so that a task that throws still counts down.
                            // Otherwise pump would spin until its round limit.
                            backgroundTasks.decrementAndGet();
                        }
                    }
                });
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // The second argument is the preparation delay. Zero means every clip prepares at
                // once.
                return new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0);
            }
        });
        // The screen binds these two; a bind is answered with the service's own binder.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Creating the services here means the binder the screen gets belongs to the same instance
        // that service() later returns.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service(SoundboardService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Only created, not started. Starts arrive later through deliver.
            ServiceController<T> controller = Robolectric.buildService(serviceClass);
            service = controller.create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    ActivityController<Audio20791> launch() {
        ActivityController<Audio20791> controller = Robolectric.buildActivity(Audio20791.class).setup();
        pump();
        return controller;
    }

    /**
     * Delivers started intents and runs every looper and background task until none has work.
     */
    void pump() {
        // A round that finds any work is followed by another. 10000 rounds is the limit before the
        // app is judged never to settle.
        for (int round = 0; round < 10000; round++) {
            boolean busy = false;
            Intent intent;
            // Delivering an intent can start further services, so the queue is drained until it is
            // empty.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            // Tasks first: one that ends later has posted its result to a looper checked below.
            if (backgroundTasks.get() > 0) {
                busy = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadowLooper = shadowOf(looper);
                if (!shadowLooper.isIdle()) {
                    shadowLooper.idle();
                    busy = true;
                }
            }
            // Quiet only when a whole round found no intent, task or looper with work.
            if (!busy) return;
        }
        throw new AssertionError("the app never became quiet");
    }

    /**
     * Robolectric lists binds among started services. A bind is not a start: the app binds the
     * cache service with an intent that has no action, which none of its starts of it lacks, and
     * a bind made with the intent just started is the same intent object again.
     */
    private void deliver(Intent intent) {
        boolean bind = intent == lastDelivered
                || (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName()));
        // Recorded for binds too, so a bind that repeats the same object is still recognised.
        lastDelivered = intent;
        if (bind) return;
        try {
            // The component's class is loaded by name and must be a Service subclass.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every start is delivered with flags 0 and start id 1.
            service(serviceClass).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Acts as the Android runtime for the app's services in Robolectric tests. bind() and launch()
 * make the app's bindService calls reach single live service instances. drain() repeatedly
 * delivers queued startService intents, waits for worker loopers and the shared AsyncTask
 * executor, and idles the main looper until nothing new is queued. All state is static and
 * outlives a single test, so reset() must run after each one.
 */
package com.taldefen.zain.rawi3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app under Robolectric, which records startService and bindService
 * but runs no service: binds the real services, creates each started service once and hands it
 * its intents, waits for IntentService workers and AsyncTasks, gives media sources a duration and
 * mounts storage. Call reset() after each test.
 */
public final class ServiceHost
{
    /**
     * Duration every media source reports through the media-info provider below.
     */
    static final int TRACK_MILLIS = 3000;

    /**
     * One controller per service class, insertion-ordered so reset destroys services in the order
     * they were created.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> LIVE = new LinkedHashMap<>();

    /**
     * Compared with Intent.filterEquals semantics (action, data, type, component, categories;
     * extras ignored).
     */
    private static final Set<Intent.FilterComparison> BIND_INTENTS = new HashSet<>();

    /**
     * Single thread, so a task submitted later runs only after every earlier AsyncTask has
     * finished.
     */
    private static ExecutorService tasks;

    /**
     * Start ids handed to onStartCommand: 1, 2, 3 and so on within a test; reset sets the counter
     * back to 0.
     */
    private static int startId;

    private ServiceHost()
    {
    }

    /** The one live instance of cls, created on first use. */
    static synchronized <T extends Service> T service(Class<T> cls)
    {
        // A service is only created here. The same instance then serves both binding and every
        // started intent.
        ServiceController<? extends Service> c = LIVE.get(cls);
        if (c == null)
        {
            LIVE.put(cls, c = Robolectric.buildService(cls).create());
        }
        return cls.cast(c.get());
    }

    /** bindService with an intent equal to this one connects to the live instance's binder. */
    static void bind(Intent intent)
    {
        Application app = RuntimeEnvironment.getApplication();
        BIND_INTENTS.add(new Intent.FilterComparison(intent));
        try
        {
            // The service class comes from the intent's component, so the intent must name one
            // explicitly.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Registers the live service's binder with the shadow application, so any bindService
            // call with an equal intent connects to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(cls).onBind(intent));
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The device as the app finds it: storage mounted, every media source a 3 s clip. */
    static void prepareDevice()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The executor is installed once and reused until reset shuts it down.
        if (tasks == null)
        {
            tasks = Executors.newSingleThreadExecutor();
            ShadowPausedAsyncTask.overrideExecutor(tasks);
        }
    }

    /** Start the app as the launcher does, with its services bound, and let its playlist arrive. */
    static ActivityController<Audio36422> launch()
    {
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // Both services are bound before the activity is built, so its bindService calls during
        // setup already find their binders.
        bind(new Intent("com.taldefen.zain.rawi3.audio.action.START").setComponent(new ComponentName(app, AudioService.class)));
        bind(new Intent("com.taldefen.zain.rawi3.AudioCache.action.START").setComponent(new ComponentName(app, AudioCacheService.class)));
        ActivityController<Audio36422> controller = Robolectric.buildActivity(Audio36422.class).setup();
        // Lets the playlist load or expansion that setup started run to the end before the
        // controller is returned.
        drain();
        return controller;
    }

    /** Deliver every started intent, let workers finish and idle the main looper, until quiet. */
    static void drain()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The round cap turns endless service-to-service starts into a failure instead of a hang.
        for (int round = 0; round < 1000; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                // When the queue looks empty, workers are waited for and the main looper idled
                // once more. They may queue more intents, so the method only returns when a peek
                // finds none.
                idleWorkers();
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null)
                {
                    return;
                }
                continue;
            }
            // A started intent equal to one of the bind intents is skipped and never reaches
            // onStartCommand.
            if (BIND_INTENTS.contains(new Intent.FilterComparison(intent)))
            {
                continue;
            }
            try
            {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls);
                // Delivers the intent with flags 0 and the next start id, creating the service
                // first if needed.
                LIVE.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            // Waits for the worker threads after each delivery, so their results are posted before
            // the next intent.
            idleWorkers();
        }
        throw new AssertionError("services keep starting services");
    }

    /** Block until IntentService workers and AsyncTasks are idle. */
    static void idleWorkers()
    {
        // Two passes, because work ending on one side can post new work to the other: a looper to
        // the executor or the reverse.
        for (int pass = 0; pass < 2; pass++)
        {
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // The main looper is left for callers, and loopers whose threads have ended are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                {
                    shadowOf(looper).idle();
                }
            }
            if (tasks != null)
            {
                try
                {
                    // An empty task completes only after every task queued ahead of it, which
                    // proves the AsyncTask backlog has drained.
                    tasks.submit(() -> { }).get();
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static synchronized void reset()
    {
        // Destroys every live service so the next test creates fresh instances.
        for (ServiceController<? extends Service> c : LIVE.values())
        {
            c.destroy();
        }
        LIVE.clear();
        BIND_INTENTS.clear();
        startId = 0;
        if (tasks != null)
        {
            // Stops the AsyncTask thread; the next prepareDevice creates and installs a new
            // executor.
            tasks.shutdownNow();
            tasks = null;
        }
    }
}

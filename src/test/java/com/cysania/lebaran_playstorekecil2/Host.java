package com.cysania.lebaran_playstorekecil2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that a device and its system do for the app under Robolectric: it runs the
 * services the app starts (one instance of each until it stops itself), hands the bound services
 * their binders, runs background tasks, gives the media player every source as playable media,
 * and serves files over HTTP on localhost:8765, where the playlist's tracks are.
 */
final class Host implements AutoCloseable
{
    /** A file the HTTP server serves: its status, type and body, sent a chunk at a time. */
    static final class Served
    {
        final int status;
        final String type;
        final byte[] body;
        final int chunkDelayMillis;

        Served(final int status, final String type, final byte[] body, final int chunkDelayMillis)
        {
            this.status = status;
            this.type = type;
            this.body = body;
            this.chunkDelayMillis = chunkDelayMillis;
        }
    }

    static final String BASE_URL = "http://localhost:8765/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Background tasks run only when runServices calls runAll, never on their own.
     */
    final PausedExecutorService background = new PausedExecutorService();
    final Map<String, Served> files = new ConcurrentHashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /** The intents the app binds with, which Robolectric lists with the started ones. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private final HttpServer server;
    private ActivityController<? extends Activity> launched;
    private int startId;

    Host() throws IOException
    {
        // AsyncTasks such as FileDeleteTask queue on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every source is three minutes long (180000 ms) and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        for (String url : app.getResources().getStringArray(R.array.playlist_files))
        {
            // Keys are the paths after BASE_URL, with no leading slash, matching the lookup below.
            serve(url.substring(BASE_URL.length()), 200, "audio/mpeg", track(url), 0);
        }
        // Bound to loopback on the fixed port 8765, so only one Host can run at a time; close
        // stops the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            final Served served = files.get(exchange.getRequestURI().getPath().substring(1));
            if (served == null)
            {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", served.type);
            // The length is sent, so the client sees the real size: 40960 bytes for a track.
            exchange.sendResponseHeaders(served.status, served.body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                for (int at = 0; at < served.body.length; at += 1024)
                {
                    out.write(served.body, at, Math.min(1024, served.body.length - at));
                    out.flush();
                    // The delay follows each 1024-byte chunk; 0 sends at full speed.
                    Thread.sleep(served.chunkDelayMillis);
                }
            }
            catch (IOException | InterruptedException e)
            {
                // the client went away
            }
        });
        server.start();
    }

    /** The bytes served for a track: 40 KiB that differ from track to track. */
    static byte[] track(final String url)
    {
        final byte[] body = new byte[40 * 1024];
        // The URL's hash shifts each byte, so two tracks give different bytes; 40 * 1024 = 40960
        // bytes.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + url.hashCode());
        return body;
    }

    void serve(final String path, final int status, final String type, final byte[] body, final int chunkDelayMillis)
    {
        files.put(path, new Served(status, type, body, chunkDelayMillis));
    }

    /** Creates a service the app binds to and hands its binder to the app's binds. */
    <T extends Service> T bind(final Class<T> serviceClass)
    {
        // Created but not started; onBind is called once, here.
        final ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass, controller);
        // Recorded so deliverStarted skips the bind intents Robolectric lists as started.
        bindIntents.add(new Intent.FilterComparison(new Intent(app, serviceClass)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
            new ComponentName(app, serviceClass), controller.get().onBind(new Intent(app, serviceClass)));
        return controller.get();
    }

    /** Starts the launcher activity, as the launcher would, and runs what it starts. */
    Audioplayer_1588808438_cec2871c1f launch() throws ClassNotFoundException
    {
        // Both services are bound before the launch, so the activity's binds succeed at once.
        bind(AudioService.class);
        bind(AudioCacheService.class);
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is read from the launch intent of the manifest.
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        launched = Robolectric.buildActivity(launcher, launch).setup();
        runServices();
        // The launcher must be this class, or the cast fails.
        return (Audioplayer_1588808438_cec2871c1f) launched.get();
    }

    /** Hands each intent the app started to its service, creating the service when needed. */
    void deliverStarted() throws ClassNotFoundException
    {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // Bind intents are consumed but not delivered as starts.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) continue;
            final Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // An existing instance is reused, so a service keeps its state across starts until it
            // stops itself.
            ServiceController<? extends Service> controller = services.get(serviceClass);
            if (controller == null)
            {
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            // Start ids rise across all services; the last of each is kept to match against
            // stopSelf.
            lastStartIds.put(serviceClass, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Runs the started services, their worker threads, the background tasks and the main thread
     * until none has more to do, then destroys the services that stopped themselves.
     */
    void runServices() throws ClassNotFoundException
    {
        boolean busy = true;
        while (busy)
        {
            deliverStarted();
            // runAll returns how many tasks it ran.
            busy = background.runAll() > 0;
            for (ServiceController<? extends Service> controller : services.values())
            {
                if (controller.get() instanceof IntentService)
                {
                    // Each IntentService's worker handles its queued intents here.
                    shadowOf(workerLooper(controller.get())).idle();
                }
            }
            // Busy while the main thread has work or a new service start is waiting.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A copy of the keys, as services are removed inside the loop.
        for (Class<?> serviceClass : new ArrayList<>(services.keySet()))
        {
            final ServiceController<? extends Service> controller = services.get(serviceClass);
            // Destroyed only when stopSelf came with the last start id, as the system does; a stop
            // with an older id leaves the service running.
            if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(serviceClass))
            {
                controller.destroy();
                services.remove(serviceClass);
            }
        }
    }

    /** Waits until a started service's worker thread has handled its intents, without running the main thread. */
    void runWorker(final Class<? extends IntentService> serviceClass)
    {
        // Does not run the main thread, so broadcasts sent by the worker stay queued.
        shadowOf(workerLooper(services.get(serviceClass).get())).idle();
    }

    /** The looper of an IntentService's worker thread. */
    private static Looper workerLooper(final Service service)
    {
        // The private field IntentService keeps its worker looper in, read by reflection.
        return (Looper) ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Creates a service and holds its worker thread until the returned latch is counted down. */
    CountDownLatch hold(final Class<? extends IntentService> serviceClass)
    {
        final ServiceController<? extends IntentService> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass, controller);
        final CountDownLatch latch = new CountDownLatch(1);
        // Posted before any intent, so every intent delivered later waits behind the latch.
        new Handler(workerLooper(controller.get())).post(() -> {
            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
        });
        return latch;
    }

    /** Runs the main thread until the condition holds, for at most ten seconds. */
    static void runUntil(final BooleanSupplier condition) throws InterruptedException
    {
        // 1000 tries of 10 ms give ten seconds; on timeout it returns quietly and the caller's
        // asserts fail.
        for (int tries = 0; tries < 1000 && !condition.getAsBoolean(); tries++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The local broadcasts with the given actions, as they come. */
    List<Intent> listen(final String prefix, final String... names)
    {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        // A filter matches only if it lists every category of a broadcast, so CATEGORY_DEFAULT is
        // added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                // Filled only when the main looper runs, in the order the broadcasts were sent.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Destroys a service, as the system does once nothing binds it. */
    void destroy(final Class<? extends Service> serviceClass)
    {
        // The service must be running here.
        services.remove(serviceClass).destroy();
    }

    /** The running instance of a service. */
    <T extends Service> T service(final Class<T> serviceClass)
    {
        return serviceClass.cast(services.get(serviceClass).get());
    }

    /** The rows the track list shows: title, description and download status of each. */
    static List<String> rows(final Activity activity)
    {
        final RecyclerView list = activity.findViewById(R.id.track_list);
        final List<String> rows = new ArrayList<>();
        // Only rows laid out on screen are counted.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            final View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.track_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.track_description)).getText() + " | "
                + ((TextView) row.findViewById(R.id.track_status)).getText());
        }
        return rows;
    }

    /** Writes a PNG of the activity's window. */
    static void screenshot(final Activity activity, final File file) throws IOException
    {
        final View window = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero width or height makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Override
    public void close()
    {
        if (launched != null) launched.destroy();
        server.stop(0);
        // Every service left is destroyed, whether or not it stopped itself.
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
    }
}

/*
 * Stands in for Android around the app in Robolectric tests. The constructor starts the media
 * server unless it already runs, clears the cache index, fixes every track's length and wires
 * bindService intents to service instances held in one map. open and turn drive screens through
 * ActivityControllers; run, await and wait push queued main-thread work and started services
 * through; close ends everything so the next test starts clean.
 */
package com.car.insurance.music.queen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does around a screen under test: it opens the screen from the launcher, binds and
 * starts the app's services (waiting for an IntentService's worker to finish its work), plays media
 * (3 s long) in the shadow MediaPlayer, and serves the remote stations, playlists and files with
 * the media stand-in.
 */
final class AppHost {

    /**
     * The length every data source reports in the shadow player, so tests can time a track's end
     * from it.
     */
    static final int TRACK_MILLIS = 3000;

    /** The screens that the per-job tests run over: all that the launcher lists. */
    static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String name : new String[] {"Audio488908", "Audio488909", "Audio488927", "Audio488930", "Audio488933",
                "Audio488935", "Audio488938", "Audio488939", "Audio488940", "Audio488943", "Audio488944", "Audio488946",
                "Audio488950", "Audio488951", "Audio488953", "Audio488956"}) {
            screens.add(new Object[] {name});
        }
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use by service(), so a bound service and
     * the one that receives starts are the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every screen opened by open(), so turn() can find its controller and close() can end it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** the intents that the screens only bind with */
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    AppHost() {
        serveMedia();
        // the app's process starts anew: no cache index is in memory from an earlier run
        AudioCacheService.registerMap("audio_cache.dat", null);
        // Every source is 3000 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // START and the cache service's intent are bind-only: a startService matching them is
        // skipped in deliver(). PLAY is registered for binding but is still delivered when
        // started.
        bindOnly.add(bindable(AudioService.class, "com.car.insurance.music.queen.audio.action.START"));
        bindable(AudioService.class, "com.car.insurance.music.queen.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /** One media server for the test run: a second start finds the address taken and leaves it. */
    private static void serveMedia() {
        try {
            // The server's address comes from the media.server system property and its files from
            // the /media folder on the test classpath.
            new MediaServer(System.getProperty("media.server"), new File(AppHost.class.getResource("/media").toURI())).start();
        } catch (BindException e) {
            // already serving
        } catch (IOException | URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    private Intent bindable(Class<? extends Service> type, String action) {
        ComponentName name = new ComponentName(app, type);
        Intent intent = new Intent(action).setComponent(name);
        // Robolectric answers a bindService with an intent equal to this one by connecting to this
        // component with the binder onBind returns now; service(type) creates the service here if
        // needed.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(type).onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            services.put(type, service);
        }
        return (S) service.get();
    }

    /** The app ends: its screens close and its services are destroyed, so that none hears the next test. */
    void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            // Screens go through pause, stop and destroy in the order they were opened, before any
            // service is destroyed.
            screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    /** Opens the launcher and taps the screen's row; the screen starts as the launcher's intent asks. */
    <A extends Activity> A open(Class<A> screen) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's content is one ListView whose row i shows the class named at index i of
        // screen_classes.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] classes = launcher.getResources().getStringArray(R.array.screen_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(screen.getName())) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the launcher's own intent, so it gets whatever extras the row's
        // click added, and is set up through resume.
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller.get();
    }

    /** The screen turns: Android saves its state, destroys it and creates it again from that state. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A turn(A screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.recreate();
                return (A) controller.get();
            }
        }
        throw new AssertionError("not open: " + screen);
    }

    /** Delivers every started service intent and runs the main thread until nothing is left to do. */
    void run() {
        Looper main = Looper.getMainLooper();
        // next() idles the main looper before each take, so work posted by one delivery can start
        // further services that this loop also delivers.
        for (Intent intent = next(); intent != null; intent = next()) {
            deliver(intent);
        }
        shadowOf(main).idle();
        // Idling can start more services after the loop ended; peek checks without taking the
        // intent, and run repeats until none is left.
        if (shadowOf(app).peekNextStartedService() != null) {
            run();
        }
    }

    /** Runs the app until the condition holds, as background work (such as an AsyncTask) finishes. */
    void await(BooleanSupplier condition) {
        // The condition is checked before any run; 500 tries with 10 ms sleeps give about 5 s plus
        // run time before "timed out".
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            if (tries == 500) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    /** Lets the given time pass on the main thread, delivering what it starts. */
    void wait(int millis) {
        // Advances the main looper's clock by millis and runs the tasks that fall due, then
        // delivers what they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void deliver(Intent intent) {
        for (Intent bind : bindOnly) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a start with a bind-only action is skipped whatever extras it carries.
            if (bind.filterEquals(intent)) {
                return; // Robolectric lists bindService's intents with the started ones; a bind starts nothing
            }
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // its work runs on its worker thread; wait for the worker to finish it
                Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                worker.setAccessible(true);
                // IntentService keeps its worker looper in the private field read above; idling
                // that looper runs its queued work before returning.
                shadowOf((Looper) worker.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A screen's array of the given kind, such as "track_titles". */
    static String[] array(Activity screen, String kind) {
        Resources resources = screen.getResources();
        // The resource name is the screen's simple class name, an underscore and the kind:
        // Audio488908 with "track_titles" looks up Audio488908_track_titles; a missing one gives
        // id 0 and getStringArray throws.
        return resources.getStringArray(resources.getIdentifier(screen.getClass().getSimpleName() + "_" + kind, "array",
                screen.getPackageName()));
    }

    /** The titles that the screen's rows show: its tracks, with the remote playlist's two files in place of its entry. */
    static List<String> expectedRows(Activity screen) {
        List<String> rows = new ArrayList<>();
        String[] titles = array(screen, "track_titles");
        String[] types = array(screen, "track_types");
        for (int i = 0; i < titles.length; i++) {
            // track_types runs parallel to track_titles: titles [A, P, B] with types [file,
            // playlist, file] give the rows A, First, Second, B.
            rows.addAll("playlist".equals(types[i]) ? Arrays.asList("First", "Second") : Arrays.asList(titles[i]));
        }
        return rows;
    }

    static List<String> rowTitles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title);
        }
        return rows;
    }
}

package com.dalrinor.westlifemp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the tests and the start: creates the services the screens bind,
 * delivers the intents of started services, and lets every looper run until all is quiet.
 */
final class AppHost {
    /** The services the screens bind to, with their bind actions; the system creates them on bind. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    /**
     * Read in step with BOUND: the action at index i binds the class at index i.
     */
    private static final String[] BIND_ACTIONS = {"com.dalrinor.westlifemp3.audio.action.START",
            "com.dalrinor.westlifemp3.AudioCache.action.START"};

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        resetBroadcasts();
        // each test is a new process: no playlist left in the managers, no cache map in memory
        AudioCacheService.registerCache("audio_cache.dat", null);
        Audio352879_PlaylistManager.setCurrentPlaylist(null);
        Audio352885_PlaylistManager.setCurrentPlaylist(null);
        Audio352887_PlaylistManager.setCurrentPlaylist(null);
        Audio352889_PlaylistManager.setCurrentPlaylist(null);
        // Each bound service is created once through service(), so a later start of the same class
        // reaches the very instance whose binder the screens got.
        for (int i = 0; i < BOUND.length; i++) {
            Intent bind = new Intent(BIND_ACTIONS[i], null, app, BOUND[i]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, BOUND[i]), service(BOUND[i].getName(), bind).onBind(bind));
        }
    }

    /**
     * Drops the broadcast manager singleton, which outlives a test with the receivers of the screens
     * an earlier test left open. The constructor calls it before the services take the manager.
     */
    static void resetBroadcasts() throws Exception {
        // Reflection on the manager's private "mInstance" field. A rename in the support library
        // makes this throw NoSuchFieldException.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts a screen as the launcher or the navigation would, and runs what it sets off. */
    <T extends Activity> T launch(Class<T> screen, Intent intent) throws Exception {
        // setup() runs the screen through create, start, resume and makes it visible.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        runSystem();
        return activity;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) throws Exception {
        return (T) service(cls.getName(), new Intent(app, cls));
    }

    private Service service(String name, Intent intent) throws Exception {
        // One instance per class name, as the system keeps at most one running copy of a service.
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Delivers started services' intents and lets every looper run until all is quiet. */
    void runSystem() throws Exception {
        // Ten rounds let work set off in one round, such as a service starting another or a thread
        // posting back, be handled in a later one.
        for (int round = 0; round < 10; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // startId keeps counting up across the host's life, as the system numbers the
                // starts.
                service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // The pause gives background threads time to post to the main looper, which is idled
            // again just after.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends the player service a command, as its notification and the screens do, and runs it. */
    void command(String action) throws Exception {
        app.startService(new Intent(action, null, app, AudioService.class));
        runSystem();
    }

    /** The first item of a menu group, or null when the menu has none. */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The texts a person sees in the view tree. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so only text a person could read is listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

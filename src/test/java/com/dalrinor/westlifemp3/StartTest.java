package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as the launcher does: resolves the MAIN/LAUNCHER activity, launches it, plays the
 * system's part for the services it binds and starts, then prints the texts the screen shows and
 * writes a PNG of it to target/screen.png. Run: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    /** The services the screens bind to, with their bind actions; the system creates them on bind. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    private static final String[] BIND_ACTIONS = {"com.dalrinor.westlifemp3.audio.action.START",
            "com.dalrinor.westlifemp3.AudioCache.action.START"};

    private static final String FEED = "<rss><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>";
    private static final String M3U = "#EXTM3U\n#EXTINF:0,Album Track\nalbum_track.mp3\n";

    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void launcherShowsFirstScreenWithItsTracks() throws Exception {
        // The host is offline; a loopback web stand-in answers the placeholder feed and playlist.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".xml") ? FEED : path.endsWith(".m3u") ? M3U : null;
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        web.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
        // The host's media player plays any source as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < BOUND.length; i++) {
            Intent bind = new Intent(BIND_ACTIONS[i], null, app, BOUND[i]);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, BOUND[i]), service(BOUND[i].getName(), bind).onBind(bind));
        }

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();
        runSystem();

        View decor = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("=== " + info.name + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getAbsolutePath());
        web.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");

        assertEquals(Audio352879.class.getName(), info.name);
        // The bundled asset track is listed whatever the network gives.
        String first = app.getResources().getStringArray(R.array.Audio352879_track_titles)[0];
        assertTrue(first + " listed", texts.contains(first));
    }

    private Service service(String name, Intent intent) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Delivers started services' intents and lets every looper run until all is quiet. */
    private void runSystem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 10; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(intent.getComponent().getClassName(), intent).onStartCommand(intent, 0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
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

package com.dalrinor.westlifemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app as the launcher does: resolves the MAIN/LAUNCHER activity, launches it, plays the
 * system's part for the services it binds and starts, then prints the texts the screen shows and
 * writes a PNG of it to target/screen.png. Run: mvn -q test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {
    private static final String FEED = "<rss><channel><item><title>Episode 1</title>"
            + "<enclosure url=\"http://podcast.example.com/episode1.mp3\"/></item></channel></rss>";

    @Test
    public void launcherShowsFirstScreenWithItsTracks() throws Exception {
        // The host is offline; a loopback web stand-in answers the placeholder feed.
        LoopbackServer web = new LoopbackServer();
        web.serve("http://podcast.example.com/feed.xml", "application/rss+xml", FEED);
        // The host's media player plays any source as a one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();

        // setPackage limits the query to this app, so exactly one launcher activity must match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> found = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        // Started with NEW_TASK, as a launcher does.
        main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = host.launch(Class.forName(info.name).asSubclass(Activity.class), main);

        View decor = activity.getWindow().getDecorView();
        List<String> texts = AppHost.texts(decor);
        System.out.println("=== " + info.name + " shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        // The decor is sized by the launch; the config's 360 by 640 dp at xhdpi, two pixels per
        // dp, gives 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // PNG is lossless; the quality argument is ignored for it.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to " + png.getAbsolutePath());
        // Stopped before the asserts, so a failing assert leaves no server running.
        web.stop();

        assertEquals(Audio352879.class.getName(), info.name);
        // The bundled asset track and the feed's episode are listed.
        String first = host.app.getResources().getStringArray(R.array.Audio352879_track_titles)[0];
        assertTrue(first + " listed", texts.contains(first));
        assertTrue("feed episode listed", texts.contains("Episode 1"));
    }
}

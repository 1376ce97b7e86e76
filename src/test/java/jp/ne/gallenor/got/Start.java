/*
 * Drives the app's first start end to end in one Robolectric test and writes a numbered PNG of
 * each screen it reaches. A StandinServer with one account runs for the whole walk. MainActivity
 * starts from the package's launcher intent, and the test clicks through the terms, entrance, the
 * login chooser and web form (both handled through GooidBrowser), then profile, home, devices,
 * lights and settings. shown() and save() both call idle() before they read the UI, so queued
 * main-looper work has run. The count field is shared by every save call, so file names keep the
 * order of the visits.
 */
package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static jp.ne.gallenor.got.GooidBrowser.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import server.StandinServer;

/**
 * The start (README): launches the app's launcher activity under Robolectric with the server
 * stand-in running, goes through the first start as a new user would (terms, entrance, goo ID
 * login, profile, home, devices, settings) and saves a PNG of each screen it reaches in
 * -Dscreenshot.dir (default target/screens). It is not part of the test run. NATIVE graphics need
 * linux x86_64 here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    /**
     * The screenshot.dir system property overrides this folder; the relative default resolves
     * against the JVM's working directory.
     */
    private final File dir = new File(System.getProperty("screenshot.dir", "target/screens"));
    /**
     * Incremented before each file name is built, so the first screen saved is 01-terms.png and
     * the tenth is 10-settings.png.
     */
    private int count;

    @Test
    public void start() throws IOException {
        try (StandinServer server = StandinServer.start()) {
            server.addAccount("taro", "secret1");
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() takes the activity through create, start and resume to a visible window, so
            // the first screenshot has a laid-out view to draw.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            MainActivity app = controller.get();

            save(app, "terms");
            // The accept button is enabled only some time after launch, so the test waits for that
            // before clicking.
            waitUntil(() -> app.findViewById(R.id.acceptButton).isEnabled());
            app.findViewById(R.id.acceptButton).performClick();
            save(app, "entrance");

            app.findViewById(R.id.btnLogin).performClick();
            GooidBrowser.Screen chooser = GooidBrowser.open(app);
            save(chooser.activity, "gooid-choose");
            chooser.click(jp.co.ralsanor.gooid.sdk.R.id.gooidsdk_button_login_gooid);
            GooidBrowser.Screen web = chooser.next();
            GooidBrowser.submit(web, "taro", "secret1");
            // The web screen's result goes back before the chooser's, newest screen first, so the
            // chooser has its answer before it hands one to MainActivity.
            web.returnResult();
            chooser.returnResult();

            // The profile screen appears only after the login result is processed, so this polls
            // shown() rather than checking once.
            waitUntil(() -> shown(app) instanceof ProfileFragment);
            ((EditText) app.findViewById(R.id.etNickNameText)).setText("たろう");
            save(app, "profile");
            app.findViewById(R.id.registerButton).performClick();
            waitUntil(() -> shown(app) instanceof TimelineFragment);
            save(app, "home");

            app.findViewById(R.id.navigation_device).performClick();
            save(app, "devices");
            app.findViewById(R.id.btnLightDevice).performClick();
            waitUntil(() -> shown(app) instanceof LightListFragment);
            save(app, "lights");
            app.findViewById(R.id.navigation_setting).performClick();
            save(app, "settings");
            // The activity is torn down inside the try block, so it ends before the server is
            // closed.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Returns whatever fragment sits in R.id.container after idling, or null if none is attached
     * there.
     */
    private static Fragment shown(MainActivity app) {
        idle();
        return app.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void save(Activity activity, String name) throws IOException {
        // Twenty rounds of idle plus a 50 ms sleep give about one second, so delayed posts and
        // waits have run before the view is drawn.
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interruption is wrapped because the method only declares IOException.
                throw new IOException(e);
            }
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs is called before every write and does nothing when the folder already exists.
        dir.mkdirs();
        // %02d pads the counter to two digits, so names up to 99 sort in visiting order.
        File out = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screen: " + out.getAbsolutePath());
    }
}

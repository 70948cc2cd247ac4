/*
 * Builds the phone or TV MainActivity under Robolectric, picked by the "ui" system property
 * (mobile unless it is "tv"), after Backend.start has run once for the class. It then waits
 * through Backend.idleUntil, prints the trimmed text of each shown TextView in the window and in
 * the latest showing dialog, and draws the decor view into a PNG whose path comes from the "png"
 * property or target/tv.png or target/mobile.png.
 */
package ru.pelvitra.zvezdatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.test.TvProviderStandIn;

/**
 * The start command (not part of the test run): starts the phone or TV UI under Robolectric against the
 * stand-in server, lets it load, prints the visible texts and saves a PNG of the window.
 * mvn test -Dtest=AppStart -Dui=mobile|tv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @BeforeClass
    public static void server() {
        Backend.start();
    }

    @Test
    public void start() throws Exception {
        boolean tv = "tv".equals(System.getProperty("ui", "mobile"));
        // Builds the class name from the ui choice, e.g. ru.pelvitra.zvezdatv.tv.MainActivity for
        // tv; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName("ru.pelvitra.zvezdatv." + (tv ? "tv" : "mobile") + ".MainActivity")
                .asSubclass(Activity.class);
        if (tv) {
            // Switches to a 960x540 landscape television configuration and television UI mode,
            // both set before the activity is built so they apply to it.
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television");
            UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
            shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            // the home screen's TV provider, which the sync job writes to
            Robolectric.setupContentProvider(TvProviderStandIn.class, TvContract.AUTHORITY);
        }
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        // Passes a condition that never holds and the "wait" property as the limit, 6000 if unset.
        Backend.idleUntil(() -> false, Long.getLong("wait", 6000));

        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + cls.getName() + ": visible texts ===");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView());
        }

        File png = new File(System.getProperty("png", "target/" + (tv ? "tv" : "mobile") + ".png"));
        try {
            // Each side is at least 1 because createBitmap rejects zero sizes, as for a window
            // never laid out; any failure while drawing or writing is printed instead of failing
            // the run.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== screen saved to " + png.getAbsolutePath() + " ===");
        } catch (Throwable e) {
            System.out.println("=== no PNG here: " + e + " ===");
        }
    }

    private static void print(View view) {
        // Hidden views and their whole subtrees are skipped, and blank texts are not printed.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) System.out.println(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}

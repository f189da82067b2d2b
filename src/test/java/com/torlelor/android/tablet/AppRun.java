/*
 * Drives the whole app under Robolectric on a 1280x800 landscape configuration and records each
 * screen as printed text and a PNG. It starts StandInServer and launches Main, then captures the
 * first screen under the name eula and taps the Agree button. After that it runs the main looper
 * and captures the news screen, then each later bottom-menu section in turn. In the paused looper
 * mode, main-thread work advances only inside AppTestSupport.run and its siblings, so each capture
 * follows a fixed amount of clock.
 */
package com.torlelor.android.tablet;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The app's start command (see README), not a test: launches Main on a tablet screen with the
 * stand-in server up, agrees to the EULA as a user would, opens each section from the bottom
 * menu, and for each screen prints its visible text and writes a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        stubs.server.StandInServer.start();
        Main main = AppTestSupport.startMain();
        show(main, "eula");
        main.findViewById(R.id.btnAgree).performClick();
        AppTestSupport.run(main, 8000);
        show(main, "news");
        String[] sections = { "news", "markets", "my_stocks", "stock_finder", "about" };
        // Starts at 1 because index 0, news, was captured above. i is both the menu position and
        // the index of the screenshot name, so the array order must match the menu order.
        for (int i = 1; i < sections.length; i++) {
            AppTestSupport.selectMenu(main, i);
            AppTestSupport.run(main, 5000);
            show(main, sections[i]);
        }
    }

    private static void show(Main main, String name) throws Exception {
        View root = main.getWindow().getDecorView();
        // Sizes and lays out the window's root at exactly 1280 by 800, the size of the bitmap it
        // is drawn into below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        List<String> lines = new ArrayList<String>();
        collectText(root, lines);
        System.out.println("==== " + name + " ====");
        for (String line : lines) {
            System.out.println(line);
        }
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + name + ".png";
        // The target directory must already exist, or FileOutputStream throws and the run stops.
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(screenshot: " + file + ")");
    }

    /**
     * Walks the tree depth first in child order, so lines come out in layout nesting order. A view
     * that is not shown prunes its whole subtree, and text that is blank after trimming is
     * skipped.
     */
    private static void collectText(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                lines.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), lines);
            }
        }
    }
}

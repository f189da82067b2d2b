package com.torlelor.android.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import com.torlelor.android.tablet.util.BloombergHelper;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartTest {

    @Test
    public void coldStartShowsEula() {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.eula).getVisibility());
        assertTrue(main.findViewById(R.id.btnAgree).isShown());
        assertTrue(main.findViewById(R.id.btnDisagree).isShown());
    }

    @Test
    public void agreeOpensNews() {
        Main main = AppTestSupport.startMain();
        main.findViewById(R.id.btnAgree).performClick();
        AppTestSupport.runUntil(main, new AppTestSupport.Condition() {
            public boolean done(Main m) {
                return ((ViewFlipper) m.findViewById(R.id.flipperPanel)).getChildCount() > 0;
            }
        }, 20000);
        AppTestSupport.run(main, 3000);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.flipperPanel);
        assertEquals(View.VISIBLE, flipper.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.eula).getVisibility());
    }
}

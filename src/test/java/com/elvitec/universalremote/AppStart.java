package com.elvitec.universalremote;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.StandIns;

/**
 * The start command (README), not a test (its name is outside surefire's default includes): the
 * stand-in TVs and hosts, then the app as Android starts it, following the activities it starts
 * itself until it starts no more. Each screen's visible text is printed and its screenshot written
 * under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandIns.start();
        try {
            AppHost.startProviders();
            ActivityController<? extends Activity> screen = AppHost.launch();
            for (int i = 1; screen != null; i++) {
                AppHost.show(screen.get(), i + "-" + screen.get().getClass().getSimpleName());
                screen = AppHost.next(screen, Duration.ofSeconds(10));
            }
        } finally {
            StandIns.stop();
        }
    }
}

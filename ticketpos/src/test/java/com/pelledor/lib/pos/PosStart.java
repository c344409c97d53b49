/*
 * Renders the pos MainActivity to a PNG and prints its visible texts, for a person to look at
 * rather than to assert anything.
 */
package com.pelledor.lib.pos;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The README's start of the pos display test: opens its screen and shows what it holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosStart {
    @Test
    public void start() throws Exception {
        // Creates the display's serial device before the activity starts; the returned file is not
        // used here.
        Host.device("/dev/ttyS1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File png = new File("target/screens/pos.png");
        // 800 by 480 pixels; the path is relative to the working directory of the test run.
        Host.png(activity, png, 800, 480);
        System.out.println("SCREEN pos.MainActivity (" + png.getAbsolutePath() + "):\n" + Host.texts(activity));
    }
}

package com.pelledor.lib.ticketpos;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The README's start of the ticket point of sale: opens LoadingActivity and shows what it holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketposStart {
    @Test
    public void start() throws Exception {
        Host.device("/dev/ttyS1");
        Host.device("/dev/ttyS3");
        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        File png = new File("target/screens/loading.png");
        Host.png(activity, png, 1024, 600);
        System.out.println("SCREEN LoadingActivity (" + png.getAbsolutePath() + "):\n" + Host.texts(activity));
    }
}

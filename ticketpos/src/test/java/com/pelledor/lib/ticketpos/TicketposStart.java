/*
 * Boots the app once under Robolectric against a folder under target, then records the login
 * screen. start() builds a Run over that folder and lets queued work settle for two passes. It
 * then renders the login activity to a 1280 by 800 PNG, prints its visible texts, and prints the
 * row counts of the Person, Station and Ticket tables, which it reads through DBHelper.
 */
package com.pelledor.lib.ticketpos;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/**
 * The README's start of the ticket point of sale: the host set-up and the stand-ins come up, LoadingActivity
 * runs its steps (the SD card is target/sdcard), and the login screen shows. With -Doffline=true the Wi-Fi is
 * down and the tables come from the CSV backups.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketposStart {
    @Test
    public void start() throws Exception {
        File sd = new File("target/sdcard").getAbsoluteFile();
        sd.mkdirs();
        // Run's second argument is true unless the offline system property is set, so a plain run
        // starts online. Boolean.getBoolean reads a system property by name, not the literal
        // string.
        Run run = new Run(sd, !Boolean.getBoolean("offline"));
        LoginActivity login = run.start();
        Run.pass(2);
        show(login, "login");
        System.out.println("Person, Station and Ticket rows: " + count(run, "Person") + ", "
                + count(run, "Station") + ", " + count(run, "Ticket"));
    }

    static int count(Run run, String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(new DBHelper(run.app).getReadableDatabase(), table);
    }

    static void show(Activity activity, String name) throws Exception {
        File png = new File("target/screens/" + name + ".png");
        Host.png(activity, png, 1280, 800);
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + " (" + png.getAbsolutePath() + "):\n"
                + Host.texts(activity));
    }
}

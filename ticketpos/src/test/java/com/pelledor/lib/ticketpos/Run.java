/*
 * Sets up one run of the point of sale and offers the steps a user takes through it. The
 * constructor prepares the SD folder, the serial devices, the network state, the servers and
 * deviceinfo.txt. workspace() then goes from LoadingActivity through login to the workspace,
 * writing the CSV backups first when offline. Every step that hands work to the app ends in pass,
 * which moves the Robolectric main looper on and sleeps briefly so the app's own threads can run.
 * message and press act on whichever dialog was shown last.
 */
package com.pelledor.lib.ticketpos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import server.TicketServer;

/** Runs the point of sale from its start as a user would, with the host set-up and the stand-ins. */
final class Run {
    /**
     * Tests read the day totals, the update flag and the backup path straight from this
     * application object.
     */
    final GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
    final File sd;
    final boolean online;
    final TicketServer server;

    /**
     * The SD card at sd, the devices, the network (Wi-Fi up or down), the servers, deviceinfo.txt. Offline,
     * the server address in deviceinfo.txt is one that nothing answers on, as no server can be reached then.
     */
    Run(File sd, boolean online) throws Exception {
        this.sd = sd;
        this.online = online;
        // Both properties are set before anything starts. Clearing usb.dir means no USB folder is
        // offered unless a test sets one, as SettingFragmentTest does.
        System.setProperty("sd.dir", sd.getPath());
        System.clearProperty("usb.dir");
        // The other tests read ttyS1 as the customer display and ttyS3 as the printer.
        Host.device("/dev/ttyS1");
        Host.device("/dev/ttyS3");
        Host.ping();
        Host.network(app, online);
        server = Host.servers();
        File ticket = new File(Environment.getExternalStorageDirectory(), "Ticket");
        ticket.mkdirs();
        // The fields, as other tests show them changing, are: the machine number 001, the station
        // id and name, a flag, a counter that reads 4 after three sales, the 128 that the
        // brightness saved in settings replaces, and the server address.
        Files.write(new File(ticket, "deviceinfo.txt").toPath(),
                ("001;100001;中央車站;false;1;128;" + (online ? "127.0.0.1" : "127.0.0.2")).getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the main looper run for the given seconds, giving the app's threads real time as well. */
    static void pass(int seconds) throws InterruptedException {
        // Worked example: pass(2) runs 10 steps, which moves the looper clock 2 s while sleeping
        // only 0.4 s of real time.
        for (int i = 0; i < seconds * 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(40);
        }
    }

    /** Waits until the activity starts another one, then opens that one. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Gives the app up to 600 one-second passes to start the activity.
        for (int i = 0; i < 600; i++) {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            // Peeking first takes an intent off the queue only when it is the one awaited.
            if (intent != null && intent.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
                // The new activity is built from the same intent and taken through setup (create,
                // start, resume).
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            pass(1);
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The message of the dialog that shows last, after letting the looper run. */
    static String message() throws InterruptedException {
        pass(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has shown or the last one is closed, so callers can tell
        // that nothing is open.
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog that shows last. */
    static void press(int which) throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both framework and support-library AlertDialogs, because the app shows both. Any
        // other dialog type fails the cast.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        pass(1);
    }

    /** Types digits on the login keypad (1 and delete work by touch, the others by click). */
    static void type(LoginActivity login, String digits) {
        int[] keys = {R.id.bt0, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9};
        for (char c : digits.toCharArray()) {
            // '<' stands for the delete key. Digits index keys directly, so '7' finds R.id.bt7,
            // and any other character fails.
            View key = login.findViewById(c == '<' ? R.id.btdel : keys[c - '0']);
            if (c == '1' || c == '<') {
                // A down event followed by an up event at (1, 1) makes one complete touch.
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
                key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            } else {
                key.performClick();
            }
        }
    }

    /** Enters the account and the password on the keypad and presses login. */
    static void login(LoginActivity login, String account, String password) throws InterruptedException {
        login.findViewById(R.id.accounted).requestFocus();
        ((TextView) login.findViewById(R.id.accounted)).setText("");
        type(login, account);
        login.findViewById(R.id.passworded).requestFocus();
        type(login, password);
        login.findViewById(R.id.loginbt).performClick();
        pass(1);
    }

    /** The CSV backups of the tables on the SD card, as an earlier online start leaves them. */
    static void backups(File sd) throws Exception {
        File ticket = new File(sd, "Ticket");
        ticket.mkdirs();
        // Each file opens with a byte order mark. Person holds only seller 1001, Station holds two
        // stations, and Ticket holds two fares on route 101, the second at price 0.
        Files.write(new File(ticket, "Person.csv").toPath(),
                "\ufeffempid,name,password\n1001,王小明,5a7399f6c5858c59e323e79d66b0130c\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ticket, "Station.csv").toPath(),
                "\ufeffstationid,full_name,nick_name,valid,sale_ticket\n100001,中央車站,中央,1,1\n100002,北門站,北門,1,1\n"
                        .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ticket, "Ticket.csv").toPath(), ("\ufeffroute_id,route_name,sta1_id,origin,origin_seq,"
                + "sta2_id,destination,destination_seq,ticket_type,ticket_name,price,update_time,matrix_route_id,remark\n"
                + "101,101路,100001,中央,1,100002,北門,2,1,全票,30,2026/01/01 00:00:00,1010,null\n"
                + "101,101路,100001,中央,1,100003,南港,3,1,全票,0,2026/01/01 00:00:00,1010,null\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** From LoadingActivity's start through the seller 1001's login (offline from the CSV backups) to the workspace. */
    workspace workspace() throws Exception {
        // Offline login can read sellers only from these backups, so they must exist before
        // LoadingActivity starts.
        if (!online) {
            backups(sd);
        }
        LoginActivity login = start();
        login(login, "1001", "1234");
        workspace work = next(login, workspace.class);
        // The extra pass lets the workspace show its fragments before tests look them up.
        pass(1);
        return work;
    }

    /** From LoadingActivity's start to the login screen. */
    LoginActivity start() throws InterruptedException {
        return next(Robolectric.buildActivity(LoadingActivity.class).setup().get(), LoginActivity.class);
    }
}

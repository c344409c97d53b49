/*
 * Runs the loading screen through to the login screen in three setups: online with server data,
 * offline from CSV backups, and with the SD card or printer missing. Each status TextView turns
 * blue when its check passes and red when it fails. rows counts a table through DBHelper.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the app's database through DBHelper and counts a table's rows with queryNumEntries.
     */
    static long rows(GlobalVariable app, String table) {
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void onlineStartLoadsTheServersTablesAndOpensLogin() throws Exception {
        // Online, the tables come from the server, whose lists give the expected counts.
        Run run = new Run(folder.getRoot(), true);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Run.next(loading, LoginActivity.class);

        // All six checks, from SD to data, passed.
        for (int id : new int[] {R.id.sd, R.id.printer, R.id.wifi, R.id.version, R.id.server, R.id.data}) {
            assertEquals(Color.BLUE, ((TextView) loading.findViewById(id)).getCurrentTextColor());
        }
        // Loading creates these folders under Ticket on the SD path.
        for (String dir : new String[] {"History", "Unupload", "Log", "Work"}) {
            assertTrue(dir, new File(folder.getRoot(), "Ticket/" + dir).isDirectory());
        }
        assertEquals(run.server.stations.length(), rows(run.app, "Station"));
        assertEquals(run.server.fares.length(), rows(run.app, "Ticket"));
        assertEquals(run.server.sellers.size(), rows(run.app, "Person"));
        assertEquals("001", run.app.getMachine_no());
        assertEquals("中央車站", run.app.getStation_name());
        assertTrue(run.app.isHaveprinter());
        // the update check read the server's TTS.txt, and with the same version downloads nothing
        File ticket = new File(Environment.getExternalStorageDirectory(), "Ticket");
        assertTrue(new File(ticket, "TTS.txt").exists());
        assertFalse(new File(ticket, "TTS_1.165.apk").exists());
        // the login screen backs the tables up as CSV files
        Run.pass(2);
        String person = new String(Files.readAllBytes(new File(folder.getRoot(), "Ticket/Person.csv").toPath()),
                StandardCharsets.UTF_8);
        // The CSV starts with a UTF-8 byte order mark, then the header, then the first seller.
        assertTrue(person, person.startsWith("\ufeffempid,name,password\n1001,"));
    }

    @Test
    public void offlineStartRestoresTheCsvBackupsAndWritesDeviceinfo() throws Exception {
        // Offline, the tables can only come from the CSV backups that Run.backups writes.
        Run run = new Run(folder.getRoot(), false);
        File deviceinfo = new File(Environment.getExternalStorageDirectory(), "Ticket/deviceinfo.txt");
        // Removed first, so the file checked at the end is the one this start wrote.
        deviceinfo.delete();
        Run.backups(folder.getRoot());
        // a fare whose last field, the remark, is empty
        Files.write(new File(folder.getRoot(), "Ticket/Ticket.csv").toPath(),
                "101,101路,100001,中央,1,100004,東山,4,1,全票,40,2026/01/01 00:00:00,1010,\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // a device with no Ethernet
        shadowOf((ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Run.next(loading, LoginActivity.class);

        // Row counts as loaded from the backups.
        assertEquals(1, rows(run.app, "Person"));
        assertEquals(2, rows(run.app, "Station"));
        assertEquals(2, rows(run.app, "Ticket"));
        // With no network, wifi and data both show red.
        assertEquals(Color.RED, ((TextView) loading.findViewById(R.id.wifi)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) loading.findViewById(R.id.data)).getCurrentTextColor());
        // The device info line as it is written with no network information.
        assertEquals(";;;false;1;0;", new String(Files.readAllBytes(deviceinfo.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void withoutSdCardOrPrinterTheDialogsRetry() throws Exception {
        new Run(folder.getRoot(), true);
        // Without sd.dir the SD check fails and its dialog appears.
        System.clearProperty("sd.dir");
        Host.device("/dev/ttyS3").delete();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertEquals("請檢查SD卡", Run.message());
        assertEquals(Color.RED, ((TextView) loading.findViewById(R.id.sd)).getCurrentTextColor());

        System.setProperty("sd.dir", folder.getRoot().getPath());
        // A retry with sd.dir restored passes the SD check and stops at the printer.
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("請檢查印票機", Run.message());
        assertEquals(Color.RED, ((TextView) loading.findViewById(R.id.printer)).getCurrentTextColor());

        Host.device("/dev/ttyS3");
        // Retries up to three times while the printer message is still shown, now that the device
        // exists again.
        for (int i = 0; i < 3 && "請檢查印票機".equals(Run.message()); i++) {
            Run.press(DialogInterface.BUTTON_POSITIVE);
        }
        Run.next(loading, LoginActivity.class);
        assertEquals(Color.BLUE, ((TextView) loading.findViewById(R.id.printer)).getCurrentTextColor());
    }
}

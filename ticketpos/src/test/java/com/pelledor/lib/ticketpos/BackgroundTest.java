/*
 * Exercises the app's background work through the Run harness. The tests cover the machine-status
 * posts and the connection icon they drive, the upload of records queued while offline, and the
 * version check that starts the updater. They also cover log zipping and upload with history
 * pruning, attaching and detaching a USB printer, and the record format shared by httpthread and
 * decode. Each test builds a Run over a fresh temporary folder, changes files or server state and
 * lets the app work. It then reads back the server's recorded calls or the files left behind.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import print.Print;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Formats today's date moved back by amount units of the Calendar field, in the default time
     * zone. For example, daysAgo("yyyyMMdd", Calendar.MONTH, 7) names the history file of seven
     * months back.
     */
    static String daysAgo(String pattern, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.add(field, -amount);
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /**
     * Collects the ticket_id of each recorded call in order; a call without one makes getString
     * throw and fails the test.
     */
    static List<String> ids(List<JSONObject> calls) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject call : calls) {
            ids.add(call.getString("ticket_id"));
        }
        return ids;
    }

    @Test
    public void statusIsSentWithTheDaysTotalsAndItsAnswersDriveTheIcon() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        // This is today's history file, so the status reports these rows as the day's totals.
        File history = new File(run.sd, "Ticket/History/" + SaleFragmentTest.today("yyyyMMdd") + ".csv");
        history.getParentFile().mkdirs();
        // Two unrefunded rows at 30 and 45 give the 75 and the ticket count of 2 checked below.
        Files.write(history.toPath(), ("header\n25121500100011,101,中央,北門,,30,t,王小明,001,中央車站,未退票\n"
                + "25121500100029,101,中央,南港,,45,t,王小明,001,中央車站,未退票\n").getBytes(StandardCharsets.UTF_8));
        // Counts the posts made before the workspace opens, so only later posts are searched.
        int posts = run.server.calls("MachineStatus").size();
        workspace work = run.workspace();
        JSONObject status = null;
        for (JSONObject post : run.server.calls("MachineStatus").subList(posts, run.server.calls("MachineStatus").size())) {
            // The last post carrying 75 wins; if none does, status stays null and the next line
            // fails.
            if (post.getInt("ticket_money") == 75) {
                status = post;
            }
        }
        assertEquals("001", status.getString("machine_no"));
        assertEquals("100001", status.getString("sta_id"));
        assertEquals(2, status.getInt("ticket_amount"));
        assertEquals("V1.165", status.getString("soft_version"));
        // After answered posts the status reads 0.
        assertEquals(0, run.app.getStatus());

        // five misses show as disconnected; the thread's next answer, at most 30 s later, connects again
        run.app.setStatus(5);
        Run.pass(1);
        assertEquals(R.drawable.no_connecting, WorkspaceTest.icon(work));
        // Polls once a second, at most 40 times, which gives margin over the 30 s the thread may
        // take to set 0 again.
        for (int i = 0; i < 40 && run.app.getStatus() != 0; i++) {
            Thread.sleep(1000);
        }
        Run.pass(1);
        assertEquals(R.drawable.connecting, WorkspaceTest.icon(work));
    }

    @Test
    public void recordsQueuedOfflineReachTheServerOnceItIsBack() throws Exception {
        // Offline run, so the sale and the refund can only be queued.
        Run run = new Run(folder.getRoot(), false);
        workspace work = run.workspace();
        String id = RefundFragmentTest.sold(run, work, 1).get(0)[0];
        // The refund screen is given the ticket id without its first six characters.
        RefundFragmentTest.refund(work, id.substring(6), true);
        // One queued file of 92 bytes, twice the 46 that the decode test passes for one record:
        // the sale and its cancel.
        assertEquals(92, new File(run.sd, "Ticket/Unupload").listFiles()[0].length());
        // The offline login is queued too, in the app's files directory.
        assertTrue(LoginActivityTest.read(new File(run.app.getFilesDir(), "temp.txt")).startsWith("Login;1001;"));
        // Removing the ticket from the server's store means the record checked below is the one
        // sent from the queue.
        run.server.tickets.remove(id);
        // the backup copies are gone: the queued records are sent all the same
        for (File copy : new File(run.app.getBackuppath()).listFiles()) {
            copy.delete();
        }
        // Call counts are taken now, so only the calls of the restarted app are examined.
        int inserts = run.server.calls("TicketInsert").size();
        int cancels = run.server.calls("TicketCancel").size();
        int logins = run.server.calls("Login").size();

        // A second Run over the same storage starts the app online.
        new Run(run.sd, true).start();
        Run.pass(3);
        assertTrue(ids(run.server.calls("TicketInsert").subList(inserts, run.server.calls("TicketInsert").size())).contains(id));
        assertTrue(ids(run.server.calls("TicketCancel").subList(cancels, run.server.calls("TicketCancel").size())).contains(id));
        JSONObject sent = run.server.tickets.get(id);
        assertEquals("100002", sent.getString("sta2_id"));
        assertEquals("1001", sent.getString("seller_id"));
        // The queued login is replayed as the first Login call after the restart.
        assertEquals("1001", run.server.calls("Login").get(logins).getString("id"));
        // Everything queued is cleared once sent: the records, their backups and temp.txt.
        assertEquals(0, new File(run.sd, "Ticket/Unupload").list().length);
        assertEquals(0, new File(run.app.getBackuppath()).list().length);
        assertFalse(new File(run.app.getFilesDir(), "temp.txt").exists());
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheUpdater() throws Exception {
        File tts = new File(System.getProperty("www.dir"), "AutoUpdata/TTS.txt");
        byte[] current = Files.readAllBytes(tts.toPath());
        File apk = new File(tts.getParentFile(), "TTS_9.5.apk");
        try {
            // Version 9.5, higher than the app's own, with the apk link the app will fetch.
            Files.write(tts.toPath(), ("Ver;9.5\nFile;http://www.ticketserver.example/AutoUpdata/TTS_9.5.apk\n"
                    + "UpdateDate;2026/01/01 00:00:00\n").getBytes(StandardCharsets.UTF_8));
            // The apk's bytes are plain text, so the download can be compared as a string.
            Files.write(apk.toPath(), "package 9.5".getBytes(StandardCharsets.UTF_8));
            Run run = new Run(folder.getRoot(), true);
            run.start();
            // The apk is saved under Ticket in external storage, not under the run's folder.
            String path = Environment.getExternalStorageDirectory() + "/Ticket/TTS_9.5.apk";
            assertEquals("package 9.5", LoginActivityTest.read(new File(path)));
            Intent updater = null;
            // Drains every started service and keeps the last one in the updater's package.
            for (Intent started = shadowOf(run.app).getNextStartedService(); started != null;
                    started = shadowOf(run.app).getNextStartedService()) {
                if (started.getComponent().getPackageName().equals("com.pelledor.lib.ttsupdata")) {
                    updater = started;
                }
            }
            assertNotNull(updater);
            // The updater gets the action and the saved apk's path as extras.
            assertEquals("updata", updater.getStringExtra("type"));
            assertEquals(path, updater.getStringExtra("apk"));
        } finally {
            Files.write(tts.toPath(), current);
            apk.delete();
        }
    }

    @Test
    public void earlierLogsAreZippedUploadedAndPrunedWithOldHistory() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        File log = new File(run.sd, "Ticket/Log");
        File history = new File(run.sd, "Ticket/History");
        log.mkdirs();
        history.mkdirs();
        String yesterday = daysAgo("yyyy-MM-dd", Calendar.DATE, 1) + ".txt";
        Files.write(new File(log, yesterday).toPath(), "an earlier day's log\n".getBytes(StandardCharsets.UTF_8));
        // History seven months old is to be deleted and history five months old kept, so the
        // cutoff lies between the two.
        String old = daysAgo("yyyyMMdd", Calendar.MONTH, 7) + ".csv";
        String recent = daysAgo("yyyyMMdd", Calendar.MONTH, 5) + ".csv";
        Files.write(new File(history, old).toPath(), "header\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(history, recent).toPath(), "header\n".getBytes(StandardCharsets.UTF_8));
        run.start();
        // Waits up to 20 passes for isIsftp to turn true.
        for (int i = 0; i < 20 && !run.app.isIsftp(); i++) {
            Run.pass(1);
        }

        // The upload path is TTS/LOG/<machine>/<yyyyMM>/<machine>_<yyyyMMdd>.zip, machine 001
        // here, dated today even though the log is yesterday's.
        File zip = new File(System.getProperty("ftp.dir"), "TTS/LOG/001/" + SaleFragmentTest.today("yyyyMM") + "/001_"
                + SaleFragmentTest.today("yyyyMMdd") + ".zip");
        try (ZipFile uploaded = new ZipFile(zip)) {
            assertArrayEquals("an earlier day's log\n".getBytes(StandardCharsets.UTF_8),
                    uploaded.getInputStream(uploaded.getEntry(yesterday)).readAllBytes());
        }
        assertFalse(new File(log, yesterday).exists());
        // The local zip built under Ticket is removed after upload, as is the log it holds.
        assertFalse(new File(run.sd, "Ticket/001_" + SaleFragmentTest.today("yyyyMMdd") + ".zip").exists());
        assertFalse(new File(history, old).exists());
        assertTrue(new File(history, recent).exists());
    }

    @Test
    public void aUsbPrinterIsOpenedWhenAttachedAndClosedWhenDetached() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        // Without the serial printer device, the only printer the app can find is the USB one.
        Host.device("/dev/ttyS3").delete();
        UsbDevice printer = Host.usbPrinter(run.app, "/dev/bus/usb/001/002");
        run.start();
        assertTrue(run.app.isHaveprinter());
        // Port 1 is what the app records for the USB printer, and one status byte comes back while
        // it is open.
        assertEquals(1, run.app.getPrinterport());
        assertEquals(1, Print.GetRealTimeStatus((byte) 1).length);

        // Detach is delivered as the system broadcast, with the same device in its extra.
        run.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        Run.pass(1);
        assertFalse(run.app.isHaveprinter());
        // After detach the status read returns no bytes.
        assertEquals(0, Print.GetRealTimeStatus((byte) 1).length);
    }

    @Test
    public void decodeReadsBackTheSaleAndCancelRecordsThatHttpthreadWrites() throws Exception {
        // Only the app object is needed; its storage is pointed at the temp folder for the queue
        // files.
        GlobalVariable app = new Run(folder.getRoot(), false).app;
        app.setSdpath(folder.getRoot().getPath());
        new File(folder.getRoot(), "Ticket/Unupload").mkdirs();
        // httpthread takes an activity, and a LoginActivity is enough here to call its record
        // writers directly.
        httpthread http = new httpthread(Robolectric.buildActivity(LoginActivity.class).setup().get());
        HashMap<String, String> sale = new HashMap<>();
        sale.put("route_id", "101");
        sale.put("sta1_id", "100001");
        sale.put("sta2_id", "200001");
        sale.put("ticket_type", "2");
        sale.put("price", "340");
        sale.put("id", "1002");
        sale.put("machine_no", "012");
        sale.put("agency", "true");
        // The cancel below has the same ticket id, a later time, station 100003 and agency false,
        // so each decoded field can be traced to one call.
        http.saveinsertunupload("26121501200071", sale, "100001", "2026-12-15 08:30:05");
        http.savecancelunupload("26121501200071", "2026-12-15 09:00:00", "1002", "012", "100003", false, "340");

        // Both writes land in the one queue file.
        byte[] records = Files.readAllBytes(new File(folder.getRoot(), "Ticket/Unupload").listFiles()[0].toPath());
        decode decode = new decode(app);
        // dataReceive splits the bytes into records in datalist; decode then fills the getters
        // from one record.
        decode.dataReceive(records, records.length);
        assertEquals(2, decode.datalist.size());
        decode.decode(decode.datalist.get(0));
        // Type 1 marks the sale and 0 the cancel, as the two decodes show.
        assertEquals(1, decode.getType());
        assertEquals("26121501200071", decode.getTicket_id());
        assertEquals("101", decode.getRoute_id());
        assertEquals("200001", decode.getSta2_id());
        assertEquals("2", decode.getTicket_type());
        assertEquals("340", decode.getPrice());
        assertEquals("2026-12-15 08:30:05", decode.getSale_time());
        assertEquals("1002", decode.getSeller_id());
        assertEquals("012", decode.getMachine_no());
        assertEquals("100001", decode.getSta_id());
        assertTrue(decode.isAgency());
        decode.decode(decode.datalist.get(1));
        assertEquals(0, decode.getType());
        assertEquals("26121501200071", decode.getTicket_id());
        assertEquals("2026-12-15 09:00:00", decode.getSale_time());
        // The cancel's station, not the sale's, is read back.
        assertEquals("100003", decode.getSta_id());
        assertFalse(decode.isAgency());

        // Flips the low bit of a byte inside the first record; with only its 46 bytes offered,
        // that record is rejected and nothing is listed.
        records[10] ^= 1;
        decode = new decode(app);
        decode.dataReceive(records, 46);
        assertEquals(0, decode.datalist.size());
    }
}

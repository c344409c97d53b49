/*
 * Opens the settings tab of the workspace and checks what its buttons do. Saving writes brightness
 * and station into deviceinfo.txt and sends MachineChangeStation. A password change reaches the
 * server and Person.csv, the printer test prints, and an update reloads data from the server or,
 * offline, from a USB folder. Offline, a station change goes to temp.txt instead of being sent,
 * and the password cannot change. Server calls are counted before each action, and any server data
 * a test changes is put back in a finally block.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static SettingFragment setting(workspace work) throws Exception {
        // The pass lets the settings fragment appear before it is looked up by its tag.
        work.findViewById(R.id.setbt).performClick();
        Run.pass(1);
        return (SettingFragment) work.getFragmentManager().findFragmentByTag("setting");
    }

    static void type(SettingFragment setting, String digits) {
        // Focusing the password field makes the keypad digits land there. The keypad order matches
        // the refund tab, so '0' presses number[9].
        setting.password.requestFocus();
        for (char c : digits.toCharArray()) {
            setting.number[c == '0' ? 9 : c - '1'].performClick();
        }
    }

    static String message(workspace work) {
        return ((TextView) work.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void brightnessAndStationAreSavedShownAndSent() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        SettingFragment setting = setting(work);
        assertEquals("001-", setting.infotv.getText().toString());
        assertEquals("1.165 ", setting.vertv.getText().toString());
        setting.seekBar.setProgress(100);
        // Brightness is the progress over 255, so 100 gives about 0.392.
        assertEquals(100 / 255f, work.getWindow().getAttributes().screenBrightness, 0.001);
        setting.stopsp.setSelection(1);
        Run.pass(1);
        // Counting first means only the call made by this save is checked.
        int changes = run.server.calls("MachineChangeStation").size();
        setting.savebt.performClick();
        Run.pass(1);

        // Station 100002 and brightness 100 replace 100001 and 128, and the other fields are
        // unchanged.
        assertEquals("001;100002;北門站;false;1;100;127.0.0.1", LoginActivityTest.read(
                new File(Environment.getExternalStorageDirectory(), "Ticket/deviceinfo.txt")));
        assertEquals("北門站 : 王小明  ", ((TextView) work.findViewById(R.id.name)).getText().toString());
        List<JSONObject> sent = run.server.calls("MachineChangeStation");
        assertEquals(changes + 1, sent.size());
        assertEquals("100002", sent.get(changes).getString("sta_id"));
        assertEquals("1001", sent.get(changes).getString("updater"));
    }

    @Test
    public void aPasswordIsChangedOnTheServerAndThePersonBackupFollows() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        // The server's stored hash is kept so that the finally block can restore it even when an
        // assertion fails.
        String old = run.server.sellers.get("1002").getString("password");
        try {
            LoginActivity login = run.start();
            // Logs in as 1002 directly, because workspace() always uses 1001.
            Run.login(login, "1002", "5678");
            workspace work = Run.next(login, workspace.class);
            Run.pass(1);
            SettingFragment setting = setting(work);
            // Types the current password, 5678, first.
            type(setting, "5678");
            setting.savebt.performClick();
            Run.pass(1);
            // the same password: a dialog whose emptied message and button leave nothing to press
            assertEquals("", Run.message());
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
            for (int i = 0; i < 4; i++) {
                // Four presses of del remove the four digits typed.
                setting.del.performClick();
            }
            type(setting, "2468");
            setting.savebt.performClick();
            assertEquals("是否確認修改密碼?", Run.message());
            // the dialog's emptied button texts leave its buttons hidden; the press is the app's own handler
            Run.press(DialogInterface.BUTTON_POSITIVE);
            Run.pass(2);
            // new_password must be LoginActivity.md5 of the digits typed, and old_password must be
            // the hash the server held.
            String hash = new LoginActivity().md5("2468");
            JSONObject sent = run.server.calls("ModifyPassword").get(run.server.calls("ModifyPassword").size() - 1);
            assertEquals(old, sent.getString("old_password"));
            assertEquals(hash, sent.getString("new_password"));
            assertEquals("成功", message(work));
            // The backup row for 1002 now carries the new hash.
            assertTrue(LoginActivityTest.read(new File(folder.getRoot(), "Ticket/Person.csv")).contains("1002,李美華," + hash));
        } finally {
            run.server.sellers.get("1002").put("password", old);
        }
    }

    @Test
    public void offlineThePasswordCannotChangeAndTheStationChangeIsQueued() throws Exception {
        Run run = new Run(folder.getRoot(), false);
        workspace work = run.workspace();
        SettingFragment setting = setting(work);
        setting.stopsp.setSelection(1);
        Run.pass(1);
        type(setting, "2468");
        setting.savebt.performClick();
        // Offline, the app refuses the password change with a message.
        assertEquals("目前無網路 無法修改密碼!!", Run.message());
        // The queued line holds the command, the new station id, a flag and the updater.
        assertTrue(LoginActivityTest.read(new File(folder.getRoot(), "Ticket/temp.txt"))
                .contains("MachineChangeStation;;100002;false;1001\n"));
    }

    @Test
    public void thePrinterTestPrintsAndShowsTheTotal() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        SettingFragment setting = setting(work);
        File printer = Host.device("/dev/ttyS3");
        File display = Host.device("/dev/ttyS1");
        // The length before printing lets printed read only the new output.
        long before = printer.length();
        setting.printbt.performClick();
        Run.pass(1);
        assertTrue(ChangeFragmentTest.printed(printer, before).contains("123456-789ABCDEF"));
        // The test print also sends a fixed total to the display.
        assertTrue(SaleFragmentTest.read(display).endsWith("\u001BQB               $-999\r"));
    }

    static void updated(Run run) throws Exception {
        // Waits at most 60 passes while the app's update flag stays set, and returns without
        // failing if it never clears.
        for (int i = 0; i < 60 && run.app.isIsupdata(); i++) {
            Run.pass(1);
        }
    }

    @Test
    public void dataIsUpdatedFromTheServerOrOfflineFromAUsbStick() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        File backup = new File(folder.getRoot(), "Ticket/Ticket.csv");
        // Deleting the backup means its reappearance proves the update rewrote it.
        backup.delete();
        SettingFragment setting = setting(work);
        int stops = setting.stopsp.getCount();
        run.server.stations.put(new JSONObject("{\"id\":\"100005\",\"full_name\":\"新站\",\"nick_name\":\"新\",\"valid\":true,\"sale_ticket\":true}"));
        try {
            setting.updatabt.performClick();
            updated(run);
        } finally {
            // Removes the last element, the station added above, even when the update fails.
            run.server.stations.remove(run.server.stations.length() - 1);
        }
        assertTrue(LoginActivityTest.read(backup).startsWith("\ufeffroute_id,route_name,sta1_id,"));
        // The update stores one Ticket row per fare on the server.
        assertEquals(run.server.fares.length(), LoadingActivityTest.rows(run.app, "Ticket"));
        // the new station is offered
        Run.pass(1);
        assertEquals(stops + 1, setting.stopsp.getCount());

        // With the network down, the update falls back to the USB folder.
        Host.network(run.app, false);
        File usb = folder.newFolder("usb");
        Run.backups(usb);
        System.setProperty("usb.dir", usb.getPath());
        setting.updatabt.performClick();
        updated(run);
        // The two fare lines of Run.backups yield one Ticket row, its one seller one Person row,
        // and its two stations two spinner entries.
        assertEquals(1, LoadingActivityTest.rows(run.app, "Ticket"));
        assertEquals(1, LoadingActivityTest.rows(run.app, "Person"));
        Run.pass(1);
        assertEquals(2, setting.stopsp.getCount());
        // The SD backup now matches the USB copy line for line.
        assertEquals(Files.readAllLines(new File(usb, "Ticket/Ticket.csv").toPath(), StandardCharsets.UTF_8),
                Files.readAllLines(backup.toPath(), StandardCharsets.UTF_8));
        // Cleared so that nothing after this test sees the folder; the Run constructor clears it
        // as well.
        System.clearProperty("usb.dir");
    }
}

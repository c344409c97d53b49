/*
 * Checks the data-send page in settings. It copies queued records, or a span of history files, to
 * a USB stick and can clear the queue. The stick is the folder named in the usb.dir property; when
 * the property is unset, no stick is found. sent polls the settings message until a final state
 * appears.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatasendFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stops on the finished message, the no-USB message or the end-date error, and gives up after
     * 100 passes.
     */
    static void sent(workspace work) throws Exception {
        for (int i = 0; i < 100 && !SettingFragmentTest.message(work).matches("傳送結束|未偵測到USB.*|結束日期.*"); i++) {
            Run.pass(1);
        }
    }

    @Test
    public void queuedRecordsAndHistoryGoToTheStickThenTheQueueIsCleared() throws Exception {
        Run run = new Run(folder.getRoot(), false);
        workspace work = run.workspace();
        // An offline sale, so a queued record and a history file exist.
        SaleFragmentTest.sell(work, 0, 0, 1);
        SettingFragmentTest.setting(work).databt.performClick();
        Run.pass(1);
        DatasendFragment page = (DatasendFragment) work.getFragmentManager().findFragmentByTag("datasend");

        page.sendbt.performClick();
        // Sending with nothing ticked only prompts.
        assertEquals("請勾選要傳送之資料", Run.message());
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        page.radioGroup.check(R.id.cknoupdata);
        page.sendbt.performClick();
        sent(work);
        // With usb.dir unset, no stick is found.
        assertEquals("未偵測到USB 請重新操作!!", SettingFragmentTest.message(work));

        File usb = folder.newFolder("usb");
        // Set inside try and cleared in finally, so later tests find no stick.
        System.setProperty("usb.dir", usb.getPath());
        try {
            page.sendbt.performClick();
            // a second press while the first send runs sends nothing twice
            page.sendbt.performClick();
            sent(work);
            String dat = new File(run.sd, "Ticket/Unupload").list()[0];
            File copy = new File(usb, "Ticket/Unupload/" + dat);
            assertArrayEquals(Files.readAllBytes(new File(run.sd, "Ticket/Unupload/" + dat).toPath()),
                    Files.readAllBytes(copy.toPath()));
            // md5.txt holds one name;hash line per copied file. Here there is exactly one, which
            // also shows the second press copied nothing more.
            assertEquals(dat + ";" + page.ckmd5(copy) + "\n",
                    LoginActivityTest.read(new File(usb, "Ticket/Unupload/md5.txt")));

            page.radioGroup.check(R.id.ckhis);
            Run.pass(1);
            // An end year one before the start year must be refused.
            page.endyear.setSelection(page.startyear.getSelectedItemPosition() - 1);
            Run.pass(1);
            page.sendbt.performClick();
            sent(work);
            assertEquals("結束日期不得早於起始日期 請重新操作!!", SettingFragmentTest.message(work));
            // the end date offered is yesterday; today's sales are sent up to today
            String csv = new File(run.sd, "Ticket/History").list()[0];
            page.endyear.setSelection(page.startyear.getSelectedItemPosition());
            // History names are yyyyMMdd.csv, so chars 4–6 are the month and 6–8 the day; month 03
            // selects index 2.
            page.startmonth.setSelection(Integer.parseInt(csv.substring(4, 6)) - 1);
            Run.pass(1);
            // Day index 0 is the first of the month, so the range runs from the 1st to the file's
            // day.
            page.startday.setSelection(0);
            page.endday.setSelection(Integer.parseInt(csv.substring(6, 8)) - 1);
            page.sendbt.performClick();
            sent(work);
            assertArrayEquals(Files.readAllBytes(new File(run.sd, "Ticket/History/" + csv).toPath()),
                    Files.readAllBytes(new File(usb, "Ticket/History/" + csv).toPath()));
        } finally {
            System.clearProperty("usb.dir");
        }

        // Clearing asks first, then empties both the queue and its backups.
        page.clearbt.performClick();
        assertEquals("是否要清除所有未上傳資料??", Run.message());
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, new File(run.sd, "Ticket/Unupload").list().length);
        assertEquals(0, new File(run.app.getBackuppath()).list().length);
        page.backbt.performClick();
        Run.pass(1);
        assertFalse(page.isAdded());
        assertTrue(work.getFragmentManager().findFragmentByTag("setting").isVisible());
    }
}

/*
 * Checks the shift-change screen: the summary columns after sales and a refund, its print and
 * logout, and the reprint of an archived shift. The change helper opens the screen from the
 * workspace. printed reads only the printer bytes written after a length taken beforehand.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ChangeFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Decodes as Big5 from offset from, so a length taken before a click yields just that click's
     * slip.
     */
    static String printed(File printer, long from) throws Exception {
        byte[] all = Files.readAllBytes(printer.toPath());
        return new String(all, (int) from, all.length - (int) from, Charset.forName("big5"));
    }

    /**
     * Returns null when no fragment with the tag change was added.
     */
    static ChangeFragment change(workspace work) throws Exception {
        work.findViewById(R.id.changebt).performClick();
        Run.pass(1);
        return (ChangeFragment) work.getFragmentManager().findFragmentByTag("change");
    }

    @Test
    public void theShiftSummaryIsShownPrintedAndPrintedWithLogout() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        // a morning shift (a login between 00:00 and 05:00 writes no shift name, and the summary cannot read that)
        Files.write(new File(folder.getRoot(), "Ticket/Work/1001.txt").toPath(),
                (SaleFragmentTest.today("yyyy-MM-dd") + " 08:00:00;早\n").getBytes(StandardCharsets.UTF_8));
        // Two tickets at 30 each, the first one refunded: 60 sold and -30 refunded.
        String id = RefundFragmentTest.sold(run, work, 2).get(0)[0];
        RefundFragmentTest.refund(work, id.substring(6), true);
        ChangeFragment change = change(work);
        // Three text views make the columns, and their lines align row by row.
        assertEquals("1010101路\n\n\n營收總額\n退票\n\n當班總營收\n", change.tvroute.getText().toString());
        assertEquals("張數\n2\n\n張數\n1\n\n-1\n", change.tvcount.getText().toString());
        // Amount column: 60 sold, -30 refunded and -30 as the shift total.
        assertEquals("金額\n60\n\n金額\n-30\n\n-30\n", change.tvmoney.getText().toString());

        File printer = Host.device("/dev/ttyS3");
        long before = printer.length();
        change.btprint.performClick();
        Run.pass(1);
        String slip = printed(printer, before);
        // The slip is passed as the assertion message, so a failure shows what was printed.
        assertTrue(slip, slip.contains("售票員: 1001王小明") && slip.contains("當班總營收") && slip.endsWith("[CUT]\n"));

        int logouts = run.server.calls("Logout").size();
        change.btlogout.performClick();
        Run.pass(1);
        assertEquals("是否登出售票機?", Run.message());
        // Confirming logout finishes the workspace, sends one Logout and empties the Work folder.
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(work.isFinishing());
        assertEquals(logouts + 1, run.server.calls("Logout").size());
        assertEquals(0, new File(folder.getRoot(), "Ticket/Work").list().length);
    }

    @Test
    public void anArchivedShiftOfTheDayIsFoundAndReprinted() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        String day = SaleFragmentTest.today("yyyy-MM-dd");
        // Archived shifts use ';' in place of ':' in the file name. The content is the shift line,
        // two fares of 30 and 45, and the logout time.
        File archive = new File(folder.getRoot(), "Ticket/1001/" + day + " 08;00;00.txt");
        Files.write(archive.toPath(), (day + " 08:00:00;早\n1010;101路;;30\n1010;101路;;45\nlogouttime;" + day
                + " 12:00:00\n").getBytes(StandardCharsets.UTF_8));
        change(work).btreprint.performClick();
        Run.pass(1);
        ReprintFragment reprint = (ReprintFragment) work.getFragmentManager().findFragmentByTag("reprint");
        reprint.spData.setSelection(5);
        reprint.search.performClick();
        Run.pass(1);
        // Two list entries, with the archived shift at position 1.
        assertEquals(2, reprint.listView.getAdapter().getCount());
        assertTrue(reprint.listView.getAdapter().getItem(1).toString().contains("08:00:00"));

        File printer = Host.device("/dev/ttyS3");
        long before = printer.length();
        // Clicking the entry asks for confirmation; the slip is printed after the positive press.
        reprint.listView.performItemClick(null, 1, 1);
        Run.pass(1);
        Run.press(DialogInterface.BUTTON_POSITIVE);
        String slip = printed(printer, before);
        assertTrue(slip, slip.contains("當班時間: " + day + " 08:00:00") && slip.contains("當班總營收"));

        // Back removes the reprint page and shows the change page again.
        reprint.back.performClick();
        Run.pass(1);
        assertFalse(reprint.isAdded());
        assertTrue(work.getFragmentManager().findFragmentByTag("change").isVisible());
    }
}

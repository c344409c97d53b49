/*
 * Sells tickets through the sale fragment and checks every place a sale lands: the display and
 * printer devices, today's History CSV, the server's TicketInsert calls, the day totals, the Work
 * file and deviceinfo.txt. The static helpers are shared with the refund and setting tests.
 * history reads today's rows, sell prints a one-stop sale, and read returns a device file byte for
 * byte. Offline, the sale is checked as a binary record that decode parses back into its fields.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SaleFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String today(String pattern) {
        // yyMMdd gives the date part of a ticket id, and yyyyMMdd gives the History and Unupload
        // file names.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static SaleFragment sale(workspace work) {
        // Returns null until the workspace has shown the sale tab.
        return (SaleFragment) work.getFragmentManager().findFragmentByTag("sale");
    }

    /** The rows of today's History file after its header. */
    static List<String[]> history(File sd) throws Exception {
        List<String> lines = Files.readAllLines(new File(sd, "Ticket/History/" + today("yyyyMMdd") + ".csv").toPath());
        List<String[]> rows = new ArrayList<>();
        // Starting at 1 skips the header. split(",") drops trailing empty fields, so a row can be
        // shorter than the header.
        for (String line : lines.subList(1, lines.size())) {
            rows.add(line.split(","));
        }
        return rows;
    }

    /** Sells count tickets of route button r to stop button s by printing without a list. */
    static void sell(workspace work, int r, int s, int count) throws Exception {
        SaleFragment sale = sale(work);
        sale.routebt[r].performClick();
        sale.stopbt[s].performClick();
        // The count starts at 1, and each countbt[2] press adds one, as shown by sell(work, 0, 2,
        // 2) adding two rows. A count below 2 presses nothing.
        for (int i = 1; i < count; i++) {
            sale.countbt[2].performClick();
        }
        sale.ticketprint.performClick();
        // Two seconds let printing, recording and sending finish before the caller checks.
        Run.pass(2);
    }

    static String read(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so escape sequences written to a device compare
        // exactly.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aListIsPrintedDisplayedRecordedAndSentThenASingleStop() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        // Baselines taken before selling; the asserts below check differences from them.
        int money = run.app.getDaytotalmoney();
        int tickets = run.app.getDaytotalticket();
        int inserts = run.server.calls("TicketInsert").size();
        File printer = Host.device("/dev/ttyS3");
        File display = Host.device("/dev/ttyS1");
        SaleFragment sale = sale(work);

        sale.routebt[0].performClick();
        assertEquals("101路", sale.routenametv.getText().toString());
        assertEquals("北門", sale.stopbt[0].getText().toString());
        // A stop that is added and then cleared leaves no total and no row.
        sale.stopbt[2].performClick();
        sale.ticketok.performClick();
        sale.ticketclear.performClick();
        assertEquals("", sale.totalmoneytv.getText().toString());
        sale.stopbt[0].performClick();
        sale.countbt[2].performClick();
        sale.countbt[2].performClick();
        sale.countbt[0].performClick();
        sale.countbt[3].performClick();
        sale.countbt[1].performClick();
        assertEquals("2", sale.ticketcounttv.getText().toString());
        sale.ticketok.performClick();
        sale.stopbt[1].performClick();
        sale.ticketok.performClick();
        // Worked example: two tickets to stop button 0 at 30 and one to stop button 1 give 105 = 2
        // × 30 + 45.
        assertEquals("105", sale.totalmoneytv.getText().toString());
        sale.ticketprint.performClick();
        assertTrue(read(display).endsWith("\u001BQATOTAL:\r\u001BQB                $105\r"));
        // a ticket added while the list prints waits for the next print
        sale.stopbt[0].performClick();
        sale.ticketok.performClick();
        Run.pass(2);
        // The single ticket left in the list shows that the print took only the earlier three.
        assertEquals(1, sale.ticketlist.size());
        sale.ticketclear.performClick();

        List<String[]> rows = history(folder.getRoot());
        assertEquals(3, rows.size());
        // 001 is the machine number that Run wrote into deviceinfo.txt.
        String prefix = today("yyMMdd") + "001";
        String[] stops = {"100002", "100002", "100003"};
        for (int i = 0; i < 3; i++) {
            String id = rows.get(i)[0];
            // Serials run 0001 to 0003 in sale order, followed by a check digit that ckid must
            // accept.
            assertEquals(prefix + "000" + (i + 1), id.substring(0, 13));
            assertTrue(id, new RefundFragment().ckid(id));
            assertEquals("未退票", rows.get(i)[10]);
            // The printed form splits the id after its date with a hyphen.
            assertTrue(read(printer).contains(id.substring(0, 6) + "-" + id.substring(6)));
            JSONObject sent = run.server.tickets.get(id);
            assertEquals("100001", sent.getString("sta1_id"));
            assertEquals(stops[i], sent.getString("sta2_id"));
            assertEquals("1001", sent.getString("seller_id"));
        }
        assertEquals(inserts + 3, run.server.calls("TicketInsert").size());
        assertEquals(money + 105, run.app.getDaytotalmoney());
        assertEquals(tickets + 3, run.app.getDaytotalticket());
        List<String> work1001 = Files.readAllLines(new File(folder.getRoot(), "Ticket/Work/1001.txt").toPath());
        assertEquals("1010;101路;;45", work1001.get(work1001.size() - 1));
        // After three tickets, the counter field of deviceinfo.txt has moved from 1 to 4.
        assertTrue(LoginActivityTest.read(new File(Environment.getExternalStorageDirectory(), "Ticket/deviceinfo.txt"))
                .startsWith("001;100001;中央車站;false;4;"));

        // Two more tickets to stop button 2: the display shows $120, so each costs 60. The total
        // rises by 105 + 120 = 225, and the serials go on to 0004 and 0005.
        sell(work, 0, 2, 2);
        assertTrue(read(display).endsWith("\u001BQB                $120\r"));
        assertEquals(5, history(folder.getRoot()).size());
        assertEquals(prefix + "0005", history(folder.getRoot()).get(4)[0].substring(0, 13));
        assertEquals(money + 225, run.app.getDaytotalmoney());
    }

    @Test
    public void offlineASaleIsQueuedAsARecordThatDecodeReadsBack() throws Exception {
        Run run = new Run(folder.getRoot(), false);
        workspace work = run.workspace();
        sell(work, 0, 0, 1);

        String id = history(folder.getRoot()).get(0)[0];
        String day = today("yyyyMMdd") + ".dat";
        byte[] record = Files.readAllBytes(new File(folder.getRoot(), "Ticket/Unupload/" + day).toPath());
        // One ticket makes one 46-byte record, and the backup path holds the same bytes.
        assertEquals(46, record.length);
        assertArrayEquals(record, Files.readAllBytes(new File(run.app.getBackuppath(), day).toPath()));
        decode decode = new decode(run.app);
        decode.dataReceive(record, record.length);
        // dataReceive splits the bytes into datalist, and decode fills the getters from one entry.
        decode.decode(decode.datalist.get(0));
        assertEquals(1, decode.getType());
        assertEquals(id, decode.getTicket_id());
        assertEquals("101", decode.getRoute_id());
        assertEquals("100001", decode.getSta1_id());
        assertEquals("100002", decode.getSta2_id());
        assertEquals("1", decode.getTicket_type());
        assertEquals("30", decode.getPrice());
        assertEquals("1001", decode.getSeller_id());
        assertEquals("001", decode.getMachine_no());

        // a stray byte before two records: both are read
        byte[] stream = new byte[1 + 2 * record.length];
        System.arraycopy(record, 0, stream, 1, record.length);
        System.arraycopy(record, 0, stream, 1 + record.length, record.length);
        decode = new decode(run.app);
        decode.dataReceive(stream, stream.length);
        // The leading byte is skipped, and both records are still found.
        assertEquals(2, decode.datalist.size());
        // a station number with 1 and 5 side by side reads back whole
        byte[] bcd = new httpthread(work).str2Bcd("100015");
        assertEquals("100015", decode.bcd2Str(bcd[0], bcd[1], bcd[2]));
    }
}

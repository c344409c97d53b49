/*
 * Drives the refund tab of the workspace through its keypad and checks what a refund leaves
 * behind: extra rows in today's History CSV, the day totals on the application, the last line of
 * the seller's Work file and the cancelled flag on the server. Tickets are first sold through
 * SaleFragmentTest.sell, and the helpers here rely on the rows that sale writes. The multi-ride
 * cases instead put a ticket straight into the server's map, or append a hand-made row to the
 * History file. Each test starts its own Run in a fresh temporary folder, online or offline.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefundFragmentTest {
    /**
     * Gives each test an empty SD card root, so History and Work files never carry over from one
     * test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens the refund tab, types the number on its keypad and presses ok. */
    static void refund(workspace work, String number, boolean today) throws Exception {
        // The one-second pass lets the tab's fragment appear before findFragmentByTag looks for
        // it.
        work.findViewById(R.id.refundbt).performClick();
        Run.pass(1);
        RefundFragment refund = (RefundFragment) work.getFragmentManager().findFragmentByTag("refund");
        refund.radioGroup.check(today ? R.id.cktoday : R.id.cknottoday);
        // Clearing first makes the keypad digits the whole number rather than an addition to an
        // earlier one.
        refund.ticketnumber.setText("");
        for (char c : number.toCharArray()) {
            // The keypad is ordered 1 to 9 and then 0, so '1' to '9' map to indexes 0 to 8 and '0'
            // maps to 9. For example, "3" presses number[2] and "0" presses number[9]. Only digits
            // may be passed.
            refund.number[c == '0' ? 9 : c - '1'].performClick();
        }
        refund.ok.performClick();
        // Two seconds give the lookup, the records and any dialog time to finish before the caller
        // checks.
        Run.pass(2);
    }

    static List<String[]> sold(Run run, workspace work, int count) throws Exception {
        // Route button 0 and stop button 0 sell at 30 each, as the refund tests assert.
        SaleFragmentTest.sell(work, 0, 0, count);
        return SaleFragmentTest.history(run.sd);
    }

    /** Enters an amount in the prompt that shows last and confirms it. */
    static void amount(String amount) throws Exception {
        // Precondition: the latest dialog is the amount prompt and holds an EditText somewhere in
        // its view tree, since find returns null otherwise.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(prompt.getWindow().getDecorView())).setText(amount);
        Run.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search in child order that returns the first EditText it meets, or null when the
     * tree has none.
     */
    private static android.view.View find(android.view.View view) {
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aSoldTicketIsRefundedOnceTodayOrOnAPickedDate() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        List<String[]> rows = sold(run, work, 2);
        // An id is 14 characters: six date digits, three machine digits, four serial digits and a
        // check digit. The keypad takes the eight characters after the date, hence substring(6).
        String first = rows.get(0)[0];
        String second = rows.get(1)[0];
        // Day totals before the refunds, so later asserts check only the change.
        int money = run.app.getDaytotalmoney();
        int tickets = run.app.getDaytotalticket();

        refund(work, first.substring(6), true);
        // The not-today option still finds a ticket that was sold today.
        refund(work, second.substring(6), false);
        rows = SaleFragmentTest.history(run.sd);
        // Two sales plus two refunds make 4 rows, because a refund appends a new row with the same
        // id instead of editing the sale row.
        assertEquals(4, rows.size());
        assertEquals(first, rows.get(2)[0]);
        assertEquals("已退票", rows.get(2)[10]);
        assertEquals("30", rows.get(2)[5]);
        assertEquals(second, rows.get(3)[0]);
        // Each refund takes back the 30 of its sale: 2 × 30 = 60.
        assertEquals(money - 60, run.app.getDaytotalmoney());
        assertEquals(tickets - 2, run.app.getDaytotalticket());
        List<String> lines = Files.readAllLines(new File(run.sd, "Ticket/Work/1001.txt").toPath());
        // The Work file records the refund with its amount negated.
        assertEquals(";;退票;-30", lines.get(lines.size() - 1));
        assertTrue(run.server.tickets.get(first).getBoolean("cancelled"));

        // A ticket that already has a refund row is turned away, and no row is added, so the count
        // stays at 4.
        refund(work, first.substring(6), true);
        assertEquals("該票已經有退票記錄，無法退票", ((TextView) work.findViewById(R.id.message)).getText().toString());
        assertEquals(4, SaleFragmentTest.history(run.sd).size());
    }

    @Test
    public void aWrongNumberIsRefused() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        String id = sold(run, work, 1).get(0)[0];
        // An empty number is rejected before any lookup.
        refund(work, "", true);
        assertEquals("請輸入票號", Run.message());
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // Dropping one more character leaves seven, which fails the format check on length.
        refund(work, id.substring(7), true);
        assertEquals("格式錯誤 請重新輸入", Run.message());
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // Worked example: the seven digits after the date, plus the check digit raised by one
        // modulo 10, so a check digit 7 becomes 8 and 9 becomes 0. The length is right but the
        // check digit is not.
        String wrong = id.substring(6, 13) + (char) ('0' + (id.charAt(13) - '0' + 1) % 10);
        refund(work, wrong, true);
        assertEquals("格式錯誤 請重新輸入", Run.message());
        Run.press(DialogInterface.BUTTON_POSITIVE);
        // None of the rejected numbers added a row or cancelled the sale on the server.
        assertEquals(1, SaleFragmentTest.history(run.sd).size());
        assertFalse(run.server.tickets.get(id).optBoolean("cancelled"));
    }

    @Test
    public void aMultiRideTicketAsksForTheAmount() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        // Digits 002 stand where this terminal's ids carry 001. So cksum completes an id that was
        // never sold here and is known only to the server, as type 5 at 300.
        String id = SaleFragmentTest.today("yyMMdd") + "0029999";
        id += new SaleFragment().cksum(id);
        run.server.tickets.put(id, new JSONObject().put("ticket_id", id).put("ticket_type", "5").put("price", "300")
                .put("sta1_id", "100001").put("sta2_id", "100003").put("route_id", "101"));
        refund(work, id.substring(6), true);
        assertEquals("回數票 請輸入金額\n票號: " + id, Run.message());
        // The amount typed, 120, rather than the server's 300, is the price that TicketCancel
        // sends.
        amount("120");
        Run.pass(1);
        assertTrue(run.server.tickets.get(id).getBoolean("cancelled"));
        List<JSONObject> cancels = run.server.calls("TicketCancel");
        assertEquals("120", cancels.get(cancels.size() - 1).getString("price"));
        // With nothing sold before, the refund row is the first row of the day.
        String[] row = SaleFragmentTest.history(run.sd).get(0);
        assertEquals(id, row[0]);
        assertEquals("回數票", row[4]);
        assertEquals("已退票", row[10]);
    }

    @Test
    public void offlineTheLocalHistoryDecidesOrTheAmountIsAskedFor() throws Exception {
        // Offline, the refund is decided from today's local History rows.
        Run run = new Run(folder.getRoot(), false);
        workspace work = run.workspace();
        String id = sold(run, work, 1).get(0)[0];
        refund(work, id.substring(6), true);
        String[] row = SaleFragmentTest.history(run.sd).get(1);
        assertEquals(id, row[0]);
        // The 30 comes from the local sale row.
        assertEquals("30", row[5]);
        assertEquals("已退票", row[10]);
        assertEquals("成功", ((TextView) work.findViewById(R.id.message)).getText().toString());

        String unknown = SaleFragmentTest.today("yyMMdd") + "0018888";
        unknown += new SaleFragment().cksum(unknown);
        refund(work, unknown.substring(6), true);
        // An id missing from local history makes the app prompt for the amount.
        assertEquals("本機無此筆資料 請輸入金額\n票號: " + unknown, Run.message());
        // no amount refunds nothing
        amount("");
        assertEquals(2, SaleFragmentTest.history(run.sd).size());
        // Asked again, the 50 typed becomes the price of a third row.
        refund(work, unknown.substring(6), true);
        amount("50");
        row = SaleFragmentTest.history(run.sd).get(2);
        assertEquals(unknown, row[0]);
        assertEquals("50", row[5]);
        assertEquals("已退票", row[10]);

        // a multi-ride ticket sold earlier: the amount entered is the one refunded in every record
        String multi = SaleFragmentTest.today("yyMMdd") + "0017777";
        multi += new SaleFragment().cksum(multi);
        File today = new File(run.sd, "Ticket/History/" + SaleFragmentTest.today("yyyyMMdd") + ".csv");
        // Row 1 is the first sale after the header. A limit of -1 keeps trailing empty fields, so
        // the join below rebuilds a row with the same column count.
        String[] sale = Files.readAllLines(today.toPath()).get(1).split(",", -1);
        sale[0] = multi;
        sale[4] = "回數票";
        sale[5] = "300";
        // The appended row looks like a multi-ride sale at 300 under the new id.
        Files.write(today.toPath(), (String.join(",", sale) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        int money = run.app.getDaytotalmoney();
        refund(work, multi.substring(6), true);
        assertEquals("回數票 請輸入金額\n票號: " + multi, Run.message());
        amount("120");
        List<String> lines = Files.readAllLines(new File(run.sd, "Ticket/Work/1001.txt").toPath());
        assertEquals(";;退票;-120", lines.get(lines.size() - 1));
        // The Work line and the day total both drop by the 120 entered, not by 300.
        assertEquals(money - 120, run.app.getDaytotalmoney());
    }
}

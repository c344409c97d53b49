/*
 * Checks that gettoday sums today's history file into the day's totals, and does not add it again
 * when called a second time.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobalVariableTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void gettodayTotalsTodaysHistoryOnce() throws Exception {
        GlobalVariable app = (GlobalVariable) RuntimeEnvironment.getApplication();
        app.setSdpath(folder.getRoot().getPath());
        File history = new File(folder.getRoot(), "Ticket/History/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        history.getParentFile().mkdirs();
        // Each row holds an id, route, two stations, ticket kind, price, machine, seller, time, a
        // null field and the refund state.
        String row = ",101,100001,100002,%s,%d,001,1001,2026/12/15 08:00:00,null,%s\n";
        Files.write(history.toPath(), ("header\n"
                + "25121500100011" + String.format(row, "全票", 100, "未退票")
                + "25121500100029" + String.format(row, "補票", 40, "未退票")
                + "25121500100037" + String.format(row, "全票", 30, "已退票")
                + "25121500100045" + String.format(row, "半票", 15, "其他")).getBytes(StandardCharsets.UTF_8));
        // 110 matches 100 plus 40 minus the refunded 30, with the row in the last state left out;
        // the ticket total stays 0.
        app.gettoday();
        assertEquals(110, app.getDaytotalmoney());
        assertEquals(0, app.getDaytotalticket());

        Files.write(history.toPath(), ("25121500100052" + String.format(row, "全票", 30, "未退票"))
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // A second call after appending another unrefunded 30 still gives 110, so the file is not
        // summed again.
        app.gettoday();
        assertEquals(110, app.getDaytotalmoney());
    }
}

/*
 * Checks the workspace screen after login. The header shows the station and user, the current
 * time, a connection icon that follows the app status, an SD-card message that follows whether the
 * storage folder exists, and timed messages. Each of the four tabs shows its own fragment and
 * switches its own background. A second test confirms logout through a dialog. It then checks that
 * the Work folder is emptied, that the shift is archived under the user id, and that exactly one
 * Logout call reaches the server. Icons are compared by the resource id their drawable was created
 * from.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String text(workspace work, int id) {
        return ((TextView) work.findViewById(id)).getText().toString();
    }

    static int icon(workspace work) {
        return shadowOf(((ImageView) work.findViewById(R.id.imgConnect_1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theHeaderFollowsTheStateAndTheTabsOpenTheirPages() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        assertEquals("中央站 : 王小明  ", text(work, R.id.name));
        // The pattern yyyy/MM/dd is 10 characters and is followed by two spaces, making 12. Only
        // the date is compared, so a minute ticking over during the test cannot fail it.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd  HH:mm").format(new Date()).substring(0, 12),
                text(work, R.id.time).substring(0, 12));
        assertEquals(R.drawable.connecting, icon(work));
        // Status 5 switches the icon to no_connecting, and status 0 switches it back to
        // connecting.
        run.app.setStatus(5);
        Run.pass(1);
        assertEquals(R.drawable.no_connecting, icon(work));
        run.app.setStatus(0);
        Run.pass(1);
        assertEquals(R.drawable.connecting, icon(work));

        File away = new File(folder.getRoot().getPath() + "-away");
        // Renaming the temporary root away makes the storage folder vanish without deleting its
        // files. Renaming it back restores the folder and clears the message.
        assertTrue(folder.getRoot().renameTo(away));
        Run.pass(1);
        assertEquals("SD卡錯誤", text(work, R.id.sdmessage));
        assertTrue(away.renameTo(folder.getRoot()));
        Run.pass(1);
        assertEquals("", text(work, R.id.sdmessage));

        work.SendMessageValue("訊息");
        Run.pass(1);
        assertEquals("訊息", text(work, R.id.message));
        Run.pass(9);
        assertEquals("", text(work, R.id.message));
        // stopped and started again, the screen keeps one clock: a message still lasts 9 s
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnStop(work);
        screen.callActivityOnStart(work);
        work.SendMessageValue("訊息");
        Run.pass(6);
        assertEquals("訊息", text(work, R.id.message));

        int[][] tabs = {{R.id.refundbt, R.drawable.refundbtn_2}, {R.id.changebt, R.drawable.changebtn_2},
                {R.id.setbt, R.drawable.settingbtn_2}, {R.id.salebt, R.drawable.salebtn_2}};
        String[] tags = {"refund", "change", "setting", "sale"};
        for (int i = 0; i < tabs.length; i++) {
            Button tab = work.findViewById(tabs[i][0]);
            tab.performClick();
            Run.pass(1);
            assertTrue(tags[i], work.getFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertEquals(tabs[i][1], shadowOf(tab.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void logoutArchivesTheShiftAndEmptiesWork() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        workspace work = run.workspace();
        String logintime = run.app.getLogintime();
        // The Logout calls are counted before logging out, so the check below sees exactly one new
        // call and reads the user id from it.
        int logouts = run.server.calls("Logout").size();
        work.logout(null);
        assertEquals("是否登出售票機?", Run.message());
        Run.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(work.isFinishing());
        assertEquals(0, new File(folder.getRoot(), "Ticket/Work").list().length);
        String archived = LoginActivityTest.read(
                new File(folder.getRoot(), "Ticket/1001/" + logintime.replace(':', ';') + ".txt"));
        assertTrue(archived, archived.startsWith(logintime + ";") && archived.contains("\nlogouttime;"));
        assertEquals(logouts + 1, run.server.calls("Logout").size());
        assertEquals("1001", run.server.calls("Logout").get(logouts).getString("id"));
    }
}

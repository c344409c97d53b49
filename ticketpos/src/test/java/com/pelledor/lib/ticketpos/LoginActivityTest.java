/*
 * Checks the login screen offline against the Person table and online against the server. It also
 * checks what the screen does with a seller's unfinished shift left in Ticket/Work. A login writes
 * the seller's shift file and queues a login record in the app's files directory. A shift closed
 * from here is moved to an archive named by its start time and gets a logout line.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads a whole file as UTF-8.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void offlineLoginIsCheckedAgainstThePersonTable() throws Exception {
        Run run = new Run(folder.getRoot(), false);
        new File(folder.getRoot(), "Ticket").mkdirs();
        Files.write(new File(folder.getRoot(), "Ticket/Person.csv").toPath(),
                "\ufeffempid,name,password\n1001,王小明,5a7399f6c5858c59e323e79d66b0130c\n".getBytes(StandardCharsets.UTF_8));
        LoginActivity login = run.start();

        Run.login(login, "", "");
        assertEquals("請輸入帳號密碼!!", Run.message());
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        Run.login(login, "9999", "1234");
        assertEquals("帳號不存在", Run.message());
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        // Each '<' takes back the character before it, as the account field shows. The account
        // becomes 1001 and the password 123, which is wrong.
        Run.login(login, "10011<", "12345<<");
        assertEquals("密碼不正確", Run.message());
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1001", ((EditText) login.findViewById(R.id.accounted)).getText().toString());

        // 1234 matches the stored value, so the workspace opens.
        Run.login(login, "1001", "1234");
        Run.next(login, workspace.class);
        assertEquals("王小明", run.app.getEmpname());
        // The shift file line holds the start time, then the shift name, which may be empty.
        assertTrue(read(new File(folder.getRoot(), "Ticket/Work/1001.txt"))
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;[早中晚]?\n"));
        // the login is queued for the server, in the app's own storage
        assertTrue(read(new File(run.app.getFilesDir(), "temp.txt"))
                .contains("Login;1001;5a7399f6c5858c59e323e79d66b0130c;"));
        assertFalse(new File(folder.getRoot(), "Ticket/temp.txt").exists());
    }

    @Test
    public void onlineLoginShowsTheServersRefusalThenOpensTheWorkspace() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        LoginActivity login = run.start();
        Run.login(login, "1002", "1234");
        // The refusal text comes from the server.
        assertEquals("密碼錯誤", Run.message());
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        Run.login(login, "1002", "5678");
        Run.next(login, workspace.class);
        assertEquals("1002", run.app.getEmpID());
        assertEquals("李美華", run.app.getEmpname());
        assertTrue(new File(folder.getRoot(), "Ticket/Work/1002.txt").exists());
    }

    /**
     * Leaves seller 1002 with an open shift file and an empty archive folder.
     */
    private Run unfinishedShift() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        new File(folder.getRoot(), "Ticket/Work").mkdirs();
        new File(folder.getRoot(), "Ticket/1002").mkdirs();
        Files.write(new File(folder.getRoot(), "Ticket/Work/1002.txt").toPath(),
                "2026-12-15 08:00:00;早\n".getBytes(StandardCharsets.UTF_8));
        return run;
    }

    @Test
    public void anUnfinishedShiftCanBeContinuedOrClosedByAnotherSellersLogin() throws Exception {
        LoginActivity login = unfinishedShift().start();
        assertEquals("帳號 1002 未交班 是否繼續該班次", Run.message());
        // Declining fills in 1002 and moves focus to the password.
        Run.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1002", ((EditText) login.findViewById(R.id.accounted)).getText().toString());
        assertTrue(login.findViewById(R.id.passworded).isFocused());

        // Another seller logging in closes 1002's shift before opening its own.
        Run.login(login, "1001", "1234");
        Run.next(login, workspace.class);
        assertFalse(new File(folder.getRoot(), "Ticket/Work/1002.txt").exists());
        assertTrue(read(new File(folder.getRoot(), "Ticket/1002/2026-12-15 08;00;00.txt"))
                .matches("2026-12-15 08:00:00;早\nlogouttime;.*\n"));
    }

    @Test
    public void anUnfinishedShiftCanBeClosed() throws Exception {
        Run run = unfinishedShift();
        int logouts = run.server.calls("Logout").size();
        run.start();
        Run.message();
        // Confirming closes the shift at once; the Logout for 1002 reaches the server after a
        // pass.
        Run.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(folder.getRoot(), "Ticket/Work/1002.txt").exists());
        assertTrue(read(new File(folder.getRoot(), "Ticket/1002/2026-12-15 08;00;00.txt"))
                .matches("2026-12-15 08:00:00;早\nlogouttime;.*\n"));
        Run.pass(1);
        assertEquals(logouts + 1, run.server.calls("Logout").size());
        assertEquals("1002", run.server.calls("Logout").get(logouts).getString("id"));
    }
}

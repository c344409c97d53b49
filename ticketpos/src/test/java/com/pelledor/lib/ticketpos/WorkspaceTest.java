package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WorkspaceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void dump(android.view.View v, String in) {
        System.out.println("DUMP" + in + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), in + "  ");
    }

    @Test
    public void onlineLoginOpensTheWorkspace() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        LoginActivity login = run.start();
        ((EditText) login.findViewById(R.id.accounted)).setText("1001");
        ((EditText) login.findViewById(R.id.passworded)).setText("1234");
        login.findViewById(R.id.loginbt).performClick();
        workspace work = Run.next(login, workspace.class);
        Run.pass(2);
        System.out.println("HEADER " + ((TextView) work.findViewById(R.id.name)).getText());
        System.out.println("GRAPHICS " + org.robolectric.annotation.GraphicsMode.class);
        dump(work.getWindow().getDecorView(), "");
        TicketposStart.show(work, "workspace2");
    }
}

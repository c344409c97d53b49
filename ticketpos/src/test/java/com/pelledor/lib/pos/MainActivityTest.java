/*
 * Drives the pos MainActivity under Robolectric and checks what it writes. One test reads back the
 * display bytes from the file Host.device gives for the serial port. The other checks the files
 * its probe buttons leave behind.
 */
package com.pelledor.lib.pos;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sendShowsTheTotalOnTheDisplaysTwoLines() throws Exception {
        File display = Host.device("/dev/ttyS1");
        // Empties the device file first, so the read below holds only what send wrote.
        Files.write(display.toPath(), new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed1)).setText("123");
        activity.send(null);

        // ISO-8859-1 maps each byte to one char, so the control bytes compare exactly.
        String sent = new String(Files.readAllBytes(display.toPath()), StandardCharsets.ISO_8859_1);
        // The amount line is padded on the left to 20 characters: 16 spaces before $123.
        assertEquals("\u001B@" + "\u001BQATOTAL:\r" + "\u001BQB                $123\r", sent);
    }

    @Test
    public void testWritesTheProbeFilesAndLeavesThemOnTheNextPress() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.ed2)).setText(folder.getRoot().getPath());
        // Each button is pressed twice, to show that a repeat press still leaves the same
        // contents.
        activity.test(null);
        activity.test(null);
        activity.testloop(null);
        activity.testloop(null);

        assertEquals("test", new String(Files.readAllBytes(new File(folder.getRoot(), "123.txt").toPath())));
        // The second probe does not go under the entered folder but under Charging in external
        // storage.
        File probe = new File(Environment.getExternalStorageDirectory() + "/Charging/", "465.txt");
        assertEquals("test", new String(Files.readAllBytes(probe.toPath())));
    }
}

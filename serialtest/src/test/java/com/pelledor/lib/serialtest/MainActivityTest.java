package com.pelledor.lib.serialtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first test expects the device file to hold exactly two copies of these bytes after its
     * clicks, and the third expects none.
     */
    private static final byte[] LINK = {0x1B, 0x39, 0x46, 0x1D, 0x72, 0x01};

    @Test
    public void opensSendsAndTogglesTheLines() throws Exception {
        File port = Host.device("/dev/ttyS3");
        // SerialPort appends to this file, so emptying it drops bytes left by earlier runs.
        Files.write(port.toPath(), new byte[0]);
        File lines = new File(port.getPath() + ".lines");
        lines.delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(4);
        // Runs the posted selection callback before baudrate is read; the test expects position 4
        // to give 115200.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(115200, activity.baudrate);

        Button open = activity.findViewById(R.id.open);
        open.performClick();
        assertEquals("close", open.getText().toString());
        activity.findViewById(R.id.send).performClick();
        activity.findViewById(R.id.write).performClick();
        activity.findViewById(R.id.rts).performClick();
        activity.findViewById(R.id.cts).performClick();
        activity.findViewById(R.id.cts).performClick();

        // Two copies of LINK back to back, 12 bytes in all.
        byte[] twice = new byte[12];
        System.arraycopy(LINK, 0, twice, 0, 6);
        System.arraycopy(LINK, 0, twice, 6, 6);
        assertArrayEquals(twice, Files.readAllBytes(port.toPath()));
        // write holds RTS low for the frame and raises it after; rts raises it; cts toggles DTR.
        assertEquals("RTS 0\nRTS 1\nRTS 1\nDTR 1\nDTR 0\n", new String(Files.readAllBytes(lines.toPath())));

        open.performClick();
        assertEquals("open", open.getText().toString());
    }

    @Test
    public void leavingTheScreenClosesThePortAndEndsItsReceiveThread() throws Exception {
        Host.device("/dev/ttyS3");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.open).performClick();
        List<Thread> receivers = new ArrayList<>();
        // The test cannot reach the receive thread directly, so it looks for it by class name
        // among all live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("SerialPortUtil$ReceiveThread")) {
                receivers.add(thread);
            }
        }
        assertFalse(receivers.isEmpty());
        // Drives the activity to its end; every receiver found above must then stop within 2 s.
        screen.pause().stop().destroy();
        for (Thread thread : receivers) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void sendWithoutAnOpenPortSendsNothing() throws Exception {
        File port = Host.device("/dev/ttyS3");
        Files.write(port.toPath(), new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.send).performClick();
        // With no port open nothing may be appended, so the emptied file must stay at 0 bytes.
        assertEquals(0, port.length());
    }
}

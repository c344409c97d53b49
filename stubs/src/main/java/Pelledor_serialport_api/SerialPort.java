/*
 * Stand-in for the serial port JNI library (a device, not rebuilt). A device path such as /dev/ttyS3 stands
 * for a file (ttyS3) under the folder that the system property device.dir names: opening fails when that
 * file is missing, what is sent is appended to it, what a run appends to <name>.in is received, and every
 * line-control call is logged as a line of <name>.lines, such as "RTS 0".
 */
package Pelledor_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private static int nextFd = 3;

    private final File device;
    private final FileOutputStream out;
    private final FileInputStream in;
    private final FileDescriptor descriptor;
    private final int fd;

    public SerialPort(File device, int baudrate, int dataBits, int stopBits, String parity) throws IOException {
        this.device = file(device.getPath());
        if (!this.device.isFile()) {
            throw new IOException("no device " + device);
        }
        File received = new File(this.device.getPath() + ".in");
        received.createNewFile();
        out = new FileOutputStream(this.device, true);
        in = new FileInputStream(received);
        descriptor = out.getFD();
        synchronized (SerialPort.class) {
            fd = nextFd++;
        }
    }

    /** The file that stands for a device path: /dev/ttyS3 is ttyS3, /dev/bus/usb/001/002 is bus_usb_001_002. */
    public static File file(String path) {
        return new File(System.getProperty("device.dir", "devices"),
                path.replaceFirst("^/dev/", "").replace('/', '_'));
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public FileDescriptor getFD() {
        return descriptor;
    }

    public int getfd() {
        return fd;
    }

    /** Waits up to 50 ms for received bytes; the count ready, 0 when none came, -1 once the port is closed. */
    public int select(int fd) {
        try {
            for (int i = 0; i < 5; i++) {
                int ready = in.available();
                if (ready > 0) {
                    return ready;
                }
                Thread.sleep(10);
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    public int setRTS(int fd, int level) {
        return line("RTS", level);
    }

    public int setCTS(int fd, int level) {
        return line("CTS", level);
    }

    public int setDTR(int fd, int level) {
        return line("DTR", level);
    }

    public int tcdrain(int fd) {
        return 0;
    }

    private int line(String name, int level) {
        try (FileWriter w = new FileWriter(device.getPath() + ".lines", true)) {
            w.write(name + " " + level + "\n");
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}

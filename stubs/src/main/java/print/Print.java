/*
 * Stand-in for the ticket printer maker's SDK (a device, not rebuilt). A port is the file that
 * Pelledor_serialport_api.SerialPort.file names for its device path ("Serial,/dev/ttyS3,115200" or a USB
 * device's name): it opens only when that file exists, and all that is printed is appended to it, text in
 * the LanguageEncode charset, a bar code as "[BARCODE <data>]", a cut as "[CUT]".
 */
package print;

import Pelledor_serialport_api.SerialPort;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.io.FileOutputStream;
import java.io.IOException;

public class Print {
    public static String LanguageEncode = "gbk";

    private static FileOutputStream port;

    /** Opens "Serial,<device>,<baud>"; 0 when opened, -1 when there is no such device. */
    public static int PortOpen(Context context, String portSetting) {
        return open(portSetting.split(",")[1]);
    }

    public static int PortOpen(Context context, UsbDevice device) {
        return open(device.getDeviceName());
    }

    private static synchronized int open(String path) {
        PortClose();
        try {
            if (SerialPort.file(path).isFile()) {
                port = new FileOutputStream(SerialPort.file(path), true);
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static synchronized boolean PortClose() {
        if (port == null) {
            return false;
        }
        try {
            port.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        port = null;
        return true;
    }

    /** One status byte (0: ready) while a port is open, none when no port is. */
    public static synchronized byte[] GetRealTimeStatus(byte kind) {
        return port == null ? new byte[0] : new byte[] {0};
    }

    public static int SetCharacterSet(byte set) throws IOException {
        return WriteData(new byte[] {0x1B, 0x52, set});
    }

    public static int PrintText(String text) throws IOException {
        return WriteData(text.getBytes(LanguageEncode));
    }

    public static int PrintText(String text, int alignment, int attribute, int size) throws IOException {
        return PrintText(text);
    }

    public static int PrintBarCode(int type, String data, int width, int height, int hri, int alignment)
            throws IOException {
        return PrintText("[BARCODE " + data + "]\n");
    }

    public static int CutPaper(int mode, int feed) throws IOException {
        return PrintText("[CUT]\n");
    }

    /** Sends bytes as they are; -1 when no port is open. */
    public static synchronized int WriteData(byte[] data) throws IOException {
        if (port == null) {
            return -1;
        }
        port.write(data);
        port.flush();
        return 0;
    }
}

/*
 * Host set-up for running the apps under Robolectric, where there is no device: the device files that the
 * serial port and printer stand-ins use, /system/bin/ping (linked to the stand-in script stubs/ping), the
 * network state, the Wi-Fi radio's scans and joins, a USB printer, the servers (see server.TicketServer),
 * and a read-out of what a screen shows (its views' texts, and a PNG of it when Robolectric's native
 * graphics run).
 */
package host;

import Pelledor_serialport_api.SerialPort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import server.TicketServer;

public final class Host {
    private Host() {
    }

    private static TicketServer ticketServer;

    /** The stubs folder, named by the system property stubs.dir. */
    public static File stubs() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    /** Links /system/bin/ping to the stand-in script of this checkout, unless a real file is there. */
    public static void ping() throws IOException {
        Path ping = Paths.get("/system/bin/ping");
        Path script = new File(stubs(), "ping").getCanonicalFile().toPath();
        if (Files.isSymbolicLink(ping) && !Files.readSymbolicLink(ping).equals(script)) {
            Files.delete(ping);
        }
        if (!Files.exists(ping, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(ping.getParent());
            Files.createSymbolicLink(ping, script);
        }
    }

    /** Ethernet unplugged and Wi-Fi connected or not, as the apps' ConnectivityManager reports them. */
    public static void network(Context context, boolean wifiConnected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                wifiConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                wifiConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // On a device, ConnectivityManager reports the network that is actually up; here the
        // active network is Wi-Fi only when wifiConnected is true and null otherwise, and Ethernet
        // always reads disconnected.
        shadowOf(cm).setActiveNetworkInfo(wifiConnected ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, false,
                NetworkInfo.State.DISCONNECTED));
    }

    /** Plugs in a permitted USB printer (a device with a printer-class interface) at the given device path. */
    public static UsbDevice usbPrinter(Context context, String path) throws IOException {
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)});
        UsbDevice printer = new UsbDevice.Builder(path, 0x0416, 0x5011, 0, 0, 0, "stand-in", "printer", "1.0",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        device(path);
        // Passing true makes the shadow count the device as permitted, so
        // UsbShadow.requestPermission answers at once, where Android would ask the user in a
        // dialog for a device not yet permitted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
        return printer;
    }

    /** The access points that a Wi-Fi scan finds. */
    public static void wifiScan(Context context, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            // Every result gets the same WPA2-PSK capabilities, a -50 dBm level and a 2412 MHz
            // frequency, unlike a real scan, which reports each access point's own values.
            results.add(ShadowScanResult.newInstance(ssids[i], "02:00:00:00:00:0" + i, "[WPA2-PSK]", -50, 2412));
        }
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** The radio joins the network last enabled through WifiManager, as an access point would let it. */
    public static void joinEnabledWifi(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int id = shadowOf(wifi).getLastEnabledNetwork().first;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.networkId == id) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                // the configuration quotes the name, as WifiInfo.getSSID gives it back
                shadowOf(info).setSSID(config.SSID.substring(1, config.SSID.length() - 1));
                shadowOf(wifi).setConnectionInfo(info);
            }
        }
    }

    /**
     * Starts the ticketing server stand-in, the update file server and the FTP server once, and gives the
     * stand-in, whose records a run can read.
     */
    public static synchronized TicketServer servers() throws Exception {
        if (ticketServer == null) {
            ticketServer = TicketServer.startAll();
        }
        return ticketServer;
    }

    /** Makes the file that stands for a device path, so that the device is present. */
    public static File device(String path) throws IOException {
        File file = SerialPort.file(path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** The texts of the views that the activity's window shows, one a line, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file of the given size. */
    public static void png(Activity activity, File file, int width, int height) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

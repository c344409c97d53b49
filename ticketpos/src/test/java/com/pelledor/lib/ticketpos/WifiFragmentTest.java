/*
 * Drives the Wi-Fi page opened from the setting fragment of a workspace. A scan that reports two
 * networks fills the network list. Choosing a network with a security type and password adds a
 * configuration to WifiManager. wifiinfo.txt is written to internal files only after Host reports
 * the enabled network as joined. The same page then handles choosing the joined network again and
 * choosing a WEP network, and its back button returns to the setting page.
 */
package com.pelledor.lib.ticketpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aScannedNetworkIsJoinedAndSaved() throws Exception {
        Run run = new Run(folder.getRoot(), true);
        Host.wifiScan(run.app, "station-ap", "office");
        workspace work = run.workspace();
        SettingFragment setting = SettingFragmentTest.setting(work);
        setting.wifibt.performClick();
        Run.pass(1);
        WifiFragment page = (WifiFragment) work.getFragmentManager().findFragmentByTag("wifi");
        page.scanbt.performClick();
        Run.pass(1);
        assertEquals(2, page.wifisid.getAdapter().getCount());
        // Index 1 of the list is the second scanned name, office. Type index 3 is the one the
        // saved file below records as WPA2.
        page.wifisid.setSelection(1);
        page.wifitype.setSelection(3);
        page.wifipw.setText("secret12");
        page.okbt.performClick();
        Run.pass(1);

        WifiManager wifi = (WifiManager) run.app.getSystemService(Context.WIFI_SERVICE);
        // The network just added is read as the last configured one. WifiManager holds both the
        // SSID and the key wrapped in double quotes.
        WifiConfiguration added = wifi.getConfiguredNetworks().get(wifi.getConfiguredNetworks().size() - 1);
        assertEquals("\"office\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
        File saved = new File(run.app.getFilesDir(), "wifiinfo.txt");
        assertFalse(saved.exists());
        Host.joinEnabledWifi(run.app);
        // The file is written some time after the join, so the loop allows up to 20 single passes
        // before the assertion checks it.
        for (int i = 0; i < 20 && !saved.exists(); i++) {
            Run.pass(1);
        }
        assertEquals("office;secret12;WPA2", LoginActivityTest.read(saved));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Ticket/wifiinfo.txt").exists());
        assertEquals("office", run.app.getSSID());

        // the network already joined is chosen again: connected at once
        page.okbt.performClick();
        Run.pass(1);
        assertEquals("連線成功", SettingFragmentTest.message(work));
        // a WEP network's password is its first WEP key
        page.wifisid.setSelection(0);
        page.wifitype.setSelection(2);
        page.wifipw.setText("abcde");
        page.okbt.performClick();
        Run.pass(1);
        added = wifi.getConfiguredNetworks().get(wifi.getConfiguredNetworks().size() - 1);
        assertEquals("\"station-ap\"", added.SSID);
        assertEquals("\"abcde\"", added.wepKeys[0]);

        page.backbt.performClick();
        Run.pass(1);
        assertTrue(work.getFragmentManager().findFragmentByTag("setting").isVisible());
    }
}

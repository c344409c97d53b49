/*
 * Wraps WifiManager to switch Wi-Fi, scan, build and add a network from an SSID, password and
 * security type, connect to it, and report the connected SSID. startScan refreshes three shared
 * lists: scanResultList, wifiConfigurationList and wifissid. A connect goes from
 * addNetWorkAndConnect(String...) through createWifiConfiguration and addNetWork to
 * connectionConfiguration, which calls enableNetwork. addNetWork rescans after adding, so the new
 * network id is in wifiConfigurationList by the time connectionConfiguration looks for it. DEBUG
 * switches most of the log output.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class wifi {
    private WifiManager mWifiManager;
    Context mContext;
    /**
     * Filled by startScan with every non-empty SSID from the latest results, one entry per result,
     * so an SSID seen on several access points repeats.
     */
    public List<String> wifissid = new ArrayList<>(); // 搜尋到的 SSID
    public List<String> list = new ArrayList<>();
    public List<ScanResult> scanResultList; // 保存所有的scanResult
    public List<WifiConfiguration> wifiConfigurationList;// 保存所有的wifiConfiguration
    public boolean DEBUG = true;
    GlobalVariable globalVariable;
    public wifi(Context context){
        mContext = context;
        this.globalVariable = (GlobalVariable) context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * Returns null for an unrecognised type, which makes addNetWork return -255 so no connect is
     * tried. IEEE8021XEAP returns a configuration with only the SSID set. SSID and keys are
     * wrapped in double quotes, the form WifiConfiguration uses for plain-text values.
     */
    private WifiConfiguration createWifiConfiguration(String SSID,String password,String type){
        WifiConfiguration newWifiConfiguration = new WifiConfiguration();
        newWifiConfiguration.allowedAuthAlgorithms.clear();
        newWifiConfiguration.allowedGroupCiphers.clear();
        newWifiConfiguration.allowedKeyManagement.clear();
        newWifiConfiguration.allowedPairwiseCiphers.clear();
        newWifiConfiguration.allowedProtocols.clear();

        // This quoted form is also what isWifiConfigurationSaved compares against saved entries.
        newWifiConfiguration.SSID = "\""+SSID+"\"";
        if(DEBUG){
            Log.d("ticketpos",SSID+" "+newWifiConfiguration.SSID);
        }
        Log.d("ticketpos"," type "+type);
        Log.d("ticketpos", " ssid "+SSID);
        // The password is never written to the log, only masked.
        Log.d("ticketpos"," password ******");
        switch(type){
            case "NONE":
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);//set the specific value of field NONE in wificonfiguration
                break;
            // WPA uses TKIP with WPA_PSK; hiddenSSID lets it join a network that does not
            // broadcast its name.
            case "WPA":
                newWifiConfiguration.preSharedKey = "\""+password+"\"";
                newWifiConfiguration.hiddenSSID = true;
                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                newWifiConfiguration.status= WifiConfiguration.Status.ENABLED;
                break;
            // WEP puts the key in slot 0 and transmits with index 0.
            case "WEP":
                newWifiConfiguration.wepKeys[0] = "\""+password+"\"";
                newWifiConfiguration.hiddenSSID = true;
                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                newWifiConfiguration.wepTxKeyIndex = 0;
                break;
            // WPA2 allows both TKIP and CCMP over RSN; unlike WPA and WEP it leaves hiddenSSID
            // unset.
            case "WPA2":
                newWifiConfiguration.preSharedKey = "\""+password+"\"";
                newWifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                newWifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                newWifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                newWifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                newWifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                newWifiConfiguration.status=WifiConfiguration.Status.ENABLED;
                break;
            case "IEEE8021XEAP":

                break;
            default: {
                return null;
            }
        }
        if(DEBUG){
            Log.d("ticketpos","preSharedKey "+(newWifiConfiguration.preSharedKey != null ? "******" : "null"));
        }
        return newWifiConfiguration;
    }

    public void addNetWorkAndConnect(String SSID,String pw,String SettingMode){
        // Does nothing when the manager is missing or the SSID is empty.
        if(mWifiManager != null && !SSID.equals("")){
            WifiConfiguration wifiConfiguration = createWifiConfiguration(SSID,pw,SettingMode);
            addNetWorkAndConnect(wifiConfiguration);
        }
    }

    /**
     * Returns the saved configuration with the same quoted SSID, or null; it runs a scan first if
     * the saved list was never loaded.
     */
    private WifiConfiguration isWifiConfigurationSaved(WifiConfiguration newWifiConfiguration){
        if(wifiConfigurationList == null) {
            startScan();
        }
        for(WifiConfiguration configuration : wifiConfigurationList){
            Log.d("ticketpos","isWifiConfigurationSaved "+configuration.SSID);
            if(configuration.SSID.equals(newWifiConfiguration.SSID)){
                if(DEBUG){
                    Log.d("ticketpos","isWifiConfigurationSaved");
                }
                return configuration;
            }
        }
        return null;
    }

    /**
     * Synchronized so two callers cannot interleave the clearing and refilling of wifissid.
     * getScanResults returns whatever results the system holds at that moment.
     */
    public synchronized void startScan(){
        if(mWifiManager != null){
            mWifiManager.startScan();
            scanResultList = mWifiManager.getScanResults(); //搜尋附近wifi
            wifiConfigurationList = mWifiManager.getConfiguredNetworks();//已設定的 網路清單
            wifissid.clear(); // 每次搜尋後都必須清除舊資訊
            if(scanResultList != null && scanResultList.size()>0){
                for(int i = 0;i<scanResultList.size();i++){
                    if(!scanResultList.get(i).SSID.equals("")){
                        wifissid.add(scanResultList.get(i).SSID);
                    }
                }
            }
        }
    }

    public void addNetWorkAndConnect(WifiConfiguration wifiConfig){
        int netID = addNetWork(wifiConfig);
        if(DEBUG){
            Log.d("ticketpos","addNetWorkAndConnect");
        }
        // -255 means nothing was added because the configuration or manager was null. A failed add
        // that WifiManager reports as -1 still goes on, but fails the id check in
        // connectionConfiguration.
        if(netID != -255){
            connectionConfiguration(netID);
        }
    }

    public int addNetWork(WifiConfiguration wifiConfig){
        int netID = -255;
        if(wifiConfig != null && mWifiManager != null){
            netID = mWifiManager.addNetwork(wifiConfig);
            if(DEBUG){
                Log.d("ticketpos","addNetWork "+netID);
            }
            // The rescan reloads wifiConfigurationList so the new network id can be found.
            startScan();
        }
        return netID;
    }

    public void connectionConfiguration(int netID){
        if(DEBUG){
            Log.d("ticketpos", "connetionConfiguration");
        }
        // Enables only an id present in the saved list; passing true also disables the other saved
        // networks.
        if(configurationNetWorkIdCheck(netID) && mWifiManager != null){
            boolean result = mWifiManager.enableNetwork(netID,true);
            if(DEBUG){
                Log.d("ticketpos",""+result);
            }
        }else{
            if(DEBUG){
                Log.d("ticketpos","connect error");
            }
        }
    }

    private boolean configurationNetWorkIdCheck(int netID){
        if(DEBUG){
            Log.d("ticketpos","configurationNetWorkIdCheck");
        }
        // Linear search of the list loaded by the last startScan.
        for(WifiConfiguration config : wifiConfigurationList){
            if(DEBUG){
                Log.d("ticketpos",config.networkId+" "+netID);
            }
            if(config.networkId == netID){
                return true;
            }
        }
        return false;
    }

    public boolean ckwifi(){
        return mWifiManager.isWifiEnabled();
    }

    public void openwifi(){
        Log.d("ticketpos","openwifi ");
        if(!mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void closewifi(){
        if(mWifiManager.isWifiEnabled()){
            mWifiManager.setWifiEnabled(false);
        }
    }

    //檢查wifi是否已連線
    public boolean testNetwork(){
        // Returns true only when the Wi-Fi NetworkInfo state is CONNECTED; availability and
        // isConnected are only logged.
        ConnectivityManager cwjManager =(ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(info.isAvailable()) {
            if(DEBUG){
                Log.i("ticketpos", "wifi available");
            }
        }else {
            if(DEBUG){
                Log.i("ticketpos", "wifi not available");
            }
        }
        if(DEBUG){
            Log.i("ticketpos", "connected "+info.isConnected());//wifi only
        }
        if (NetworkInfo.State.CONNECTED == cwjManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()) {
            if(DEBUG){
                Log.i("ticketpos", "wifi is connected");
            }
            globalVariable.writelog("wifi is connected");
            return true;
        }
        return false;
    }
    //設定除錯模式
    public void setDEBUG(boolean setting){
        this.DEBUG = setting;
    }

    //pos connected ssid
    public String getssid(){
        // Empty when Wi-Fi is not connected; otherwise the SSID as WifiInfo reports it, which for
        // a UTF-8 name includes the surrounding quotes.
        String ssid = "";
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        if(testNetwork()){
            ssid = wifiinfo.getSSID();
        }
        return ssid;
    }
}

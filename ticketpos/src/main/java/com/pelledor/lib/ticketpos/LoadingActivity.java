/*
 * Runs the kiosk's start-up checks one at a time and then opens the login screen. onCreate probes
 * the ports and finds the SD card path and the Wi-Fi MAC address. onStart then posts the MainTime
 * runnable, which acts on the step number in loadingtype and reposts itself on the main handler:
 * SD card, printer, Wi-Fi, version, server, then station, ticket and person data. Slow work runs
 * on the setip, verthread and cknet threads, which report back through flags in the shared
 * GlobalVariable that MainTime polls through waiting(); ckver may also move loadingtype forward
 * itself. Each check's label turns yellow while it runs, blue when it passes and red when it
 * fails, and cknet keeps replaying queued work every minute after login.
 */
package com.pelledor.lib.ticketpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelledor.lib.pos.possetting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import print.Print;

/**
 * State is shared between the main-thread MainTime runnable and the setip, verthread and cknet
 * threads. loadingtype is written both by MainTime and by ckver, and the threads hand their
 * results back through flags in globalVariable rather than through fields of this object.
 */
public class LoadingActivity extends AppCompatActivity implements CallBackValue{
    /**
     * tv1 to tv6 are bound in init to the sd, printer, wifi, version, server and data views, one
     * label per loading step.
     */
    TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;
    ImageView imlogo;
    /**
     * Created on the main thread, so every MainTime run may touch the views directly; the
     * background threads go through runOnUiThread instead.
     */
    Handler handler = new Handler();
    /**
     * Current loading step, 0 to 9. MainTime advances it after each check; step 8 starts
     * LoginActivity and sets 9, which no branch handles, so the chain then stops.
     */
    int loadingtype=0;
    /**
     * Counts the one-second runs of the Wi-Fi and version steps; at 10 that step is marked red and
     * left. Steps that call the server set it back to 0.
     */
    int timeout=0;
    GlobalVariable globalVariable;
    Context context;
    DBHelper DH = null;
    /**
     * intent opens LoginActivity at step 8. shintent and updataintent name their helper services
     * by explicit package and class, and carry a type extra plus a command or an APK path.
     */
    Intent intent,shintent,updataintent;
    wifi wifi;
    httpthread httpthread;
    /**
     * Pattern that the UpdateDate value from TTS.txt must match; ckver parses that value with it.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    possetting possetting;
    printer232 printer232;
    decode decode;
    ftp ftp;
    /**
     * Set once the version thread has started, so the one-second reruns of step 3 start only one
     * verthread.
     */
    boolean ver=false;
    /**
     * Screen brightness read from system settings in step 4 and written into a new deviceinfo.txt.
     */
    int brightness=0;
    MyReceiver receiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        globalVariable = (GlobalVariable) getApplication();
        DH = new DBHelper(this);
        wifi = new wifi(this);
        httpthread = new httpthread(this);
        possetting = new possetting(this);
        printer232 = new printer232(this);
        // Opens /dev/ttyS1 only for possetting.initialize and closes it at once; the ticket
        // printer itself is probed on /dev/ttyS3 in step 0.
        possetting.openPort("/dev/ttyS1");
        // haveprinter starts false, so only a status answer in step 0 or in the printer retry
        // dialog can set it.
        globalVariable.setHaveprinter(false);
        possetting.initialize();
        possetting.close();
        intent = new Intent(this, LoginActivity.class);
        shintent = new Intent();
        updataintent = new Intent();
        shintent.setClassName("com.pelledor.lib.suservice","com.pelledor.lib.suservice.MyService");
        updataintent.setClassName("com.pelledor.lib.ttsupdata","com.pelledor.lib.ttsupdata.UpdataService");
        context = this;
        decode = new decode(this);
        ftp = new ftp(this);
        // Fills sdpath before step 0 reads it; step 0 goes on only when getSdpath() is not empty.
        getSDcardDir(this);
        // Stores the wlan0 address in globalVariable for step 4's devicestation call; the returned
        // string is not needed here.
        getMacAddr();
        globalVariable.writelog("loading onCreate");
        // Logs whatever the update service sends back in the broadcast's Updata extra; the
        // receiver is unregistered in onDestroy.
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.updata");
        registerReceiver(receiver, filter);
        // Hides the system bars through broadcasts; a click on the logo in init sends the matching
        // SHOW broadcasts.
        Intent HIDE_NAVBAR = new Intent("com.android.HIDE_NAVBAR");
        sendBroadcast(HIDE_NAVBAR);
        Intent HIDE_STATUSBAR = new Intent("com.android.HIDE_STATUSBAR");
        sendBroadcast(HIDE_STATUSBAR);
        try {
            // These folders live on primary external storage, unlike the SD-card folders made in
            // step 0; deviceinfo.txt, TTS.txt and the downloaded APK are kept here.
            File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/Temp/");
            if (!file.exists()) {
                file.mkdirs();
            }
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        try {
            // Hands the helper service a shell command through the type and cmd extras, asking pm
            // to grant this package ACCESS_COARSE_LOCATION; a failure to start the service is only
            // logged.
            shintent.putExtra("type","sh");
            shintent.putExtra("cmd","pm grant com.pelledor.lib.ticketpos android.permission.ACCESS_COARSE_LOCATION");
            startService(shintent);
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        // Turns Wi-Fi on early, so it has had time to connect by the time step 2 runs.
        if(!wifi.ckwifi()){
            wifi.openwifi();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        globalVariable.writelog("loading onStart");
        // init binds the views again on every start, so the labels and the logo listener are ready
        // before the first MainTime run one second later.
        init();
        // loadingtype and waits are kept across stop and start, so the chain resumes at the step
        // it left.
        handler.postDelayed(MainTime, 1000);
    }

    /**
     * Reruns counter used by waiting(). A step that sees waits > 0 knows its request is already
     * out, so it skips both testNetwork and sending the request again.
     */
    int waits = 0;

    /**
     * A loading step that asked the server waits for its answer without holding the screen: until
     * the answer comes, at most limit times, the step runs again in 500 ms and this gives true.
     * waits counts those runs; it is 0 on a step's first run.
     */
    boolean waiting(boolean answered, int limit, String step) {
        // Example with limit 20 and a server that never answers: runs 1 to 20 each repost in 500
        // ms, about 10 s in all. The 21st run finds waits at 20, logs the timeout and returns
        // false, so the step goes on.
        if (!answered && waits < limit) {
            waits++;
            handler.postDelayed(MainTime, 500);
            return true;
        }
        if (!answered) {
            globalVariable.writelog("loading " + step + " timeout");
        }
        // Reset so that the next step calling waiting starts again at its first run, where it
        // sends its own request.
        waits = 0;
        return false;
    }

    // onStart posts the loading steps again, so one chain runs at a time
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(MainTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
    Runnable MainTime = new Runnable() {
        public void run() {
            // Step 0, SD card: needs the path found by getSDcardDir, makes the Ticket folders on
            // the card and probes for a serial printer.
            if(loadingtype==0){
                tv1.setTextColor(Color.parseColor("#FEE000"));
                Log.d("TicketPos","sd "+globalVariable.getSdpath());
                if(!globalVariable.getSdpath().equals("")) {
                    loadingtype = 1;
                    tv1.setTextColor(Color.parseColor("#0000FF"));
                    try {
                        File file = new File(globalVariable.getSdpath() + "/Ticket/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    try {
                        File file = new File(globalVariable.getSdpath() + "/Ticket/History/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    try {
                        File file = new File(globalVariable.getSdpath() + "/Ticket/Unupload/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    try {
                        File file = new File(globalVariable.getSdpath() + "/Ticket/Log/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    try {
                        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    globalVariable.writelog("loading sd " + globalVariable.getSdpath());
                    try {
                        // Probes /dev/ttyS3 at 115200 through Print. Any non-empty answer to
                        // GetRealTimeStatus counts as a serial printer on port 0. Otherwise the
                        // serial port is closed, USB is tried and port 1 is chosen, and
                        // haveprinter is not set here.
                        Print.PortOpen(context, "Serial,/dev/ttyS3,115200");
                        printer232.openport();
                        printer232.closeport();
                        byte[] status = Print.GetRealTimeStatus((byte) 1);
                        if (status.length > 0) {
                            globalVariable.setHaveprinter(true);
                        }
                        Log.d("TicketPos", "close");
                        if (globalVariable.isHaveprinter()) {
                            Log.d("TicketPos", "Printer is 232");
                            globalVariable.writelog("Printer is 232");
                            globalVariable.setPrinterport(0);
                            globalVariable.setPrinter232(printer232);
                        } else {
                            Log.d("TicketPos", "Printer not 232");
                            globalVariable.writelog("Printer not 232");
                            Print.PortClose();
                            globalVariable.connectUSB();
                            globalVariable.setPrinterport(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    // The step moves on to 1 whatever the probe found; step 1 decides on
                    // isHaveprinter().
                    handler.postDelayed(this, 1000);
                }else{
                    // No SD path: removeCallbacks stops the chain, and the dialog cannot be
                    // dismissed except through its button, which reposts step 0.
                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                    printbuilder.setTitle("錯誤");
                    printbuilder.setMessage("請檢查SD卡");
                    printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // Looks for the card again before step 0 reruns, so a card inserted in
                            // the meantime is found.
                            getSDcardDir(context);
                            handler.postDelayed(MainTime, 1000);
                        }
                    });
                    printbuilder.setCancelable(false);
                    AlertDialog dialog = printbuilder.create();
                    dialog.show();
                    handler.removeCallbacks(this);
                    tv1.setTextColor(Color.parseColor("#ff0000"));
                }
            }else if(loadingtype==1){
                // Step 1, printer: passes only when a printer has answered, and then sets Print's
                // text encoding to big5 and its character set before anything is printed.
                Log.d("TicketPos","print");
                globalVariable.writelog("loading printer");
                tv2.setTextColor(Color.parseColor("#FEE000"));
                if(globalVariable.isHaveprinter()) {
                    try{
                        Print.LanguageEncode = "big5";
                        Print.SetCharacterSet((byte) 0);
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    tv2.setTextColor(Color.parseColor("#0000FF"));
                    loadingtype=2;
                    timeout=0;
                    handler.postDelayed(this, 1000);
                }
                else{
                    globalVariable.writelog("請檢查印票機");
                    // Reopens the serial port so that the status query behind the dialog's button
                    // can ask again; the chain waits for that button press.
                    try {
                        Print.PortOpen(context, "Serial,/dev/ttyS3,115200");
                        printer232.openport();
                        printer232.closeport();
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                    printbuilder.setTitle("錯誤");
                    printbuilder.setMessage("請檢查印票機");
                    printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // Repeats step 0's serial-or-USB choice, then reruns step 1 a second
                            // later, which passes only if haveprinter is now true.
                            tv2.setTextColor(Color.parseColor("#FEE000"));
                            try {
                                byte[] status = Print.GetRealTimeStatus((byte) 1);
                                if (status.length > 0) {
                                    globalVariable.setHaveprinter(true);
                                }
                                Log.d("TicketPos", "close");
                                if (globalVariable.isHaveprinter()) {
                                    Log.d("TicketPos", "Printer is 232");
                                    globalVariable.writelog("Printer is 232");
                                    globalVariable.setPrinterport(0);
                                    globalVariable.setPrinter232(printer232);
                                } else {
                                    Log.d("TicketPos", "Printer not 232");
                                    globalVariable.writelog("Printer not 232");
                                    Print.PortClose();
                                    globalVariable.connectUSB();
                                    globalVariable.setPrinterport(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            handler.postDelayed(MainTime, 1000);
                        }
                    });
                    printbuilder.setCancelable(false);
                    AlertDialog dialog = printbuilder.create();
                    dialog.show();
                    handler.removeCallbacks(this);
                    tv2.setTextColor(Color.parseColor("#ff0000"));
                }
            }else if(loadingtype==2){
                // Step 2, network: once testNetwork passes, setip is started on the first run
                // only, and waiting polls isGetipthok up to 10 times, 500 ms apart.
                Log.d("TicketPos","wifi "+timeout);
                globalVariable.writelog("loading wifi try "+timeout );
                tv3.setTextColor(Color.parseColor("#FEE000"));
                // waits > 0 means an earlier run already started setip, so the network is not
                // tested again while that run is being waited on.
                if(waits > 0 || wifi.testNetwork()) {
                    if (waits == 0) {
                        timeout=0;
                        setip setip = new setip();
                        setip.start();
                    }
                    if (waiting(globalVariable.isGetipthok(), 10, "setip")) {
                        return;
                    }
                    timeout = 0;
                    loadingtype = 3;
                    tv3.setTextColor(Color.parseColor("#0000FF"));
                }else{
                    // Network down and no SSID known: loads the saved Wi-Fi settings from
                    // wifiinfo.txt in the app's files directory and connects. Each line is split
                    // on semicolons and the last line wins; for example a line a;b;c sets SSID a,
                    // password b and type c.
                    if(globalVariable.getSSID().equals("")) {
                        File ssid = new File(globalVariable.getFilesDir(), "wifiinfo.txt");
                        if (ssid.exists()) {
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(ssid));
                                String s = null;
                                while ((s = br.readLine()) != null) {
                                    globalVariable.setSSID(s.split(";")[0]);
                                    globalVariable.setPW(s.split(";")[1]);
                                    globalVariable.setTYPE(s.split(";")[2]);
                                }
                                wifi.addNetWorkAndConnect(globalVariable.getSSID(), globalVariable.getPW(), globalVariable.getTYPE());
                                br.close();
                            } catch (Exception e) {
                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only failed runs count, since the success path clears timeout, so 10 counts
                    // means about 10 s without network; the step is then marked red and loading
                    // goes on without it.
                    timeout++;
                }
                if(timeout==10){
                    globalVariable.writelog("loading wifi timeout "+timeout );
                    tv3.setTextColor(Color.parseColor("#ff0000"));
                    loadingtype = 3;
                    timeout=0;
                }
                handler.postDelayed(this, 1000);
            }else if(loadingtype==3){
                // Step 3, version: starts verthread once. ckver itself moves loadingtype on to 4
                // when no update is being installed; this branch only gives up, at once with no
                // network or after 10 one-second runs with one.
                Log.d("TicketPos","version");
                globalVariable.writelog("loading version "+timeout );
                tv4.setTextColor(Color.parseColor("#FEE000"));
                if(!ver){
                    verthread verthread = new verthread();
                    verthread.start();
                    ver=true;
                }
                if(globalVariable.testNetwork()) {
                    timeout++;
                    if(timeout==10){
                        globalVariable.writelog("loading version timeout "+timeout );
                        tv4.setTextColor(Color.parseColor("#FF0000"));
                        loadingtype = 4;
                    }
                }else{
                    tv4.setTextColor(Color.parseColor("#FF0000"));
                    loadingtype = 4;
                }
                handler.postDelayed(this, 1000);
            }else if(loadingtype==4){
                // Step 4, server: on the first run, registers the device by MAC through
                // httpthread.devicestation and waits up to 20 reruns for isConnectserver. With no
                // network it goes straight on to the local device settings.
                Log.d("TicketPos","server");
                globalVariable.writelog("loading server ");
                tv5.setTextColor(Color.parseColor("#FEE000"));
                globalVariable.gettoday();
                if (waits > 0 || globalVariable.testNetwork()) {
                    if (waits == 0) {
                        httpthread.devicestation(globalVariable.getMacAddr());
                    }
                    // Cleared because steps 2 and 3 may leave timeout at 10.
                    timeout = 0;
                    if (waiting(globalVariable.isConnectserver(), 20, "server")) {
                        return;
                    }
                }
                try {
                    // deviceinfo.txt holds one line,
                    // machine_no;sta_id;station_name;agency;serial_no;brightness;serverIP. If
                    // missing, it is created from the current globals and the system brightness;
                    // if present, its non-empty fields override the globals.
                    File deviceinfo = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                    try{
                        // The system brightness is read first so it can be stored when the file is
                        // new; a value found in an existing file then replaces it in
                        // globalVariable.
                        brightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                        Log.d("TicketPos","brightness "+brightness);
                        globalVariable.setBrightness(brightness);
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                    if (!deviceinfo.exists()) {
                        deviceinfo.createNewFile();
                        //write
                        FileOutputStream fos = new FileOutputStream(deviceinfo);
                        try {
                            fos.write((globalVariable.getMachine_no() + ";" +
                                    globalVariable.getSta_id() + ";" +
                                    globalVariable.getStation_name() + ";" +
                                    globalVariable.isAgency() + ";" +
                                    (globalVariable.getSerial_no()) + ";"+
                                    (brightness) + ";"+
                                    globalVariable.getServerIP()).getBytes());
                            fos.flush();
                            // sync pushes the line to the storage device before the stream is
                            // closed and loading goes on.
                            fos.getFD().sync();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    } else {
                        //read
                        BufferedReader br = new BufferedReader(new FileReader(deviceinfo));
                        String s = null;
                        while ((s = br.readLine()) != null) {
                            globalVariable.writelog("deviceinfo read "+s);
                            if(!s.split(";")[0].equals("")) {
                                globalVariable.setMachine_no(s.split(";")[0]);
                            }
                            if(!s.split(";")[1].equals("")) {
                                globalVariable.setSta_id(s.split(";")[1]);
                            }
                            if(!s.split(";")[2].equals("")) {
                                globalVariable.setStation_name(s.split(";")[2]);
                            }
                            if(!s.split(";")[3].equals("")) {
                                globalVariable.setAgency(Boolean.parseBoolean(s.split(";")[3]));
                            }
                            if(!s.split(";")[4].equals("")) {
                                globalVariable.setSerial_no(Integer.valueOf(s.split(";")[4]));
                            }
                            if(!s.split(";")[5].equals("")) {
                                globalVariable.setBrightness(Integer.valueOf(s.split(";")[5]));
                            }
                            // String.split drops trailing empty fields, so a line whose server IP
                            // is empty splits into 6 parts, and the length check keeps index 6 in
                            // range. For example, A1;2;S;false;5;80; gives 6 parts and serverIP
                            // stays unchanged.
                            if(s.split(";").length==7 && !s.split(";")[6].equals("")) {
                                globalVariable.setServerIP(s.split(";")[6]);
                            }
                        }
                        br.close();
                        globalVariable.writelog("deviceinfo " +
                                globalVariable.getMachine_no() + ";" +
                                globalVariable.getSta_id() + ";" +
                                globalVariable.getStation_name() + ";" +
                                globalVariable.isAgency() + ";" +
                                globalVariable.getSerial_no() + ";" +
                                globalVariable.getBrightness() + ";" +
                                globalVariable.getServerIP());
                    }
                }catch(Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                }
                try {
                    // Applies the brightness held in globalVariable, which is the file's value if
                    // the file had one, through a shell command that the helper service runs.
                    Intent shintent = new Intent();
                    shintent.setClassName("com.pelledor.lib.suservice", "com.pelledor.lib.suservice.MyService");
                    shintent.putExtra("type", "sh");
                    shintent.putExtra("cmd", "settings put system screen_brightness " + globalVariable.getBrightness());
                    startService(shintent);
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                // Status 5 or 0 is recorded by whether the server answered, and is then reported
                // through httpthread.status().
                if (!globalVariable.isConnectserver()) {
                    tv5.setTextColor(Color.parseColor("#FF0000"));
                    globalVariable.setStatus(5);
                } else {
                    globalVariable.setStatus(0);
                    tv5.setTextColor(Color.parseColor("#0000FF"));
                }
                httpthread.status();
                loadingtype = 5;
                // cknet is started only here, after the device settings and server IP are loaded;
                // step 4 is passed once, so a single cknet thread loops from now on.
                cknet cknet = new cknet();
                cknet.start();
                handler.postDelayed(this, 1000);
            }else if(loadingtype==5){
                // Step 5, stations: asks httpthread.station and waits up to 50 reruns, about 25 s,
                // for isStationok. If the data did not arrive, the Station table is filled from
                // Station.csv on the SD card, but only when it has no rows, so data already held
                // is kept.
                Log.d("TicketPos","station");
                globalVariable.writelog("loading station ");
                tv6.setTextColor(Color.parseColor("#FEE000"));
                if (waits > 0 || globalVariable.testNetwork()) {
                    if (waits == 0) {
                        httpthread.station();
                    }
                    timeout = 0;
                    if (waiting(globalVariable.isStationok(), 50, "station")) {
                        return;
                    }
                }
                if (!globalVariable.isStationok()) {
                    SQLiteDatabase db = DH.getWritableDatabase();
                    Cursor c = db.rawQuery(" SELECT * FROM Station ", null);
                    if (c.getCount() == 0) {
                        globalVariable.ImportFromCSV(db, "Station",new File(globalVariable.getSdpath()+"/Ticket/", "Station.csv"));
                    }
                    c.close();
                }
                loadingtype = 6;
                handler.postDelayed(this, 1000);
            }else if(loadingtype==6){
                // Step 6, tickets: follows step 5's pattern for the Ticket table and Ticket.csv.
                // It changes no label; its result shows in tv6 at step 7.
                Log.d("TicketPos","ticket");
                globalVariable.writelog("loading ticket ");
                if (waits > 0 || globalVariable.testNetwork()) {
                            if (waits == 0) {
                                httpthread.ticket();
                            }
                            timeout = 0;
                            if (waiting(globalVariable.isTicketok(), 50, "ticket")) {
                                return;
                            }
                }
                if (!globalVariable.isTicketok()) {
                            SQLiteDatabase db = DH.getWritableDatabase();
                            Cursor c = db.rawQuery(" SELECT * FROM Ticket ", null);
                            if (c.getCount() == 0) {
                                    globalVariable.ImportFromCSV(db, "Ticket",new File(globalVariable.getSdpath()+"/Ticket/", "Ticket.csv"));
                            }
                            c.close();
                }
                loadingtype = 7;
                handler.postDelayed(this, 1000);
            }else if(loadingtype==7){
                // Step 7, persons: a local Person table is made ready from the CSV before the
                // server request, so login data exists even while the request is pending.
                Log.d("TicketPos","person");
                globalVariable.writelog("loading person ");
                SQLiteDatabase db = DH.getWritableDatabase();
                Cursor c = db.rawQuery(" SELECT * FROM Person ", null);
                // on the step's first run only: a later run may find the table while the server's
                // answer fills it
                if (waits == 0 && c.getCount() == 0) {
                    globalVariable.ImportFromCSV(db, "Person",new File(globalVariable.getSdpath()+"/Ticket/", "Person.csv"));
                }
                c.close();
                if (waits > 0 || globalVariable.testNetwork()) {
                    if (waits == 0) {
                        httpthread.person();
                    }
                            timeout = 0;
                            if (waiting(globalVariable.isPersonok(), 50, "person")) {
                                return;
                            }
                }
                // After the wait, a table still empty because the server sent nothing is filled
                // from the CSV; queryNumEntries counts the rows again, since the first-run cursor
                // count may no longer hold.
                if (!globalVariable.isPersonok()) {
                    if (DatabaseUtils.queryNumEntries(db, "Person") == 0) {
                        globalVariable.ImportFromCSV(db, "Person",new File(globalVariable.getSdpath()+"/Ticket/", "Person.csv"));
                    }
                }
                // tv6 stands for all three data steps: it turns blue only when station, ticket and
                // person data all came from the server.
                if(globalVariable.isPersonok() && globalVariable.isStationok() && globalVariable.isTicketok()){
                    tv6.setTextColor(Color.parseColor("#0000FF"));
                }else{
                    tv6.setTextColor(Color.parseColor("#FF0000"));
                }
                loadingtype = 8;
                handler.postDelayed(this, 1000);
            }else if(loadingtype==8){
                // Step 8 opens the login screen and sets 9, which no branch handles, so the chain
                // ends; this activity is not finished here.
                globalVariable.writelog("loading startActivity login");
                startActivity(intent);
                loadingtype = 9;
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Binds the step labels and makes the logo restore the system bars: a click broadcasts
     * SHOW_NAVBAR and SHOW_STATUSBAR, undoing the HIDE broadcasts sent in onCreate.
     */
    public void init(){
        tv1 = (TextView)findViewById(R.id.sd);
        tv2 = (TextView)findViewById(R.id.printer);
        tv3 = (TextView)findViewById(R.id.wifi);
        tv4 = (TextView)findViewById(R.id.version);
        tv5 = (TextView)findViewById(R.id.server);
        tv6 = (TextView)findViewById(R.id.data);
        imlogo = (ImageView)findViewById(R.id.login_logo);
        imlogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按logo");
                try {
                    Log.d("TicketPos","後門");
                    Intent SHOW_NAVBAR = new Intent("com.android.SHOW_NAVBAR");
                    sendBroadcast(SHOW_NAVBAR);
                    Intent SHOW_STATUSBAR = new Intent("com.android.SHOW_STATUSBAR");
                    sendBroadcast(SHOW_STATUSBAR);
                    globalVariable.writelog("logo後門");
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns the wlan0 hardware address as colon-separated upper-case hex and stores it in
     * globalVariable. For example, bytes 0A, 1B, FF become 0A:1B:FF. A wlan0 with no address gives
     * an empty string, and no wlan0 or an exception gives the fixed fallback; in both cases the
     * stored value is left unchanged.
     */
    public String getMacAddr() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : interfaces) {
                if (!ni.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // %02X prints a negative byte as two unsigned hex digits, so (byte) -1 becomes
                    // FF rather than a signed value; the trailing colon is removed below.
                    sb.append(String.format("%02X:", b));
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                globalVariable.setMacAddr(sb.toString());
                return sb.toString();
            }
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
    /**
     * The CallBackValue methods have empty bodies: while loading, callbacks sent to this activity
     * are ignored, and results travel only through the flags in globalVariable.
     */
    @Override
    public void fillnoprice() {

    }

    @Override
    public void ckprint() {

    }

    @Override
    public void SendMessageValue(String strValue) {

    }

    @Override
    public void querymesg(String ticketid,JSONObject jsonObj) {

    }

    @Override
    public void wifiset(int i) {

    }

    @Override
    public void loginmesg(JSONObject obj) {

    }

    @Override
    public void cancel(JSONObject obj,JSONObject obj1,String time,String id) {

    }

    @Override
    public void settingdata(int type) {

    }

    @Override
    public void setpwmesg(JSONObject obj1) {

    }

    @Override
    public void changereprint(int check) {

    }

    @Override
    public void setstopname(String name) {

    }

    @Override
    public void isprinting() {

    }

    @Override
    public void setBrightness(int bright) {

    }


    @Override
    public void logout() {

    }

    /**
     * Finds the SD card path through non-public StorageManager members reached by reflection.
     * getVolumes lists VolumeInfo objects, and the first one whose getType() is 0 and whose
     * DiskInfo reports isSd supplies its path field. sdpath is set only when such a volume is
     * found, so the earlier value is kept otherwise, and missing members are only logged.
     */
    public void getSDcardDir(Context context) {
        String str = null;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            Method isSd = diskInfoClazz.getMethod("isSd");

            Class<?> volumeInfo = Class.forName("android.os.storage.VolumeInfo");
            Method getType = volumeInfo.getMethod("getType");
            Method getDisk = volumeInfo.getMethod("getDisk");
            Field path1 = volumeInfo.getDeclaredField("path");
            Method getVolumes = sm.getClass().getMethod("getVolumes");
            List<Class<?>> result = (List<Class<?>>) getVolumes.invoke(sm);
            for (int i = 0; i < result.size(); i++) {
                Object vol = result.get(i);
                if ((Integer) (getType.invoke(vol)) == 0) {
                    Object disk = getDisk.invoke(vol);
                    if (disk != null && (Boolean) isSd.invoke(disk)) {
                        str = (String) path1.get(vol);
                        break;
                    }
                }
            }
            Log.d("TicketPos", str + File.separator);
            if(str != null) {
                globalVariable.setSdpath(str);
            }
        } catch (NoSuchMethodException e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }
    /**
     * Copies the URL's stream into filename 1 KB at a time and sets isdownload when the copy
     * completes. Errors while connecting or copying are logged, not thrown, so only the closes in
     * finally can throw. The network I/O runs on the calling thread, which is verthread or cknet,
     * never MainTime.
     */
    public  void saveUrl(final String filename,final String urlString)
            throws MalformedURLException, IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        Log.d("TicketPos","saveUrl "+filename+";"+urlString);
        try {
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);

            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1)
            {
                fout.write(data, 0, count);
            }

            // isdownload becomes true after any complete download, TTS.txt included; cknet skips
            // its own update check once it is set.
            globalVariable.setIsdownload(true);

        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
            // a file that did not come whole is not left to be taken as complete
            new File(filename).delete();
        } finally {
            Log.d("TicketPos","saveUrl down");
            if (in != null)
                in.close();
            if (fout != null)
                fout.close();
        }
    }
    /**
     * Receives the broadcast that the update service sends and only logs its Updata extra.
     */
    public class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getExtras().getString("Updata");
            globalVariable.writelog("Updata service return "+data);
        }

    }
    /**
     * Does step 2's address work off the main thread. It loads deviceinfo.txt into the globals;
     * then, if the outside network works, it resolves the server host, and when the answer differs
     * from the stored server IP it stores the new IP and rewrites deviceinfo.txt. It always ends
     * by setting getipthok, which ends step 2's wait, because all errors on the way are caught and
     * logged.
     */
    public class setip extends Thread{
        @Override
        public void run() {
            super.run();
            globalVariable.writelog("setip");
            try {
                File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                if (file.exists()) {
                    //read
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String s = null;
                    while ((s = br.readLine()) != null) {
                        globalVariable.writelog("setip deviceinfo read " + s);
                        Log.d("TicketPos","deviceinfo "+s);
                        // Applies the same field rules as step 4: empty fields keep the current
                        // value, and index 6 is read only when the split gives 7 parts.
                        if (!s.split(";")[0].equals("")) {
                            globalVariable.setMachine_no(s.split(";")[0]);
                        }
                        if (!s.split(";")[1].equals("")) {
                            globalVariable.setSta_id(s.split(";")[1]);
                        }
                        if (!s.split(";")[2].equals("")) {
                            globalVariable.setStation_name(s.split(";")[2]);
                        }
                        if (!s.split(";")[3].equals("")) {
                            globalVariable.setAgency(Boolean.parseBoolean(s.split(";")[3]));
                        }
                        if (!s.split(";")[4].equals("")) {
                            globalVariable.setSerial_no(Integer.valueOf(s.split(";")[4]));
                        }
                        if (!s.split(";")[5].equals("")) {
                            globalVariable.setBrightness(Integer.valueOf(s.split(";")[5]));
                        }
                        if (s.split(";").length == 7 && !s.split(";")[6].equals("")) {
                            globalVariable.setServerIP(s.split(";")[6]);
                        }
                    }
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            if(globalVariable.testoutsidenetwork()){
                try {
                    InetAddress inetAddress = InetAddress.getByName("www.ticketserver.example");
                    // isReachable is called here and twice more below, each with up to 2000 ms, so
                    // an unreachable host can hold this thread for about 6 s before the ping
                    // fallback runs.
                    Log.d("TicketPos","setip inetAddress "+inetAddress.getHostAddress()+" "+inetAddress.isReachable(2000));
                    globalVariable.writelog("setip inetAddress "+inetAddress.getHostAddress()+" "+inetAddress.isReachable(2000));
                    if(inetAddress.isReachable(2000)){
                        // Only a non-empty, changed address is stored. deviceinfo.txt is rewritten
                        // only if it already exists, so step 4 still creates it with all of its
                        // fields.
                        if (!inetAddress.getHostAddress().equals("") && !globalVariable.getServerIP().equals(inetAddress.getHostAddress())){
                                globalVariable.setServerIP(inetAddress.getHostAddress());
                                Log.d("TicketPos", "setip setServerIP " + globalVariable.getServerIP());
                                globalVariable.writelog("setip setServerIP " + globalVariable.getServerIP());
                            try {
                                File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                                if (file.exists()) {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    try {
                                        fos.write((globalVariable.getMachine_no() + ";" +
                                                globalVariable.getSta_id() + ";" +
                                                globalVariable.getStation_name() + ";" +
                                                globalVariable.isAgency() + ";" +
                                                (globalVariable.getSerial_no()) + ";" +
                                                (globalVariable.getBrightness()) + ";" +
                                                globalVariable.getServerIP()).getBytes());
                                        fos.flush();
                                        fos.getFD().sync();
                                        fos.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        globalVariable.writeexception(e);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            //write ip
                        }
                    }else{
                        // When isReachable fails, globalVariable.pingtest on the same address
                        // decides instead, and the same update rule follows.
                        if(globalVariable.pingtest(inetAddress.getHostAddress())) {
                            if (!inetAddress.getHostAddress().equals("") && !globalVariable.getServerIP().equals(inetAddress.getHostAddress())){
                                    globalVariable.setServerIP(inetAddress.getHostAddress());
                                    Log.d("TicketPos", "setip setServerIP " + globalVariable.getServerIP());
                                    globalVariable.writelog("setip setServerIP " + globalVariable.getServerIP());
                                try {
                                    File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                                    if (file.exists()) {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            fos.write((globalVariable.getMachine_no() + ";" +
                                                    globalVariable.getSta_id() + ";" +
                                                    globalVariable.getStation_name() + ";" +
                                                    globalVariable.isAgency() + ";" +
                                                    (globalVariable.getSerial_no()) + ";" +
                                                    (globalVariable.getBrightness()) + ";" +
                                                    globalVariable.getServerIP()).getBytes());
                                            fos.flush();
                                            fos.getFD().sync();
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVariable.writeexception(e);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    globalVariable.writeexception(e);
                                }
                            //write ip
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
            globalVariable.setGetipthok(true);
        }
    }
    /**
     * Checks for a newer APK and either hands it to the update service or lets loading go on. It
     * fetches TTS.txt, waits for it, reads the Ver, File and UpdateDate lines and compares
     * versions as floats. It runs on verthread; in most paths it raises loadingtype to at least 4
     * and turns tv4 blue through runOnUiThread. After upapk, after a wait that ends without the
     * APK, or after an exception, step 3's own count moves loading on.
     */
    public void ckver() {
        try {
            String newversion = "";
            String path = "";
            String UpdateDate = "";
            try {
                if (globalVariable.testNetwork()) {
                    saveUrl(
                            Environment.getExternalStorageDirectory() + "/Ticket/" + "TTS.txt",
                            "http://www.ticketserver.example/AutoUpdata/TTS.txt");
                }
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
            // waits at most 10 s: with no network the file may never come
            for (int i = 0; i < 10; i++) {
                if(!(new File(Environment.getExternalStorageDirectory() + "/Ticket/","TTS.txt").exists())) {
                    Thread.sleep(1000);
                }else{
                    break;
                }
            }
            File updata = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "TTS.txt");
            if (updata.exists()) {
                //read
                BufferedReader br = new BufferedReader(new FileReader(updata));
                String d = null;
                // Each line is key;value, and the key is matched with contains, tested in the
                // order Ver, File, UpdateDate. For example, Ver;1.3 sets newversion to 1.3, and a
                // File line sets the download URL.
                while ((d = br.readLine()) != null) {
                    Log.d("TicketPos", "updatainfo " + d);
                    if (d.contains("Ver")) {
                        newversion = d.split(";")[1];
                        Log.d("TicketPos", "newversion " + globalVariable.getVersion() + ";" + newversion);
                    } else if (d.contains("File")) {
                        path = d.split(";")[1];
                    } else if (d.contains("UpdateDate")) {
                        UpdateDate = d.split(";")[1];
                    }
                }
                br.close();
            }
            if (!newversion.equals("")) {
                // Example: installed 1.2 and offered 1.3 compare as 1.2 < 1.3, so TTS_1.3.apk is
                // downloaded unless it is already in /Ticket.
                if (Float.valueOf(globalVariable.getVersion()) < Float.valueOf(newversion)) {
                    if (!(new File(Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk")).exists()) {
                        if (globalVariable.testNetwork()) {
                            saveUrl(
                                    Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk",
                                    path);
                        }
                    }
                    // waits at most 60 s for a download that failed
                    for (int i = 0; i < 120; i++) {
                        if (!(new File(Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk").exists())) {
                            Thread.sleep(500);
                        } else {
                            Date date = new Date();
                            // The update is installed only once the current time is past
                            // UpdateDate, parsed with sdFormat; until then loading goes on and the
                            // APK stays for a later start. A date that does not fit the pattern
                            // throws, and the outer catch logs it.
                            if(date.after(sdFormat.parse(UpdateDate))){
                                upapk(newversion);
                            }else{
                                loadingtype = Math.max(loadingtype, 4);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        //更新介面上的元件
                                        tv4.setTextColor(Color.parseColor("#0000FF"));
                                    }
                                });
                            }
                            break;
                        }
                    }
                } else {
                    // Offered version not newer: a leftover APK of that version is deleted so it
                    // is not installed later.
                    if ((new File(Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk")).exists()) {
                        (new File(Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk")).delete();
                    }
                    loadingtype = Math.max(loadingtype, 4);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //更新介面上的元件
                            tv4.setTextColor(Color.parseColor("#0000FF"));
                        }
                    });
                }
            } else {
                // the loading steps may have gone on already: they are never moved back
                loadingtype = Math.max(loadingtype, 4);
                runOnUiThread(new Runnable() {
                    public void run() {
                        //更新介面上的元件
                        tv4.setTextColor(Color.parseColor("#0000FF"));
                    }
                });
            }
        }catch(Exception e){
                globalVariable.writeexception(e);
                e.printStackTrace();
        }
    }
    /**
     * Passes the APK path, this package and its launch class to the update service through
     * updataintent; loadingtype is not moved, so step 3 goes on by its own count.
     */
    public void upapk(String newversion){
        globalVariable.writelog("need updata "+globalVariable.getVersion()+" to "+newversion);
        updataintent.putExtra("type","updata");
        updataintent.putExtra("apk",Environment.getExternalStorageDirectory()+"/Ticket/TTS_"+newversion+".apk");
        updataintent.putExtra("packsgename","com.pelledor.lib.ticketpos");
        updataintent.putExtra("classname","com.pelledor.lib.ticketpos.LoadingActivity");
        startService(updataintent);
    }
    /**
     * Runs ckver off the main thread, since ckver downloads and sleeps.
     */
    public class verthread extends Thread{
        @Override
        public void run() {
            super.run();
            ckver();
        }
    }
    /**
     * Background loop started in step 4 that has no exit. Every 60 s, with the server network up,
     * it sends the records saved in Unupload, replays queued logins, logouts and station changes,
     * downloads a newer APK if no download has succeeded yet, and uploads logs by FTP. With no
     * outside network it reconnects Wi-Fi; with outside network but no server it looks up the
     * server address again, as setip does.
     */
    public class cknet extends  Thread{
        @Override
        public void run() {
            super.run();
            while(true) {
                try {
                    if (globalVariable.testNetwork()) {
                        try {
                            // Each Unupload file is read whole, then deleted together with its
                            // backup copy, and only after that are its records decoded and sent.
                            File[] file = new File(globalVariable.getSdpath() + "/Ticket/Unupload/").listFiles();
                            if (file.length > 0) {
                                globalVariable.writelog("start Unupload ");
                                for (int i = 0; i < file.length; i++) {
                                    int size = (int) file[i].length();
                                    byte[] bytes = new byte[size];
                                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file[i]));
                                    buf.read(bytes, 0, bytes.length);
                                    buf.close();
                                    file[i].delete();
                                    // its backup copy has the same name
                                    new File(globalVariable.getBackuppath(), file[i].getName()).delete();
                                    // dataReceive fills decode.datalist with records, and each is
                                    // decoded in turn: type 1 goes to ticketinsert with its fields
                                    // in a map, and type 0 goes to ticketcancel. The list is then
                                    // cleared, so the next file's records are not sent together
                                    // with these.
                                    decode.dataReceive(bytes, bytes.length);
                                    if (!decode.datalist.isEmpty()) {
                                        for (int j = 0; j < decode.datalist.size(); j++) {
                                            decode.decode(decode.datalist.get(j));
                                            if (decode.getType() == 1) {
                                                HashMap<String,String> hashMap = new HashMap<String,String>();
                                                hashMap.put("route_id",decode.getRoute_id());
                                                hashMap.put("sta1_id",decode.getSta1_id());
                                                hashMap.put("sta2_id",decode.getSta2_id());
                                                hashMap.put("ticket_type",decode.getTicket_type());
                                                hashMap.put("price",decode.getPrice());
                                                hashMap.put("id",decode.getSeller_id());
                                                hashMap.put("machine_no",decode.getMachine_no());
                                                hashMap.put("agency",String.valueOf(decode.isAgency()));
                                                httpthread.ticketinsert(decode.getTicket_id(),
                                                        hashMap,
                                                        decode.getSta_id(),
                                                        decode.getSale_time());
                                            } else if (decode.getType() == 0) {
                                                httpthread.ticketcancel(null,
                                                        decode.getTicket_id(),
                                                        decode.getSale_time(),
                                                        decode.getSeller_id(),
                                                        decode.getMachine_no(),
                                                        decode.getSta_id(),
                                                        decode.isAgency(),
                                                        decode.getPrice());
                                            }
                                        }
                                        decode.datalist.clear();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                        File temp = new File(globalVariable.getSdpath() + "/Ticket/", "temp.txt");
                        File tempback = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "temp.txt");
                        // the queued logins, kept in the app's own storage
                        File templogin = new File(globalVariable.getFilesDir(), "temp.txt");
                        List<String> readtxt = new ArrayList<String>();
                        try {
                            // templogin is read before the SD-card temp.txt, so its lines are
                            // replayed first; both files, and the copy on primary external
                            // storage, are deleted once read.
                            for (File queued : new File[]{templogin, temp}) {
                                if (queued.exists()) {
                                    globalVariable.writelog("start temp ");
                                    //read
                                    BufferedReader br = new BufferedReader(new FileReader(queued));
                                    String s = null;
                                    while ((s = br.readLine()) != null) {
                                        readtxt.add(s);
                                    }
                                    br.close();
                                }
                            }
                            templogin.delete();
                            temp.delete();
                            tempback.delete();
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                        if (readtxt.size() > 0) {
                            for (int i = 0; i < readtxt.size(); i++) {
                                // The first field chooses the call and the remaining fields are
                                // its arguments; for example, Logout;a;b calls
                                // httpthread.logout(a, b). Lines with any other first field are
                                // dropped.
                                switch (readtxt.get(i).split(";")[0]) {
                                    case "Login":
                                        httpthread.login(readtxt.get(i).split(";")[1], readtxt.get(i).split(";")[2], readtxt.get(i).split(";")[3]);
                                        break;
                                    case "Logout":
                                        httpthread.logout(readtxt.get(i).split(";")[1], readtxt.get(i).split(";")[2]);
                                        break;
                                    case "MachineChangeStation":
                                        httpthread.machinechangestation(readtxt.get(i).split(";")[1],
                                                readtxt.get(i).split(";")[2],
                                                Boolean.parseBoolean(readtxt.get(i).split(";")[3]),
                                                readtxt.get(i).split(";")[4]);
                                        break;
                                }
                            }
                            readtxt.clear();
                        }
                        try {
                            // Runs only while no download has succeeded since start. It only
                            // downloads a newer APK and calls no upapk; ckver's date check
                            // installs it on a later start.
                            if (!globalVariable.isIsdownload()) {
                                String newversion = "";
                                String path = "";
                                String UpdateDate = "";
                                try {
                                    saveUrl(
                                            Environment.getExternalStorageDirectory() + "/Ticket/" + "TTS.txt",
                                            "http://www.ticketserver.example/AutoUpdata/TTS.txt");
                                } catch (Exception e) {
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }
                                File updata = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "TTS.txt");
                                if (updata.exists()) {
                                    //read
                                    BufferedReader br = new BufferedReader(new FileReader(updata));
                                    String d = null;
                                    while ((d = br.readLine()) != null) {
                                        Log.d("TicketPos", "updatainfo " + d);
                                        if (d.contains("Ver")) {
                                            newversion = d.split(";")[1];
                                            Log.d("TicketPos", "newversion " + globalVariable.getVersion() + ";" + newversion);
                                        } else if (d.contains("File")) {
                                            path = d.split(";")[1];
                                        } else if (d.contains("UpdateDate")) {
                                            UpdateDate = d.split(";")[1];
                                        }
                                    }
                                    br.close();
                                    if (!newversion.equals("")) {
                                        if (Float.valueOf(globalVariable.getVersion()) < Float.valueOf(newversion)) {
                                            if (!(new File(Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk")).exists()) {
                                                saveUrl(
                                                        Environment.getExternalStorageDirectory() + "/Ticket/TTS_" + newversion + ".apk",
                                                        path);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                        try {
                            // Uploads the SD card's log folder under the machine number whenever
                            // isIsftp is false.
                            if (!globalVariable.isIsftp()) {
                                globalVariable.writelog("cknet ftp ");
                                ftp.ftplog(globalVariable.getSdpath() + "/Ticket/Log/", globalVariable.getMachine_no());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    } else if (!globalVariable.testoutsidenetwork()) {
                        wifi.addNetWorkAndConnect(globalVariable.getSSID(), globalVariable.getPW(), globalVariable.getTYPE());
                    } else {
                        // Outside network up but no server: resolves the server host again, and
                        // stores and writes a changed address with the same rules as setip.
                        try {
                            InetAddress inetAddress = InetAddress.getByName("www.ticketserver.example");
                            globalVariable.writelog("cknet inetAddress " + inetAddress.getHostAddress());
                            Log.d("TicketPos", "cknet inetAddress " + inetAddress.getHostAddress());
                            if (inetAddress.isReachable(2000)) {
                                if (!inetAddress.getHostAddress().equals("") && !globalVariable.getServerIP().equals(inetAddress.getHostAddress())) {
                                    globalVariable.setServerIP(inetAddress.getHostAddress());
                                    Log.d("TicketPos", "cknet setServerIP " + globalVariable.getServerIP());
                                    globalVariable.writelog("cknet setServerIP " + globalVariable.getServerIP());
                                    File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                                    if (file.exists()) {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            fos.write((globalVariable.getMachine_no() + ";" +
                                                    globalVariable.getSta_id() + ";" +
                                                    globalVariable.getStation_name() + ";" +
                                                    globalVariable.isAgency() + ";" +
                                                    (globalVariable.getSerial_no()) + ";" +
                                                    (globalVariable.getBrightness()) + ";" +
                                                    globalVariable.getServerIP()).getBytes());
                                            fos.flush();
                                            fos.getFD().sync();
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVariable.writeexception(e);
                                        }
                                    }
                                }
                            } else {
                                globalVariable.writelog("isReachable false " + inetAddress.getHostAddress());
                                Log.d("TicketPos", "isReachable false" + inetAddress.getHostAddress());
                                if (globalVariable.pingtest(inetAddress.getHostAddress())
                                        && !inetAddress.getHostAddress().equals("")
                                        && !globalVariable.getServerIP().equals(inetAddress.getHostAddress())) {
                                    globalVariable.setServerIP(inetAddress.getHostAddress());
                                    Log.d("TicketPos", "cknet setServerIP " + globalVariable.getServerIP());
                                    globalVariable.writelog("cknet setServerIP " + globalVariable.getServerIP());
                                    File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                                    if (file.exists()) {
                                        FileOutputStream fos = new FileOutputStream(file);
                                        try {
                                            fos.write((globalVariable.getMachine_no() + ";" +
                                                    globalVariable.getSta_id() + ";" +
                                                    globalVariable.getStation_name() + ";" +
                                                    globalVariable.isAgency() + ";" +
                                                    (globalVariable.getSerial_no()) + ";" +
                                                    (globalVariable.getBrightness()) + ";" +
                                                    globalVariable.getServerIP()).getBytes());
                                            fos.flush();
                                            fos.getFD().sync();
                                            fos.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVariable.writeexception(e);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                    // One pass per minute. The sleep is inside the try, so an interruption is
                    // logged and the loop goes on.
                    Thread.sleep(60000);
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        }
    }
}

/*
 * Runs the main ticket-booth screen after login: four tab buttons swap the sale, refund,
 * shift-change and settings pages inside one frame, and callbacks open or close the sub-pages for
 * reprinting, sending data and Wi-Fi on top of those tabs. A once-a-second runnable updates the
 * clock, the connection icon, the SD warning and the auto-clearing message line. The refund
 * callbacks check the server reply, scan the local daily History CSVs for an earlier refund, and
 * write each refund to the History CSV, the per-employee Work file and the day totals held in the
 * Application object. Logout appends a logout line to the Work file, copies that file into a
 * per-employee archive, empties the Work folder and finishes the activity.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements CallBackValue, and the overridden methods below are how other code changes the frame,
 * shows messages, asks for printer checks or runs refunds; most of them move UI work onto the main
 * thread with runOnUiThread, so they can be called from background threads.
 */
public class workspace  extends AppCompatActivity implements CallBackValue {
    TextView tvtime, tvmessage, tvtname, tvsd;
    /**
     * The Application object, cast in onCreate; it holds the log writer, the storage root path,
     * the logged-in employee, the reprint and ticket lists and the running day totals that refunds
     * subtract from.
     */
    GlobalVariable globalVariable;
    SaleFragment salefragment;
    RefundFragment refundFragment;
    ChangeFragment changeFragment;
    SettingFragment settingFragment;
    DatasendFragment datasendFragment;
    ReprintFragment reprintFragment;
    WifiFragment wifiFragment;
    Context context;

    /**
     * Created in onCreate with this activity as its argument; used here for logout, refund
     * (ticketcancel) and person-list requests.
     */
    httpthread httpthread;

    FragmentManager fragmentManager;
    ImageView imageView;
    Button btsale, btrf, btch, btset;
    /**
     * Which tab is current: 0 sale, 1 refund, 2 shift change, 3 settings. Each go* method returns
     * early when its tab is already current, so pressing the active button again does nothing.
     */
    int fragmentpage = 0;
    /**
     * Built during activity construction, so it posts to the main thread; it drives the cMainTime
     * tick.
     */
    Handler handler = new Handler();
    /**
     * Clock text on screen, to the minute, e.g. "2024/01/05  14:07" with two spaces.
     */
    SimpleDateFormat timesdFormat = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
    /**
     * Timestamp used in logout lines, server requests and History rows.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Names one History CSV per calendar day, e.g. 20240105.csv.
     */
    SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");

    /**
     * Sale-tab button handler. It sets the four button backgrounds so only the sale button shows
     * its selected (_2) image, records tab 0, and in one transaction drops any open sub-page
     * before showing or placing the sale fragment.
     */
    public void gosale(View view) {
        globalVariable.writelog("按售票");
        try {
            if (fragmentpage != 0) {
                btsale.setBackground(getResources().getDrawable(R.drawable.salebtn_2));
                btrf.setBackground(getResources().getDrawable(R.drawable.refundbtn_1));
                btch.setBackground(getResources().getDrawable(R.drawable.changebtn_1));
                btset.setBackground(getResources().getDrawable(R.drawable.settingbtn_1));
                fragmentpage = 0;

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The reprint, data-send and Wi-Fi pages are opened from inside a tab by callbacks
                // and do not change fragmentpage, so every tab switch removes whichever of them is
                // attached.
                if (datasendFragment.isAdded()) {
                    fragmentTransaction.remove(datasendFragment);
                }
                if (reprintFragment.isAdded()) {
                    fragmentTransaction.remove(reprintFragment);
                }
                if (wifiFragment.isAdded()) {
                    fragmentTransaction.remove(wifiFragment);
                }
                // An attached fragment is just shown again; otherwise replace clears whatever is
                // in R.id.frame and adds this one under its tag.
                if (salefragment.isAdded()) {
                    fragmentTransaction.show(salefragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, salefragment, "sale");
                }
                fragmentTransaction.commit();

                // A tab switch also clears the status message so a note from the previous page
                // does not linger.
                tvmessage.setText("");
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Refund-tab handler; same steps as gosale with tab 1 and the refund fragment.
     */
    public void gorefund(View view) {
        globalVariable.writelog("按退票");
        try {

            if (fragmentpage != 1) {
                btsale.setBackground(getResources().getDrawable(R.drawable.salebtn_1));
                btrf.setBackground(getResources().getDrawable(R.drawable.refundbtn_2));
                btch.setBackground(getResources().getDrawable(R.drawable.changebtn_1));
                btset.setBackground(getResources().getDrawable(R.drawable.settingbtn_1));
                fragmentpage = 1;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (datasendFragment.isAdded()) {
                    fragmentTransaction.remove(datasendFragment);
                }
                if (reprintFragment.isAdded()) {
                    fragmentTransaction.remove(reprintFragment);
                }
                if (wifiFragment.isAdded()) {
                    fragmentTransaction.remove(wifiFragment);
                }
                if (refundFragment.isAdded()) {
                    fragmentTransaction.show(refundFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, refundFragment, "refund");
                }
                fragmentTransaction.commit();

                tvmessage.setText("");
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Shift-change tab handler; same steps as gosale with tab 2 and the change fragment, which is
     * also the page changereprint returns to.
     */
    public void gochange(View view) {
        globalVariable.writelog("按交班");
        try {
            if (fragmentpage != 2) {
                btsale.setBackground(getResources().getDrawable(R.drawable.salebtn_1));
                btrf.setBackground(getResources().getDrawable(R.drawable.refundbtn_1));
                btch.setBackground(getResources().getDrawable(R.drawable.changebtn_2));
                btset.setBackground(getResources().getDrawable(R.drawable.settingbtn_1));
                fragmentpage = 2;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (datasendFragment.isAdded()) {
                    fragmentTransaction.remove(datasendFragment);
                }
                if (reprintFragment.isAdded()) {
                    fragmentTransaction.remove(reprintFragment);
                }
                if (wifiFragment.isAdded()) {
                    fragmentTransaction.remove(wifiFragment);
                }
                if (changeFragment.isAdded()) {
                    fragmentTransaction.show(changeFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, changeFragment, "change");
                }
                fragmentTransaction.commit();

                tvmessage.setText("");
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Settings tab handler; same steps as gosale with tab 3 and the settings fragment, which
     * settingdata and wifiset return to.
     */
    public void gosetting(View view) {
        globalVariable.writelog("按設定");
        try {
            if (fragmentpage != 3) {
                btsale.setBackground(getResources().getDrawable(R.drawable.salebtn_1));
                btrf.setBackground(getResources().getDrawable(R.drawable.refundbtn_1));
                btch.setBackground(getResources().getDrawable(R.drawable.changebtn_1));
                btset.setBackground(getResources().getDrawable(R.drawable.settingbtn_2));
                fragmentpage = 3;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                if (datasendFragment.isAdded()) {
                    fragmentTransaction.remove(datasendFragment);
                }
                if (reprintFragment.isAdded()) {
                    fragmentTransaction.remove(reprintFragment);
                }
                if (wifiFragment.isAdded()) {
                    fragmentTransaction.remove(wifiFragment);
                }

                if (settingFragment.isAdded()) {
                    fragmentTransaction.show(settingFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, settingFragment, "setting");
                }
                fragmentTransaction.commit();
                tvmessage.setText("");
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Logout button handler. It shows a dialog that cannot be dismissed by tapping outside; Cancel
     * only closes it, and confirming runs the whole logout sequence and ends the activity.
     */
    public void logout(View view) {
        globalVariable.writelog("按登出");
        try {
            AlertDialog.Builder redoBuilder = new AlertDialog.Builder(this);
            redoBuilder.setTitle("登出");
            redoBuilder.setMessage("是否登出售票機?");
            redoBuilder.setNegativeButton("取消", new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            redoBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // One Date is taken up front so the server request and the logout line in the
                    // Work file carry the same timestamp.
                    Date date = new Date();
                    globalVariable.writelog("確定登出");
                    // The reprint list is cleared before the server call here, whereas the
                    // callback version logout() clears it after.
                    globalVariable.getTicketreprintlist().clear();

                    httpthread.logout(globalVariable.getEmpID(), sdFormat.format(date));
                    try {
                        // Appends "logouttime;<time>" to Work/<EmpID>.txt; flush plus
                        // getFD().sync() forces the bytes to storage before the file is copied in
                        // the next block.
                        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", globalVariable.getEmpID() + ".txt");
                        FileOutputStream fos = new FileOutputStream(file, true);

                        fos.write(("logouttime;" + sdFormat.format(date) + "\n").getBytes());
                        fos.flush();
                        fos.getFD().sync();
                        fos.close();
                    } catch (Exception e) {

                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }

                    try {
                        FileChannel in = null, out = null;
                        FileOutputStream fosout;
                        // Archive target: Ticket/<EmpID>/<login time>.txt, with every ':' in the
                        // login time turned into ';' so the time can be used in a file name.
                        File desfile = new File(globalVariable.getSdpath() + "/Ticket/" + globalVariable.getEmpID() + "/", globalVariable.getLogintime().replaceAll(":", ";") + ".txt");
                        fosout = new FileOutputStream(desfile, true);

                        File infile = new File(globalVariable.getSdpath() + "/Ticket/Work/", globalVariable.getEmpID() + ".txt");
                        FileInputStream fosin = new FileInputStream(infile);
                        try {
                            in = fosin.getChannel();
                            out = fosout.getChannel();
                            // Copies the whole Work file through the channels in one transferTo
                            // call, starting at offset 0.
                            in.transferTo(0, in.size(), out);
                        } catch (Exception e) {

                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        } finally {
                            // The sync and channel closes run in finally, so they happen even when
                            // the transfer throws.
                            fosout.getFD().sync();
                            in.close();
                            out.close();
                        }
                        fosout.close();
                        fosin.close();
                        // Success is judged by equal lengths. The target is opened in append mode,
                        // so if it already held data, e.g. 300 bytes plus a copied 500, its length
                        // 800 differs from 500 and the failure line is logged.
                        if (infile.length() == desfile.length()) {
                            globalVariable.writelog("歷史結帳條儲存成功");
                        } else {
                            globalVariable.writelog("歷史結帳條儲存失敗");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    // EmpID is cleared only after every path above has been built from it.
                    globalVariable.setEmpID("");

                    // Each file in the Work folder is opened with a non-append FileOutputStream,
                    // which truncates it to zero bytes, then deleted; so the shift data survives
                    // only in the archive copy made above.
                    File[] files = new File(globalVariable.getSdpath() + "/Ticket/Work/").listFiles();
                    try {
                        for (File f : files) {
                            FileOutputStream fos = new FileOutputStream(f);
                            f.delete();
                            fos.getFD().sync();
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }

                    // Closing the activity ends the session; onStop then removes the clock tick.
                    finish();
                }
            });
            redoBuilder.setCancelable(false);
            redoBuilder.create().show();
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs once a second on the main thread while the activity is started: updates the clock, the
     * connection icon, the message timeout and the SD warning, then reposts itself.
     */
    Runnable cMainTime = new Runnable() {
        @Override
        public void run() {
            Date date = new Date();
            // Comparing first avoids setting the text again each second when the minute has not
            // changed.
            if (!tvtime.getText().toString().equals(timesdFormat.format(date))) {
                tvtime.setText(timesdFormat.format(date));
            }
            // The icon changes only on a transition: a status above 4 switches to the
            // no-connection image once, and a status of 4 or less switches back once.
            // connectstatus starts false, so the first tick with status at most 4 sets the
            // connected image.
            if (globalVariable.getStatus() > 4) {
                if (connectstatus) {

                    globalVariable.writelog("status 斷線5次");
                    connectstatus = false;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.no_connecting));
                }
            } else {
                if (!connectstatus) {
                    globalVariable.writelog("有連線");
                    connectstatus = true;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.connecting));
                }
            }
            // mesgcount counts seconds since a message was shown and stops at 10. Every place that
            // shows a message sets it to 0; after nine ticks it reaches 9 and the line is cleared,
            // then it stays at 10 until the next reset.
            if (mesgcount < 10) {
                mesgcount++;
            }
            if (mesgcount == 9) {
                tvmessage.setText("");
            }
            // Same edge pattern for storage: sdstatus starts true, so the error text appears on
            // the first failed cksd() check and is cleared on the first passing one after that.
            if (!globalVariable.cksd()) {
                if (sdstatus) {
                    tvsd.setText("SD卡錯誤");
                    sdstatus = false;
                }
            } else {
                if (!sdstatus) {
                    tvsd.setText("");
                    sdstatus = true;
                }
            }
            // Reposting at the end keeps one pending tick at a time; onStop cancels it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Database helper created in onCreate; the Station and Person tables are read through it.
     */
    DBHelper DH = null;
    int mesgcount = 0;
    /**
     * Initial values make the first tick set the connection icon but leave the SD label untouched
     * until a check fails.
     */
    boolean connectstatus = false, sdstatus = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainview);
        // The Application class is GlobalVariable; every method here reads paths, the employee and
        // the totals through this cast.
        globalVariable = (GlobalVariable) getApplication();
        DH = new DBHelper(this);
        httpthread = new httpthread(this);
        globalVariable.writelog("workspace onCreate");
        context = this;
    }

    /**
     * Shows a message from any thread: the counter reset makes cMainTime clear the text about nine
     * seconds later, and the text itself is set on the UI thread.
     */
    @Override
    public void SendMessageValue(final String strValue) {
        globalVariable.writelog("callback SendMessageValue");
        try {
            mesgcount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvmessage.setText(strValue);
                }
            });
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void changereprint(int type) {
        globalVariable.writelog("按補印結帳條 " + type);
        try {
            if (type == 0) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (reprintFragment.isAdded()) {
                    fragmentTransaction.show(reprintFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, reprintFragment, "reprint");
                }
                fragmentTransaction.commit();
                tvmessage.setText("");
            } else {
                if (type == 1) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (reprintFragment.isAdded()) {
                        fragmentTransaction.remove(reprintFragment);
                    }
                    if (changeFragment.isAdded()) {
                        fragmentTransaction.show(changeFragment);
                    } else {
                        fragmentTransaction.replace(R.id.frame, changeFragment, "change");
                    }
                    fragmentTransaction.commit();
                    tvmessage.setText("");
                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void settingdata(int type) {
        globalVariable.writelog("按售票資料傳送 " + type);
        try {
            if (type == 0) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (datasendFragment.isAdded()) {
                    fragmentTransaction.show(datasendFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, datasendFragment, "datasend");
                }
                fragmentTransaction.commit();
                tvmessage.setText("");
            } else {
                if (type == 1) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (datasendFragment.isAdded()) {
                        fragmentTransaction.remove(datasendFragment);
                    }
                    if (settingFragment.isAdded()) {
                        fragmentTransaction.show(settingFragment);
                    } else {
                        fragmentTransaction.replace(R.id.frame, settingFragment, "setting");
                    }
                    fragmentTransaction.commit();
                    tvmessage.setText("");
                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void wifiset(int type) {
        globalVariable.writelog("WIFI設定 " + type);
        try {
            if (type == 0) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (wifiFragment.isAdded()) {
                    fragmentTransaction.show(wifiFragment);
                } else {
                    fragmentTransaction.replace(R.id.frame, wifiFragment, "wifi");
                }
                fragmentTransaction.commit();
                tvmessage.setText("");
            } else {
                if (type == 1) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (settingFragment.isAdded()) {
                        fragmentTransaction.show(settingFragment);
                    } else {
                        fragmentTransaction.replace(R.id.frame, settingFragment, "setting");
                    }
                    fragmentTransaction.commit();
                    tvmessage.setText("");
                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        globalVariable.writelog("workspace onStart");

        // init must run before the button and text fields below are used.
        init();

        // New fragment objects are made on every start, so state held in the previous instances is
        // not carried over.
        salefragment = new SaleFragment();
        refundFragment = new RefundFragment();
        changeFragment = new ChangeFragment();
        settingFragment = new SettingFragment();
        datasendFragment = new DatasendFragment();
        reprintFragment = new ReprintFragment();
        wifiFragment = new WifiFragment();
        try {
            fragmentManager = getFragmentManager();
            btsale.setBackground(getResources().getDrawable(R.drawable.salebtn_2));
            btrf.setBackground(getResources().getDrawable(R.drawable.refundbtn_1));
            btch.setBackground(getResources().getDrawable(R.drawable.changebtn_1));
            btset.setBackground(getResources().getDrawable(R.drawable.settingbtn_1));
            fragmentpage = 0;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // replace puts the sale page into the frame whatever it held before, matching
            // fragmentpage = 0 and the highlighted sale button.
            fragmentTransaction.replace(R.id.frame, salefragment, "sale");
            fragmentTransaction.commit();
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        tvmessage.setText("");
        // The first tick runs one second after start.
        handler.postDelayed(cMainTime, 1000);
    }

    // onStart schedules the once-a-second runnable again, so one runs at a time
    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending tick stops the once-a-second loop while the activity is not
        // visible.
        handler.removeCallbacks(cMainTime);
    }

    /**
     * Binds the header views and fills the name label as "<station>站 : <employee>".
     */
    public void init() {
        btsale = (Button) findViewById(R.id.salebt);
        btrf = (Button) findViewById(R.id.refundbt);
        btch = (Button) findViewById(R.id.changebt);
        btset = (Button) findViewById(R.id.setbt);

        tvtime = (TextView) findViewById(R.id.time);
        imageView = (ImageView) findViewById(R.id.imgConnect_1);
        tvmessage = (TextView) findViewById(R.id.message);
        tvtname = (TextView) findViewById(R.id.name);
        tvsd = (TextView) findViewById(R.id.sdmessage);

        SQLiteDatabase db = DH.getWritableDatabase();
        // Looks up the Station row whose full_name equals the logged-in station name and uses
        // column 3 as the shown name; with no match the full name itself is shown, and with
        // several matches the last row wins.
        Cursor c = db.rawQuery(" SELECT * FROM Station where full_name= ?", new String[]{String.valueOf(globalVariable.getStation_name())});
        String stopname = globalVariable.getStation_name();
        while (c.moveToNext()) {
            stopname = c.getString(3);
        }
        c.close();
        tvtname.setText(stopname + "站" + " : " + globalVariable.getEmpname() + "  ");
    }

    @Override
    public void setBrightness(int i) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = i / 255.0f;
            getWindow().setAttributes(lp);
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void setstopname(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvtname.setText(name + "站" + " : " + globalVariable.getEmpname() + "  ");
            }
        });
    }

    @Override
    public void logout() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder redoBuilder = new AlertDialog.Builder(context);
                    redoBuilder.setTitle("登出");
                    redoBuilder.setMessage("是否登出售票機?");
                    redoBuilder.setNegativeButton("取消", new
                            DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    redoBuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Date date = new Date();
                            globalVariable.writelog("確定登出");

                            // Here the server logout is sent before the reprint list is cleared,
                            // the reverse of the button handler.
                            httpthread.logout(globalVariable.getEmpID(), sdFormat.format(date));
                            globalVariable.getTicketreprintlist().clear();
                            try {
                                File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", globalVariable.getEmpID() + ".txt");
                                FileOutputStream fos = new FileOutputStream(file, true);

                                fos.write(("logouttime;" + sdFormat.format(date) + "\n").getBytes());
                                fos.flush();
                                fos.getFD().sync();
                                fos.close();
                            } catch (Exception e) {

                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }

                            try {
                                FileChannel in = null, out = null;
                                FileOutputStream fosout;
                                File desfile = new File(globalVariable.getSdpath() + "/Ticket/" + globalVariable.getEmpID() + "/", globalVariable.getLogintime().replaceAll(":", ";") + ".txt");
                                fosout = new FileOutputStream(desfile, true);

                                File infile = new File(globalVariable.getSdpath() + "/Ticket/Work/", globalVariable.getEmpID() + ".txt");
                                FileInputStream fosin = new FileInputStream(infile);
                                try {
                                    in = fosin.getChannel();
                                    out = fosout.getChannel();
                                    in.transferTo(0, in.size(), out);
                                } catch (Exception e) {

                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                } finally {
                                    fosout.getFD().sync();
                                    in.close();
                                    out.close();
                                }
                                fosout.close();
                                fosin.close();
                                if (infile.length() == desfile.length()) {
                                    globalVariable.writelog("歷史結帳條儲存成功");


                                } else {
                                    globalVariable.writelog("歷史結帳條儲存失敗");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            globalVariable.setEmpID("");

                            File[] files = new File(globalVariable.getSdpath() + "/Ticket/Work/").listFiles();
                            try {
                                for (File f : files) {
                                    FileOutputStream fos = new FileOutputStream(f);
                                    f.delete();
                                    fos.getFD().sync();
                                    fos.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            finish();
                        }
                    });
                    redoBuilder.setCancelable(false);
                    redoBuilder.create().show();
                }
            });
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void loginmesg(JSONObject mesg) {

    }

    /**
     * Shows a blocking error dialog asking for an amount; its only button closes it.
     */
    @Override
    public void fillnoprice() {
        try {
            globalVariable.writelog("fillnoprice");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                    printbuilder.setTitle("錯誤");
                    printbuilder.setMessage("請輸入金額!!");
                    printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            globalVariable.writelog("callback fillnoprice 確定");
                            dialog.dismiss();
                        }
                    });
                    printbuilder.setCancelable(false);
                    printbuilder.create().show();
                }
            });
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void ckprint() {
        try {
            globalVariable.writelog("ckprint changeprint");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                    printbuilder.setTitle("錯誤");
                    printbuilder.setMessage("請檢查影印機紙張、電源及連接線 " +
                            "完成確認後請按確定!!");
                    printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            globalVariable.writelog("callback ckprint 確定");
                            Log.e("tpdev", "printtype " + globalVariable.getPrinterport());
                            if (globalVariable.getPrinterport() == 1) {
                                globalVariable.connectUSB();
                            } else {
                                printer232 printer = new printer232(context);
                                globalVariable.setPrinter232(printer);
                            }
                            globalVariable.setPrintcallback(false);
                            dialog.dismiss();
                        }
                    });
                    printbuilder.setCancelable(false);
                    printbuilder.create().show();
                }
            });
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    @Override
    public void cancel(JSONObject json, JSONObject ticket, String time, String ticketid) {
        try {
            globalVariable.writelog("cancel " + json);
            globalVariable.writelog("cancel " + ticket);
            if (json != null) {
                if (json.get("ReturnCode").toString().equals("1")) {
                    if (ticket != null) {
                        SQLiteDatabase db = DH.getWritableDatabase();
                        // Station ids in the ticket are turned into display names from column 2 of
                        // the Station row; an id with no row is kept as is.
                        Cursor c = db.rawQuery(" SELECT * FROM Station where stationid= ?", new String[]{ticket.get("sta1_id").toString()});

                        String sta1_id = ticket.get("sta1_id").toString();
                        while (c.moveToNext()) {
                            sta1_id = c.getString(2);
                        }
                        c.close();
                        c = db.rawQuery(" SELECT * FROM Station where stationid= ?", new String[]{ticket.get("sta2_id").toString()});
                        String sta2_id = ticket.get("sta2_id").toString();
                        while (c.moveToNext()) {
                            sta2_id = c.getString(2);
                        }
                        c.close();
                        // Example: ticket_type "2" and price "150" become a History row with 半票
                        // and 150, a Work line ";;退票;-150", the day money lowered by 150 and the
                        // ticket count by 1.
                        savehis(ticketid, ticket.get("route_id").toString(), sta1_id, sta2_id, gettypename(ticket.get("ticket_type").toString()), ticket.get("price").toString(), time);
                        savework(ticket.get("price").toString());
                        // Integer.valueOf throws on a non-numeric price, and the catch below then
                        // logs it after the History and Work writes have already happened.
                        globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney() - Integer.valueOf(ticket.get("price").toString()));
                        globalVariable.setDaytotalticket(globalVariable.getDaytotalticket() - 1);
                    }
                }
            } else {
                // With a null reply the ticket fields are read without a null check, so a null
                // ticket ends in the catch below with nothing written.
                SQLiteDatabase db = DH.getWritableDatabase();
                Cursor c = db.rawQuery(" SELECT * FROM Station where stationid= ?", new String[]{ticket.get("sta1_id").toString()});

                String sta1_id = ticket.get("sta1_id").toString();
                while (c.moveToNext()) {
                    sta1_id = c.getString(2);
                }
                c.close();
                c = db.rawQuery(" SELECT * FROM Station where stationid= ?", new String[]{ticket.get("sta2_id").toString()});
                String sta2_id = ticket.get("sta2_id").toString();
                while (c.moveToNext()) {
                    sta2_id = c.getString(2);
                }
                c.close();
                savehis(ticketid, ticket.get("route_id").toString(), sta1_id, sta2_id, gettypename(ticket.get("ticket_type").toString()), ticket.get("price").toString(), time);
                savework(ticket.get("price").toString());
                globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney() - Integer.valueOf(ticket.get("price").toString()));
                globalVariable.setDaytotalticket(globalVariable.getDaytotalticket() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    @Override
    public void querymesg(String tickid, JSONObject json) {

        try {

            if (json != null) {
                if (json.get("ReturnCode").toString().equals("1")) {

                    // Every daily History CSV is scanned, since the ticket may have been sold on
                    // another day.
                    File[] files = new File(globalVariable.getSdpath() + "/Ticket/History/").listFiles();
                    boolean hascancel = false;
                    if (files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(files[i]));
                                String s1;
                                int count = 0;
                                while ((s1 = br.readLine()) != null) {
                                    count++;
                                    // count > 1 skips each file's header line written by savehis.
                                    if (count > 1) {
                                        String[] s = s1.split(",");
                                        if (tickid.equals(s[0])) {
                                            // Column 10 is the refund status field that savehis
                                            // writes; a matching ticket id with that value means
                                            // this ticket was already refunded on this device.
                                            if (s[10].equals("已退票")) {

                                                try {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mesgcount = 0;
                                                            tvmessage.setText("該票已經有退票記錄，無法退票");
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    globalVariable.writeexception(e);
                                                }
                                                hascancel = true;
                                                globalVariable.writelog("有在本機找到 已退票");
                                                // break leaves only the line loop of the current
                                                // file; remaining files are still read, but
                                                // hascancel already stops the refund.
                                                break;
                                            }
                                        }
                                    }
                                }
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    }
                    if (!hascancel) {

                        // Ticket type "5" (回數票 in gettypename) has no fixed price, so the clerk
                        // types the amount in a number-only dialog before the cancel request is
                        // sent.
                        if (json.get("ticket_type").toString().equals("5")) {

                            globalVariable.writelog("回數票退票");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder pricebuilder = new AlertDialog.Builder(context);
                                    pricebuilder.setTitle("退票");
                                    pricebuilder.setMessage("回數票 請輸入金額\n票號: " + tickid);
                                    final EditText editText = new EditText(context);
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    pricebuilder.setView(editText);
                                    pricebuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            globalVariable.writelog("確定" + editText.getText().toString());
                                            Date date = new Date();
                                            try {
                                                // The typed amount replaces price in the reply JSON
                                                // and is also passed as the last ticketcancel
                                                // argument.
                                                json.put("price", editText.getText().toString());
                                                httpthread.ticketcancel(json, tickid, sdFormat.format(date), globalVariable.getEmpID()
                                                        , globalVariable.getMachine_no(), globalVariable.getSta_id(), globalVariable.isAgency(), editText.getText().toString());
                                                mesgcount = 0;

                                                tvmessage.setText("成功");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                globalVariable.writeexception(e);
                                            }

                                            dialog.dismiss();
                                        }
                                    });
                                    pricebuilder.setNegativeButton("取消", new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    pricebuilder.setCancelable(false);
                                    pricebuilder.create().show();
                                }
                            });

                        } else {
                            Date date = new Date();
                            // Other types are cancelled at the price in the server reply, without
                            // a dialog.
                            httpthread.ticketcancel(json, tickid, sdFormat.format(date), globalVariable.getEmpID()
                                    , globalVariable.getMachine_no(), globalVariable.getSta_id(), globalVariable.isAgency(), json.get("price").toString());

                        }
                    }
                } else if (json.get("ReturnCode").toString().equals("-449")) {
                    // The server did not return a usable record, so a background thread searches
                    // local History instead.
                    findtick findThread = new findtick(tickid);
                    findThread.start();
                } else if (json.get("ReturnCode").toString().equals("-1")) {
                    findtick findThread = new findtick(tickid);
                    findThread.start();
                }
            } else {
                findtick findThread = new findtick(tickid);
                findThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }

    }

    /**
     * Appends one refunded-ticket row to today's History CSV, creating the file with a header
     * first. The last column is always 已退票, which is what the scans in querymesg and findtick look
     * for at index 10.
     */
    public void savehis(String ticketid, String route_id, String sta1_id, String sta2_id, String ticketType, String price, String time) {
        try {
            Date date = new Date();
            File file = new File(globalVariable.getSdpath() + "/Ticket/History/", sdFormatfile.format(date) + ".csv");
            // A new file gets the three UTF-8 byte-order-mark bytes and an 11-column header before
            // any row, then is closed and reopened for the row.
            if (!file.exists()) {
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                fos.write("票號,路線編號,上車站,下車站,票種,票價,售票時間,售票員,售票機機號,售票站,未/已退票\n".getBytes());
                fos.close();
            }
            FileOutputStream fos = new FileOutputStream(file, true);
            // Example row:
            // "A123,R1,StopA,StopB,全票,100,<time>,<clerk>,<machine>,<station>(代售處),已退票"; the 代售處
            // suffix is added only when isAgency() is true.
            String line = ticketid + "," + route_id + "," + sta1_id + "," + sta2_id + "," + ticketType + "," +
                    price + "," + time + "," + globalVariable.getEmpname() + "," + globalVariable.getMachine_no()
                    + "," + globalVariable.getStation_name() + (globalVariable.isAgency() ? "(代售處)" : "") + ",已退票\n";
            fos.write(line.getBytes());
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {

            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds a refund entry ";;退票;-<price>" both to the in-memory ticket list and to the employee's
     * Work file, so the shift record that logout archives includes the refund as a negative
     * amount.
     */
    public void savework(String price) {
        globalVariable.writelog("savework ;;退票;-" + price);
        globalVariable.getTicketlist().add(";;退票;-" + price);
        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", globalVariable.getEmpID() + ".txt");
        try {

            FileOutputStream fos = new FileOutputStream(file, true);
            fos.write((";;退票;-" + price + "\n").getBytes());
            fos.flush();
            fos.getFD().sync();
            fos.close();
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }


    /**
     * Maps a ticket-type code to its display name: "1"→全票 through "7"→來回票, e.g. "5"→回數票; any other
     * code gives an empty string, which then appears as an empty type column in History.
     */
    public String gettypename(String type) {
        String typename = "";

        switch (type) {
            case "1":
                typename = "全票";
                break;
            case "2":
                typename = "半票";
                break;
            case "3":
                typename = "優待票";
                break;
            case "4":
                typename = "學生票";
                break;
            case "5":
                typename = "回數票";
                break;
            case "6":
                typename = "補票";
                break;
            case "7":
                typename = "來回票";
                break;
            default:
                break;
        }
        return typename;
    }

    @Override
    public void setpwmesg(JSONObject json) {
        try {
            int timeout = 0;

            mesgcount = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvmessage.setText(json.get("ReturnMessage").toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);

                    }
                }
            });
            // Any other message ends here after being shown.
            if (json.get("ReturnMessage").toString().equals("成功")) {

                globalVariable.setPersonok(false);
                httpthread.person();
                // Polls the personok flag every 500 ms and gives up after 50 checks, so the thread
                // calling this method is blocked for up to about 25 seconds.
                while (!globalVariable.isPersonok()) {

                    timeout++;
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Timed out means personok is still false, and the method returns without
                    // touching Person.csv.
                    if (timeout == 50) {
                        break;
                    }
                }
                if (globalVariable.isPersonok()) {
                    File Personfile = new File(globalVariable.getSdpath() + "/Ticket/", "Person.csv");
                    try {
                        // The old CSV is deleted and an empty one created, so with an empty Person
                        // table the file remains empty.
                        if (Personfile.exists()) {
                            Personfile.delete();
                        }
                        Personfile.createNewFile();

                        SQLiteDatabase db = DH.getWritableDatabase();
                        Cursor c = db.rawQuery(" SELECT * FROM Person ", null);
                        // Only a non-empty cursor is handed to ExportToCSV; the empty one is
                        // closed here.
                        if (c.getCount() > 0) {
                            globalVariable.ExportToCSV(c, Personfile);
                        } else {
                            c.close();
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                } else {

                    return;
                }
            } else {

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Looks for a removable SD volume through hidden StorageManager and VolumeInfo methods found
     * by reflection, and stores its path as the storage root when one is found.
     */
    public void getSDcardDir(Context context) {
        String strSDCardPath = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> classDiskInfo = Class.forName("android.os.storage.DiskInfo");
            Method isSd = classDiskInfo.getMethod("isSd");

            Class<?> classVolumeInfo = Class.forName("android.os.storage.VolumeInfo");
            Method getType = classVolumeInfo.getMethod("getType");
            Method getDisk = classVolumeInfo.getMethod("getDisk");
            Field field = classVolumeInfo.getDeclaredField("path");
            Method getVolumes = storageManager.getClass().getMethod("getVolumes");
            // Each volume whose getType() returns 0 and whose disk reports isSd() supplies its
            // private path field; the first such volume ends the search.
            List<Class<?>> volumeInfos = (List<Class<?>>) getVolumes.invoke(storageManager);
            for (int i = 0; i < volumeInfos.size(); i++) {
                Object element = volumeInfos.get(i);
                int type = (int) getType.invoke(element);
                if (type == 0) {
                    Object disk = getDisk.invoke(element);
                    if (disk != null) {
                        boolean sdCard = (boolean) isSd.invoke(disk);
                        if (sdCard) {
                            strSDCardPath = (String) field.get(element);
                            break;
                        }
                    }
                }
            }
            Log.d("tpdev", strSDCardPath + File.separator);

            // With no matching volume the stored path stays as it was.
            if (strSDCardPath != null) {
                globalVariable.setSdpath(strSDCardPath);
            }

        } catch (NoSuchMethodException e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }


    @Override
    public void isprinting() {
        try {
            globalVariable.writelog("isprinting");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                    printbuilder.setTitle("警告");
                    printbuilder.setMessage("正在出票中 請出完票後再操作 謝謝!!");
                    printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            globalVariable.writelog("isprinting 確定");

                            dialog.dismiss();

                        }
                    });
                    printbuilder.setCancelable(false);
                    printbuilder.create().show();
                }
            });
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }


    /**
     * Background search of local History for a ticket the server could not return, then the refund
     * from whatever was found. File reading runs on this thread; dialogs and message updates are
     * posted to the UI thread.
     */
    public class findtick extends Thread {
        String id = "";

        public findtick(String tickid) {
            id = tickid;
        }

        @Override
        public void run() {
            super.run();

            File[] files = new File(globalVariable.getSdpath() + "/Ticket/History/").listFiles();
            boolean hasticket = false;
            boolean hascancel = false;
            String data = "";
            // A missing or unreadable History folder leaves files null, which skips the scan and
            // leads to the manual-amount dialog below.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(files[i]));
                        String s1;
                        int count = 0;
                        while ((s1 = br.readLine()) != null) {
                            count++;
                            // Skips the header line, as in querymesg.
                            if (count > 1) {
                                String[] s = s1.split(",");
                                if (id.equals(s[0])) {
                                    if (s[10].equals("已退票")) {
                                        try {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mesgcount = 0;
                                                    tvmessage.setText("該票已經有退票記錄，無法退票");
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVariable.writeexception(e);
                                        }
                                        hascancel = true;
                                        globalVariable.writelog("線上沒有 有在本機找到 已退票");
                                        // As in querymesg, this break leaves only the current
                                        // file's loop.
                                        break;
                                    } else {
                                        // A sale row for the ticket is kept; when several files
                                        // hold one, the last match read wins.
                                        hasticket = true;
                                        data = s1;
                                    }
                                }
                            }
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                }
            }
            try {
                if (!hascancel) {
                    // A found sale row supplies route, stations, type name and price from columns
                    // 1 to 5.
                    if (!data.equals("")) {
                        Date date = new Date();
                        final String[] s = data.split(",");
                        // Type names are compared here, not codes, because the History row stores
                        // the name from gettypename.
                        if (s[4].equals("回數票")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder pricebuilder = new AlertDialog.Builder(context);
                                    pricebuilder.setTitle("退票");
                                    pricebuilder.setMessage("回數票 請輸入金額\n票號: " + id);
                                    final EditText editText = new EditText(context);
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                    pricebuilder.setView(editText);
                                    pricebuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id1) {
                                            globalVariable.writelog("確定" + editText.getText().toString());
                                            Date date = new Date();
                                            // no amount, no refund
                                            if (editText.getText().toString().equals("")) {
                                                dialog.dismiss();
                                                return;
                                            }
                                            try {
                                                // The "*" after the type name marks a refund built
                                                // from a local record. ticketcancel gets null json
                                                // for the same reason.
                                                // the amount entered is the one refunded, in every record
                                                savehis(id, s[1], s[2], s[3], s[4] + "*", editText.getText().toString(), sdFormat.format(date));
                                                savework(editText.getText().toString());
                                                httpthread.ticketcancel(null, id, sdFormat.format(date), globalVariable.getEmpID()
                                                        , globalVariable.getMachine_no(), globalVariable.getSta_id(), globalVariable.isAgency(), editText.getText().toString());
                                                globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney() - Integer.valueOf(editText.getText().toString()));
                                                globalVariable.setDaytotalticket(globalVariable.getDaytotalticket() - 1);
                                                mesgcount = 0;

                                                tvmessage.setText("成功");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                globalVariable.writeexception(e);
                                            }

                                            dialog.dismiss();
                                        }
                                    });
                                    pricebuilder.setNegativeButton("取消", new
                                            DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    pricebuilder.setCancelable(false);
                                    pricebuilder.create().show();
                                }
                            });
                        } else {
                            // Non-回數票 tickets are refunded at the stored price s[5], with "*"
                            // added to the type name and a null reply sent to ticketcancel.
                            savehis(id, s[1], s[2], s[3], s[4] + "*", s[5], sdFormat.format(date));
                            savework(s[5]);

                            httpthread.ticketcancel(null, id, sdFormat.format(date), globalVariable.getEmpID()
                                    , globalVariable.getMachine_no(), globalVariable.getSta_id(), globalVariable.isAgency(), s[5]);
                            globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney() - Integer.valueOf(s[5]));
                            globalVariable.setDaytotalticket(globalVariable.getDaytotalticket() - 1);
                        }
                        globalVariable.writelog("線上沒有 有在本機找到售票紀錄");
                        // This success message is posted right after the branch above, including
                        // when the 回數票 dialog is still waiting for an amount.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mesgcount = 0;

                                tvmessage.setText("成功");
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            // Neither a sale row nor a refund row was found, so the clerk must enter the amount by
            // hand.
            if (!hasticket && !hascancel) {
                try {
                    globalVariable.writelog("線上沒有 本機無紀錄");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder pricebuilder = new AlertDialog.Builder(context);
                            pricebuilder.setTitle("退票");
                            pricebuilder.setMessage("本機無此筆資料 請輸入金額\n票號: " + id);
                            final EditText editText = new EditText(context);
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            pricebuilder.setView(editText);
                            pricebuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    globalVariable.writelog("確定" + editText.getText().toString());
                                    Date date = new Date();
                                    // no amount, no refund
                                    if (editText.getText().toString().equals("")) {
                                        dialog.dismiss();
                                        return;
                                    }

                                    httpthread.ticketcancel(null, id, sdFormat.format(date), globalVariable.getEmpID()
                                            , globalVariable.getMachine_no(), globalVariable.getSta_id(), globalVariable.isAgency(), editText.getText().toString());
                                    // With no local record, route, stations and type are left
                                    // empty in the History row; only the ticket id and the entered
                                    // amount are known.
                                    savehis(id, "", "", "", "", editText.getText().toString(), sdFormat.format(date));
                                    savework(editText.getText().toString());
                                    globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney() - Integer.valueOf(editText.getText().toString()));
                                    globalVariable.setDaytotalticket(globalVariable.getDaytotalticket() - 1);
                                    mesgcount = 0;

                                    tvmessage.setText("成功");
                                    dialog.dismiss();
                                }
                            });
                            pricebuilder.setNegativeButton("取消", new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            pricebuilder.setCancelable(false);
                            pricebuilder.create().show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }
}

/*
 * Copies ticket data files from device storage to an attached USB volume, from a screen where the
 * user picks what to send. A radio choice sets updatatype: 1 sends every file in the local
 * Ticket/Unupload folder and then writes an md5.txt manifest on the USB side. 2 shows two date
 * pickers built at run time and sends the Ticket/History files whose names fall in the chosen
 * range. The send button starts a sendthread that finds the USB mount by reflection, copies the
 * files and reports progress strings through the hosting CallBackValue. The thread reads
 * updatatype, the spinners and usbpath, which the UI thread sets, so the mode and dates must be
 * chosen before send is pressed.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatasendFragment extends Fragment {

    /**
     * The hosting activity, cast in onCreateView; it receives every status message and the
     * back-navigation request, so the host must implement CallBackValue or the cast fails.
     */
    CallBackValue callBackValue;
    GlobalVariable globalVariable;
    Button backbt , sendbt , clearbt;
    RadioGroup radioGroup;
    RelativeLayout rl;
    Spinner startyear, endyear, startmonth, endmonth, startday, endday;
    /**
     * Backing lists for the spinner adapters, which are built over these same list objects, so
     * clearing and refilling a list and then calling notifyDataSetChanged updates its spinner
     * without a new adapter.
     */
    private ArrayList<String> startdataYear = new ArrayList<String>();
    private ArrayList<String> startdataMonth = new ArrayList<String>();
    private ArrayList<String> startdataDay = new ArrayList<String>();
    private ArrayList<String> enddataYear = new ArrayList<String>();
    private ArrayList<String> enddataMonth = new ArrayList<String>();
    private ArrayList<String> enddataDay = new ArrayList<String>();
    /**
     * Holds the name;md5 lines for the manifest; it is cleared at the start of each
     * unuploaded-data send and filled only after the copies.
     */
    private ArrayList<String> filemd5 = new ArrayList<String>();
    private ArrayAdapter<String> startadapterSpYear, startadapterSpMonth, startadapterSpDay;
    private ArrayAdapter<String> endadapterSpYear, endadapterSpMonth, endadapterSpDay;
    /**
     * Mount path of the USB volume, set by getUSBdDir; it stays empty until a USB volume is found
     * and afterwards keeps the last path found.
     */
    String usbpath = "";
    Context context;
    /**
     * Sending mode: 0 when nothing is chosen, 1 for unuploaded data, 2 for history; onPause and
     * onResume reset it to 0, and the send button starts nothing while it is 0.
     */
    int updatatype = 0;
    Date startdate, enddate;
    /**
     * Parses both the spinner dates and the history file names, e.g. "20240305" becomes 5 March
     * 2024 at midnight, so both sides compare at day resolution.
     */
    SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");
    TextView starttv, endtv;
    /**
     * 160 dp in pixels, e.g. 320 at a density of 2.0; it only seeds the LayoutParams in addsp,
     * whose width and height are then overwritten.
     */
    int size;
    /**
     * The running copy thread, kept so that a later press can check isAlive.
     */
    sendthread sending;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View myInflatedView = inflater.inflate(R.layout.datasend, container, false);

        // The application context is what sendthread passes to getUSBdDir to reach the storage
        // service.
        context = getContext().getApplicationContext();
        callBackValue = (CallBackValue) getContext();
        globalVariable = (GlobalVariable)getContext().getApplicationContext();
        globalVariable.writelog("DatasendFragment onCreateView");

        radioGroup = myInflatedView.findViewById(R.id.group);
        radioGroup.setOnCheckedChangeListener(radGrpDataOnCheckedChange);
        radioGroup.clearCheck();
        // delsp runs before rl is assigned, which works on first creation because every picker
        // field is still null and no removeView call is made.
        delsp();
        rl = myInflatedView.findViewById(R.id.datasendlayout);
        size = (int)(getResources().getDisplayMetrics().density*160.0f);

        clearbt = myInflatedView.findViewById(R.id.clear);
        setButtonStateChangeListener(clearbt);
        clearbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("按清除未上傳資料");
                try {
                    final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("清除資料");
                    builder.setMessage("是否要清除所有未上傳資料??");
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            globalVariable.writelog("按清除未上傳資料:否");
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            globalVariable.writelog("按清除未上傳資料:是");
                            // Deletes each entry listed directly in the local unsent folder and
                            // then in the backup folder; each delete has its own try, so one
                            // failure does not stop the rest.
                            File[] file = new File(globalVariable.getSdpath() + "/Ticket/Unupload/").listFiles();
                            for (int j = 0; j < file.length; j++) {
                                try {
                                    file[j].delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    globalVariable.writeexception(e);
                                }
                            }
                            file = new File(globalVariable.getBackuppath()).listFiles();
                            for (int j = 0; j < file.length; j++) {
                                try {
                                    file[j].delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    globalVariable.writeexception(e);
                                }
                            }
                            // The delete results are not checked, so this success message follows
                            // the loops in every case that reaches it.
                            callBackValue.SendMessageValue("清除成功!!");
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        sendbt = myInflatedView.findViewById(R.id.send);
        setButtonStateChangeListener(sendbt);
        sendbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("按開始傳送");
                try {
                    // A mode must be chosen first; with updatatype still 0 the button only shows
                    // an error dialog.
                    if (updatatype == 0) {
                        globalVariable.writelog("請勾選要傳送之資料");
                        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("錯誤");
                        builder.setMessage("請勾選要傳送之資料");
                        builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.create().show();
                    } else if (sending == null || !sending.isAlive()) {
                        callBackValue.SendMessageValue("傳送開始");
                        // The copy runs off the UI thread because it sleeps several seconds per
                        // file. A press while one runs starts no second one.
                        sending = new sendthread();
                        sending.start();
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }

            }
        });

        backbt = myInflatedView.findViewById(R.id.back);
        setButtonStateChangeListener(backbt);
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("按售票資料傳送返回");
                try {
                    // Clearing the selection and removing the pickers before leaving makes the
                    // screen start blank next time; settingdata(1) then hands control back to the
                    // host.
                    radioGroup.clearCheck();
                    delsp();
                    callBackValue.settingdata(1);
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        return myInflatedView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume both reset the screen, so a chosen mode or date range never carries
        // over when the user leaves the screen.
        radioGroup.clearCheck();
        updatatype = 0;
        delsp();
    }

    @Override
    public void onResume() {
        super.onResume();
        radioGroup.clearCheck();
        updatatype = 0;
        delsp();
    }

    /**
     * Builds the two date labels and six spinners in code and adds them to rl at fixed pixel
     * margins: the start row sits near top 230 to 235 and the end row near 330 to 335, with year,
     * month and day columns at left 300, 450 and 600. New views are made on every call, so the old
     * ones must be removed by delsp first; the radio listener, back button, onPause and onResume
     * all call it.
     */
    public void addsp(){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 230;
        lp.leftMargin = 90;
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        starttv = new TextView(getContext());
        starttv.setLayoutParams(lp);
        starttv.setText("起始日期:");
        starttv.setTextSize(35);
        starttv.setTextColor(Color.parseColor("#000000"));
        rl.addView(starttv);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 330;
        lp.leftMargin = 90;
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        endtv = new TextView(getContext());
        endtv.setTextSize(35);
        endtv.setTextColor(Color.parseColor("#000000"));
        endtv.setLayoutParams(lp);
        endtv.setText("結束日期:");
        rl.addView(endtv);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 235; //上
        lp.leftMargin = 300; //左
        // Spinners get a fixed 100 by 50 pixel box, unlike the labels, which wrap their text.
        lp.width = 100;
        lp.height = 50;
        startyear = new Spinner(getContext());
        startyear.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        startyear.setLayoutParams(lp);
        rl.addView(startyear);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 235; //上
        lp.leftMargin = 450; //左
        lp.width = 100;
        lp.height = 50;
        startmonth = new Spinner(getContext());
        startmonth.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        startmonth.setLayoutParams(lp);
        rl.addView(startmonth);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 235; //上
        lp.leftMargin = 600; //左
        lp.width = 100;
        lp.height = 50;
        startday = new Spinner(getContext());
        startday.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        startday.setLayoutParams(lp);
        rl.addView(startday);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 335; //上
        lp.leftMargin = 300; //左
        lp.width = 100;
        lp.height = 50;
        endyear = new Spinner(getContext());
        endyear.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        endyear.setLayoutParams(lp);
        rl.addView(endyear);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 335; //上
        lp.leftMargin = 450; //左
        lp.width = 100;
        lp.height = 50;
        endmonth = new Spinner(getContext());
        endmonth.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        endmonth.setLayoutParams(lp);
        rl.addView(endmonth);

        lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 335; //上
        lp.leftMargin = 600; //左
        lp.width = 100;
        lp.height = 50;
        endday = new Spinner(getContext());
        endday.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        endday.setLayoutParams(lp);
        rl.addView(endday);
        // Both fillers set adapters on the spinners created above, so they must run last.
        Calendarstart();
        Calendarend();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Fills the start pickers with ten years and twelve zero-padded months and preselects the
     * month before the current one. The day list starts empty and is filled by the month listener
     * once the month spinner reports a selection.
     */
    public void Calendarstart() {
        Calendar cal = Calendar.getInstance();
        startdataDay.clear();
        startdataMonth.clear();
        startdataYear.clear();
        for (int i = 0; i < 10; i++) {
            startdataYear.add("" + ((cal.get(Calendar.YEAR) - 5) + i));
        }
        startadapterSpYear = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, startdataYear);
        startadapterSpYear
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startyear.setAdapter(startadapterSpYear);
        // The list runs from five years before the current year to four after, so index 5 is the
        // current year.
        // In January the month before is December of the year before.
        startyear.setSelection(cal.get(Calendar.MONTH) == 0 ? 4 : 5);

        for (int i = 1; i <= 12; i++) {
            // Zero padding turns 3 into "03", so the concatenated date string later matches
            // yyyyMMdd.
            startdataMonth.add("" + (i < 10 ? ("0" + i) : i));
        }

        startadapterSpMonth = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, startdataMonth);
        startadapterSpMonth
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startmonth.setAdapter(startadapterSpMonth);
        // In March, MONTH is 2 and (2 + 11) % 12 = 1, which selects "02"; in January, (0 + 11) %
        // 12 = 11 selects December, paired with the previous-year index set above.
        startmonth.setSelection((cal.get(Calendar.MONTH) + 11) % 12);

        startadapterSpDay = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, startdataDay);
        startadapterSpDay
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startday.setAdapter(startadapterSpDay);

        startmonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Rebuilds the day list for the chosen month of the year currently selected in
                // startyear; changing only the year does not rebuild it, because only the month
                // spinner has a listener.
                startdataDay.clear();
                Calendar cal = Calendar.getInstance();// 获取目前日期
                // From day 1, so that a shorter month does not roll into the next one.
                int today = cal.get(Calendar.DATE);
                cal.set(Calendar.DATE, 1);
                cal.set(
                        Calendar.YEAR,
                        Integer.valueOf(startyear.getSelectedItem().toString()));

                // i is the zero-based position, which matches Calendar.MONTH numbering, so
                // position 1 is February; with 2024 selected, getActualMaximum then gives 29.
                cal.set(Calendar.MONTH, i);
                // Example: on the 31st with April chosen, dOfM is 30, so the preselected day below
                // is index 29, "30".
                int dOfM = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int j = 1; j <= dOfM; j++) {
                    startdataDay.add("" + (j < 10 ? ("0" + j) : j));
                }
                startadapterSpDay.notifyDataSetChanged();
                // This preselects today's day of the month, or the month's last day.
                startday.setSelection(Math.min(today, dOfM) - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Same filling as Calendarstart for the end row, except that it preselects the current year
     * and month.
     */
    public void Calendarend() {
        Calendar cal = Calendar.getInstance();
        enddataYear.clear();
        enddataDay.clear();
        enddataMonth.clear();
        for (int i = 0; i < 10; i++) {
            enddataYear.add("" + ((cal.get(Calendar.YEAR) - 5) + i));
        }
        endadapterSpYear = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, enddataYear);
        endadapterSpYear
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endyear.setAdapter(endadapterSpYear);
        // Index 5 is the current year in the list running from five years back.
        endyear.setSelection(5);

        for (int i = 1; i <= 12; i++) {
            enddataMonth.add("" + (i < 10 ? ("0" + i) : i));
        }
        endadapterSpMonth = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, enddataMonth);
        endadapterSpMonth
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endmonth.setAdapter(endadapterSpMonth);
        // MONTH is zero-based like the spinner positions, so this selects the current month.
        endmonth.setSelection(cal.get(Calendar.MONTH));

        endadapterSpDay = new ArrayAdapter<String>(getContext(),
                R.layout.support_simple_spinner_dropdown_item, enddataDay);
        endadapterSpDay
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        endday.setAdapter(endadapterSpDay);

        endmonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The same rebuild as the start listener, but it reads the year from endyear.
                enddataDay.clear();
                Calendar cal = Calendar.getInstance();// 获取目前日期
                int today = cal.get(Calendar.DATE);
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.YEAR, Integer.valueOf(endyear.getSelectedItem().toString()));
                cal.set(Calendar.MONTH, i);
                // Example: on the 15th, min(15, dOfM) - 2 = 13 selects "14"; on the 1st the result
                // of -1 is raised to 0.
                int dOfM = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int j = 1; j <= dOfM; j++) {
                    enddataDay.add("" + (j < 10 ? ("0" + j) : j));
                }
                endadapterSpDay.notifyDataSetChanged();
                // Subtracting 2 from the day of the month preselects the day before today, or
                // the first day on the 1st.
                endday.setSelection(Math.max(Math.min(today, dOfM) - 2, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps the checked radio id to updatatype; choosing unuploaded data removes the date pickers
     * and choosing history creates them, and both send an empty string to clear the host's
     * message.
     */
    private RadioGroup.OnCheckedChangeListener radGrpDataOnCheckedChange = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // library resource ids are not constant, so no switch here
            if (i == R.id.cknoupdata) {
                updatatype = 1;
                globalVariable.writelog("按傳送未上傳資料");
                callBackValue.SendMessageValue("");
                delsp();
            } else if (i == R.id.ckhis) {
                updatatype = 2;
                globalVariable.writelog("按傳送歷史資料");
                callBackValue.SendMessageValue("");
                addsp();
            }
        }
    };

    /**
     * Removes the labels and spinners from rl when addsp has created them; the fields keep
     * pointing at the removed views afterwards.
     */
    public void delsp(){
        try{
            if (starttv != null){
                rl.removeView(starttv);
            }
            if (endtv != null){
                rl.removeView(endtv);
            }
            if (startday != null){
                rl.removeView(startday);
            }
            if (startmonth != null){
                rl.removeView(startmonth);
            }
            if (startyear != null){
                rl.removeView(startyear);
            }
            if (endday != null){
                rl.removeView(endday);
            }
            if (endmonth != null){
                rl.removeView(endmonth);
            }
            if (endyear != null){
                rl.removeView(endyear);
            }
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Walks StorageManager.getVolumes through reflection on the VolumeInfo and DiskInfo classes
     * and takes the first volume of type 0 whose disk reports isUsb, reading its path field and
     * id. Any reflection failure lands in a catch that logs it and leaves usbpath as it was.
     */
    public void getUSBdDir(Context context) {
        String usbDir = "";
        String usbid = "";
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            //挂载设备的实体类
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            //挂载设备的方法 isUsb
            Method isUsbMethod = diskInfoClazz.getMethod("isUsb");
            //分区信息的实体类
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            Method getVolumeTypeMethod = volumeInfoClazz.getMethod("getType");
            //获取设备的实体diskinfo,再调用isUsb()方法判断是否为usb设备
            Method getDiskMethod = volumeInfoClazz.getMethod("getDisk");
            //获取usb分区信息的路径
            Field getPath = volumeInfoClazz.getDeclaredField("path");
            //获取usb分区信息的 /dev/block/sda1 id
            Method getId = volumeInfoClazz.getMethod("getId");
            //得到storageManager 中 getVolumes 方法
            Method getVolumesMethod = mStorageManager.getClass().getMethod("getVolumes");
            //调用方法获取VolumeInfo
            List<Class<?>> result = (List<Class<?>>) getVolumesMethod.invoke(mStorageManager);
            for (int i = 0; i < result.size(); i++) {

                Object volumeInfo = result.get(i);
                //int:0
                int type = (int) getVolumeTypeMethod.invoke(volumeInfo);
                if (type == 0) {

                    // A volume with no disk is skipped, because isUsb can only be asked of a
                    // DiskInfo.
                    Object disk = getDiskMethod.invoke(volumeInfo);

                    // disk ：DiskInfo
                    if (disk != null) {

                        boolean isusb = (boolean) isUsbMethod.invoke(disk);
                        if (isusb) {
                            //path:/storage/8255-855A
                            usbDir = (String) getPath.get(volumeInfo);
                            usbid = (String)getId.invoke(volumeInfo);
                            // The break stops at the first USB volume, so with two sticks only the
                            // first one listed is used.
                            break;
                        }
                    }

                }
            }
            Log.d("usbdebug",usbDir+";"+usbid);
            // usbDir changes only in the branch that found a USB volume, so a lookup that finds
            // none keeps whatever path an earlier call stored.
            if (usbDir != ""){
                usbpath = usbDir;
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
     * Runs the whole send on a worker thread: it locates the USB volume and then copies files
     * according to updatatype, reporting each stage through callBackValue.SendMessageValue from
     * this thread. Any exception that reaches the outer catch ends the send with a failure
     * message.
     */
    public class sendthread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                getUSBdDir(context);
                // With no USB path nothing is copied, and the user is told to retry.
                if (!usbpath.equals("")){
                    globalVariable.writelog("USB--"+usbpath);
                    if (updatatype == 1){
                        boolean copyok = false;
                        // mkdirs creates both Ticket and Unupload on the stick in one call.
                        if (!new File(usbpath + "/Ticket/Unupload/").exists()){
                            new File(usbpath + "/Ticket/Unupload/").mkdirs();
                        }
                        File[] file = new File(globalVariable.getSdpath() + "/Ticket/Unupload/").listFiles();
                        filemd5.clear();
                        for (int i = 0 ; i < file.length ; i++){
                            globalVariable.writelog("傳送資料: "+file[i].getName());
                            callBackValue.SendMessageValue("資料傳送中...");
                            FileChannel inchannel = null;
                            FileChannel outchannel = null;
                            // The destination length is recorded before copying, because the copy
                            // appends to a file that may already be on the stick from an earlier
                            // send.
                            Long filesize = 0l;
                            File desfile = new File(usbpath + "/Ticket/Unupload/" , file[i].getName());
                            filesize = desfile.length();
                            try (FileOutputStream fosout = new FileOutputStream(desfile, true);
                                 FileInputStream fosin = new FileInputStream(file[i])) {
                                try{
                                    inchannel = fosin.getChannel();
                                    outchannel = fosout.getChannel();
                                    // transferFrom writes starting at the current end of the
                                    // destination, so the source's bytes land after any earlier
                                    // content.
                                    outchannel.transferFrom(inchannel, outchannel.size(), inchannel.size());
                                }catch (Exception e){
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }finally {
                                    // sync forces the written bytes out to the USB device before
                                    // the length check below.
                                    fosout.getFD().sync();
                                    inchannel.close();
                                    outchannel.close();
                                }
                            }
                            // Success compares the growth with the source size: if the stick file
                            // was 300 bytes and the source is 120, the file must reach 420, and
                            // 420 - 300 = 120. A copy error is only logged above, so it shows up
                            // here as a mismatch and the loop moves on to the next file.
                            filesize = desfile.length()-filesize;
                            if(file[i].length() == filesize){
                                globalVariable.writelog("傳送資料成功");
                                // copyok becomes true when at least one file copied in full, and
                                // that alone decides whether the manifest is written.
                                copyok = true;
                            }else {
                                callBackValue.SendMessageValue("傳送失敗");
                            }
                            // Waits five seconds after each file; an interrupted sleep is logged
                            // and the loop goes on.
                            try { Thread.sleep(5000);} catch (Exception e){e.printStackTrace();globalVariable.writeexception(e);}
                        }
                        try{
                            // The old manifest is removed first, so the listing below does not
                            // hash it and the new lines do not follow the old ones.
                            new File(usbpath + "/Ticket/Unupload/", "md5.txt").delete();
                        }catch (Exception e){
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }

                        if (copyok){
                            // Hashes every file now in the stick's Unupload folder, including
                            // files copied by earlier sends, so the manifest covers the whole
                            // folder and not just this send. Each file is hashed twice, once for
                            // the log.
                            File[] filelist = new File(usbpath + "/Ticket/Unupload/").listFiles();
                            for(int i = 0 ; i < filelist.length ; i++){
                                Log.d("usbdebug","filemd5 "+ckmd5(filelist[i]));
                                filemd5.add(filelist[i].getName()+";"+ckmd5(filelist[i]));
                            }
                            FileOutputStream fos;
                            File file1 = new File(usbpath + "/Ticket/Unupload/", "md5.txt");
                            try {
                                if (!file1.exists()) {
                                    file1.createNewFile();
                                }
                                // After the delete above, append mode starts from an empty file;
                                // each line holds a file name, a semicolon and its hex digest.
                                fos = new FileOutputStream(file1, true);
                                for (int i = 0 ; i < filemd5.size() ; i++){
                                    fos.write((filemd5.get(i) + "\n").getBytes());
                                }
                                fos.getFD().sync();
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // a missing or partial manifest ends the send as failed
                                throw e;
                            }

                            try { Thread.sleep(7000);} catch (Exception e){e.printStackTrace();globalVariable.writeexception(e);}
                            // The end of the send is reported only when the manifest was written;
                            // if no file copied in full, the user sees only the per-file failure
                            // messages.
                            callBackValue.SendMessageValue("傳送結束");
                        }
                    }else if (updatatype == 2){

                        // The date string is built by joining the spinner texts, e.g. "2024" +
                        // "03" + "05" = "20240305"; these spinners exist only after addsp, which
                        // the history choice calls.
                        startdate = sdFormatfile.parse(startyear.getSelectedItem().toString() + startmonth.getSelectedItem().toString() + startday.getSelectedItem().toString());
                        enddate = sdFormatfile.parse(endyear.getSelectedItem().toString() + endmonth.getSelectedItem().toString() + endday.getSelectedItem().toString());
                        // Equal dates are accepted and send a single day.
                        if (startdate.after(enddate)){
                            callBackValue.SendMessageValue("結束日期不得早於起始日期 請重新操作!!");
                        }else{
                            if (!new File(usbpath + "/Ticket/History/").exists()){
                                new File(usbpath + "/Ticket/History/").mkdirs();
                            }
                            globalVariable.writelog(startdate+"--"+enddate);
                            File[] file = new File(globalVariable.getSdpath() + "/Ticket/History/").listFiles();
                            for (int i = 0 ; i < file.length ; i++){
                                // The part of the file name before the first dot is read as a
                                // date, so "20240305.txt" maps to 5 March 2024; a name that does
                                // not parse throws and ends the whole send through the outer
                                // catch.
                                Date filedate = sdFormatfile.parse(file[i].getName().split("\\.")[0]);
                                // Both ends of the range are inclusive.
                                if ((filedate.compareTo(startdate) >= 0) && (filedate.compareTo(enddate) <= 0)){
                                    globalVariable.writelog("傳送資料: "+file[i].getName());
                                    callBackValue.SendMessageValue("資料傳送中..."+file[i].getName());
                                    FileChannel inchannel = null;
                                    FileChannel outchannel = null;
                                    Log.d("usbdebug",file[i].getName()+";"+file[i].getAbsolutePath());
                                    File desfile = new File(usbpath + "/Ticket/History/" , file[i].getName());
                                    try (FileOutputStream fosout = new FileOutputStream(desfile, true);
                                         FileInputStream fosin = new FileInputStream(file[i])) {
                                        try{
                                            inchannel = fosin.getChannel();
                                            outchannel = fosout.getChannel();
                                            // The output stream is in append mode, so the bytes
                                            // transferred from position 0 of the source go after
                                            // any content the stick file already had.
                                            inchannel.transferTo(0, inchannel.size(), outchannel);
                                        }catch (Exception e){
                                            globalVariable.writeexception(e);
                                            e.printStackTrace();
                                            // a file that did not copy ends the send as failed
                                            throw e;
                                        }finally {
                                            fosout.getFD().sync();
                                            inchannel.close();
                                            outchannel.close();
                                        }
                                    }
                                    // Success is logged only when the whole stick file matches the
                                    // source in length; a mismatch is not reported to the user.
                                    if(file[i].length() == desfile.length()){
                                        globalVariable.writelog("傳送資料成功");
                                    }
                                    // Only files inside the range cause the five-second pause.
                                    try { Thread.sleep(5000);} catch (Exception e){e.printStackTrace();globalVariable.writeexception(e);}
                                }
                            }
                            // A final two-second pause comes before the end of the send is
                            // reported.
                            try { Thread.sleep(2000);} catch (Exception e){e.printStackTrace();globalVariable.writeexception(e);}
                            callBackValue.SendMessageValue("傳送結束");
                        }
                    }
                }else {
                    callBackValue.SendMessageValue("未偵測到USB 請重新操作!!");
                    globalVariable.writelog("未偵測到USB 請重新操作!!");
                }
            }catch (Exception e){
                callBackValue.SendMessageValue("失敗　請重新操作");
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of a file's contents, or an empty string when hashing fails,
     * so a manifest line can end with an empty digest.
     */
    public String ckmd5(File file){
        MessageDigest md5Digest = null;
        String checksum = "";
        try {
            md5Digest = MessageDigest.getInstance("MD5");
            checksum = getFileChecksum(md5Digest, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checksum;
    }

    //Get checksum for a file
    private static String getFileChecksum(MessageDigest digest, File file) throws IOException
    {
        // Reads in 1024-byte chunks and passes only bytesCount bytes to the digest, so the last
        // partial chunk is hashed correctly.
        FileInputStream fis = new FileInputStream(file);
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        };
        fis.close();
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< bytes.length ;i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to leave
            // a zero-padded pair: byte 0x0a is 10, plus 256 gives 266, which is "10a" and becomes
            // "0a". The 16 digest bytes give 32 characters.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Colour matrix applied while a button is held: its last column subtracts 50 from red, green
     * and blue, so a channel of 200 shows as 150, and alpha is kept.
     */
    private static final float[] BUTTON_PRESSED = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f, -50.0f, //更改顏色
            0.0f, 1.0f, 0.0f, 0.0f, -50.0f,
            0.0f, 0.0f, 1.0f, 0.0f, -50.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * Identity matrix that restores the original colours on release.
     */
    private static final float[] BUTTON_RELEASED = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f, 0.0f, //還原
            0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
    };

    /**
     * One static listener, holding no state, is shared by every view passed to
     * setButtonStateChangeListener. It tints the background on ACTION_DOWN and restores it on
     * ACTION_UP, and returning false leaves the event unconsumed, so the button's click listener
     * still runs.
     */
    private static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_PRESSED));
                v.setBackgroundDrawable(v.getBackground());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_RELEASED));
                v.setBackgroundDrawable(v.getBackground());
            }
            return false;
        }
    };

    /**
     * Gives a view the press-darkening effect, replacing any touch listener it had.
     */
    public static void setButtonStateChangeListener(View v) {
        v.setOnTouchListener(touchListener);
    }
}

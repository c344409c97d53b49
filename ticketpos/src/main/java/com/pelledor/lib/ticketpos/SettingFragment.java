/*
 * Implements the settings screen of a ticket terminal. It builds an on-screen digit pad for a
 * password field, a station spinner filled from the Station table and a brightness seek bar, then
 * saves the choices to GlobalVariable, to deviceinfo.txt and to the server. Background threads run
 * a printer test and refresh the Ticket, Station and Person tables, from the server when the
 * network test passes or else from CSV files on a USB volume. Each refresh clears a GlobalVariable
 * ready flag, starts the work and polls that flag for up to about 25 seconds. Status text goes to
 * the host activity through CallBackValue, and station lists found off the UI thread reach the
 * spinner through showstops.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelledor.lib.pos.possetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import print.Print;

public class SettingFragment extends Fragment {
    /**
     * The host context cast to CallBackValue in onCreateView; the hosting activity must implement
     * that interface or the cast throws ClassCastException.
     */
    CallBackValue callBackValue;
    GlobalVariable globalVariable;
    PasswordEditText password;
    Context context;
    /**
     * Opened on /dev/ttyS1 in onCreateView; the printer test later writes two text lines through
     * it.
     */
    possetting possetting;
    httpthread httpthread;
    /**
     * Holds the ten digit keys; slots 0 to 8 show 1 to 9 and slot 9 shows 0.
     */
    Button[] number=new Button[10];
    Button del,savebt, wifibt,updatabt,databt,printbt;
    RelativeLayout rl;
    TextView infotv,vertv;
    /**
     * 160 dp converted to pixels. It only seeds the LayoutParams constructors, and each caller
     * then overwrites width, and height too except on the seek bar.
     */
    int size;
    /**
     * Tracks whether the password field is showing its text, toggled by each tap handled in
     * PasswordEditText.onItemClick.
     */
    Boolean isOpen = false;
    String newpassword = "";
    /**
     * Lowercase digits, so bytesHex yields lowercase hex such as "af" rather than "AF".
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    DBHelper DH = null;
    Spinner stopsp;
    private ArrayAdapter<String> adapterSpstop;
    /**
     * Backing list of adapterSpstop; it must be changed only on the UI thread and followed by
     * notifyDataSetChanged, which is what showstops does.
     */
    private  ArrayList<String> stop = new ArrayList<String>();
    /**
     * Set by getUSBdDir when a USB volume is found; an empty value makes the update thread report
     * that no USB source is available.
     */
    String usbpath = "";
    SeekBar seekBar;
    CheckBox checkBox;
    /**
     * Set by the save handler when the station or agency choice differs from what GlobalVariable
     * holds, which triggers the server notice. It is reset only in onCreateView.
     */
    boolean stationchange = false;

    /**
     * Inflates the layout, opens the serial port and wires every button. creatbtn, setstop and
     * addseekbar run last, so stopsp and seekBar exist only after the listeners that read them are
     * attached; this works because those listeners run only on a later click.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.setting, container, false);
        globalVariable = ((GlobalVariable) getContext().getApplicationContext());
        DH = new DBHelper(getContext());
        httpthread = new httpthread(getContext());
        globalVariable.writelog("SettingFragment onCreateView");
        Log.d("kevin","SettingFragment onCreateView");
        callBackValue = (CallBackValue) getContext();
        possetting = new possetting(getContext());
        possetting.openPort("/dev/ttyS1");
        possetting.initialize();
        possetting.clearText();
        context= getContext().getApplicationContext();
        stationchange = false;
        rl = root.findViewById(R.id.settinglayout);

        size = (int) (160 * getResources().getDisplayMetrics().density);
        infotv=root.findViewById(R.id.machineinfo);
        vertv=root.findViewById(R.id.version);
        password = root.findViewById(R.id.passworded);
        // All four callbacks return false or do nothing, so no copy, cut or paste menu appears for
        // the password field.
        password.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
        checkBox = root.findViewById(R.id.ckagency);
        // Loaded from GlobalVariable here and again in onResume, so unsaved ticks are dropped
        // whenever the screen comes back.
        checkBox.setChecked(globalVariable.isAgency());
        wifibt=root.findViewById(R.id.wifi);
        // Each button gets the shared touch listener, which darkens its background while pressed.
        setButtonStateChangeListener(wifibt);
        wifibt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("");
                try {
                    // The host activity handles the Wi-Fi screen; any exception it throws is
                    // logged and the fragment stays usable.
                    callBackValue.wifiset(0);
                }
                catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });

        databt=root.findViewById(R.id.data);
        setButtonStateChangeListener(databt);
        databt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("");
                try {
                    callBackValue.settingdata(0);
                }
                catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });
        printbt=root.findViewById(R.id.printertest);
        setButtonStateChangeListener(printbt);
        printbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("");
                Log.d("kevin","");
                try {
                    // The test runs on its own thread because it can sleep while it waits for a
                    // USB printer and it talks to the printer and line display.
                    printtestthead printtestthead1 = new printtestthead();
                    printtestthead1.start();
                }
                catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });
        updatabt=root.findViewById(R.id.updata);
        setButtonStateChangeListener(updatabt);
        updatabt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("");
                try {
                    // isupdata works as a single-run guard. It is set here before the thread
                    // starts and cleared at the end of updatafromserver.run, so repeat taps are
                    // ignored while an update is running.
                    if(!globalVariable.isIsupdata()) {
                        globalVariable.setIsupdata(true);
                        callBackValue.SendMessageValue("");
                        updatafromserver updatafromserver1 = new updatafromserver();
                        updatafromserver1.start();
                    }
                }
                catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });
        savebt=root.findViewById(R.id.pwsave);
        setButtonStateChangeListener(savebt);
        savebt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("");
                globalVariable.testNetwork();
                // Read before the try block, so it holds whatever the digit pad has entered,
                // possibly empty.
                newpassword = password.getText().toString();
                try {
                    // getSelectedItem() returns null when the spinner has no stations; the
                    // resulting NullPointerException goes to the outer catch and nothing below is
                    // saved.
                    if(!stopsp.getSelectedItem().toString().equals(globalVariable.getStation_name()) || checkBox.isChecked() != globalVariable.isAgency()) {
                        stationchange = true;
                    }
                    // Brightness, station name, station id and agency are stored in GlobalVariable
                    // before the file write below, which reads them back from there.
                    globalVariable.setBrightness(seekBar.getProgress());
                    globalVariable.setStation_name(stopsp.getSelectedItem().toString());
                    SQLiteDatabase dbbtn = DH.getWritableDatabase();
                    // Looks up the chosen station by full name. Column 1 is taken as the id and
                    // column 3 as the nickname; with several matches the last row wins, and with
                    // none both stay empty strings.
                    Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Station where full_name=?", new String[]{stopsp.getSelectedItem().toString()});
                    String id="";
                    String nick_name="";
                    while (cbtn.moveToNext()) {
                        id= cbtn.getString(1);
                        nick_name = cbtn.getString(3);
                    }
                    cbtn.close();
                    globalVariable.setSta_id(id);
                    globalVariable.setAgency(checkBox.isChecked());
                    callBackValue.setstopname(nick_name);
                    // The file holds seven semicolon-separated fields: machine number, station id,
                    // station name, agency flag, serial number, brightness and server IP, for
                    // example "M01;12;Name;true;SN;128;host".
                    File file = new File(Environment.getExternalStorageDirectory() + "/Ticket/", "deviceinfo.txt");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write((globalVariable.getMachine_no() + ";" +globalVariable.getSta_id() + ";" + globalVariable.getStation_name() + ";" + globalVariable.isAgency() + ";" + globalVariable.getSerial_no() + ";" + globalVariable.getBrightness() + ";"+ globalVariable.getServerIP()).getBytes());
                        fos.flush();
                        // Syncing the descriptor forces the bytes to storage before the stream
                        // closes, so a power loss right after saving keeps the new settings.
                        fos.getFD().sync();
                    } catch (Exception ex) {
                        globalVariable.writeexception(ex);
                        ex.printStackTrace();
                    }
                    // Asks a separate service package to run a settings command. The Intent
                    // carries the saved brightness from 0 to 255 so the system value matches what
                    // the seek bar shows.
                    Intent shintent = new Intent();
                    shintent.setClassName("com.pelledor.lib.suservice", "com.pelledor.lib.suservice.MyService");
                    shintent.putExtra("type", "");
                    shintent.putExtra("cmd", "settings put system screen_brightness " + globalVariable.getBrightness());
                    getContext().startService(shintent);

                    // The server is told of the new station only when the station or the agency
                    // flag changed; the message below runs only when GlobalVariable reports no
                    // connection.
                    if(stationchange){
                        httpthread.machinechangestation(globalVariable.getMacAddr(),id,checkBox.isChecked(),globalVariable.getEmpID());
                        if(!globalVariable.isConnect()){
                            callBackValue.SendMessageValue("");
                        }
                    }
                    // An empty password field means only the settings are saved; a password change
                    // also needs a connection, because the change is sent to the server.
                    if (!newpassword.equals("")) {
                        if (globalVariable.isConnect()) {
                            // The new password is hashed the same way as the stored Person column
                            // 3 value, so the two hex strings can be compared directly.
                            final String newpw = md5(newpassword);
                            // Loads the current employee's stored hash from column 3; with no
                            // matching row p stays empty, so it can never equal a 32-character
                            // hash.
                            Cursor cb = dbbtn.rawQuery(" SELECT * FROM Person where empid=?", new String[]{String.valueOf(globalVariable.getEmpID())});
                            String p="";
                            while (cb.moveToNext()) {
                                p= cb.getString(3);
                            }
                            cb.close();
                            final String finalP = p;
                            // Entering the current password again changes nothing; an information
                            // dialog is shown and no request is sent.
                            if (p.equals(newpw)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("");
                                builder.setMessage("");
                                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        globalVariable.writelog("");
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setCancelable(false);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            } else {
                                // A different password needs a second confirmation before
                                // httpthread.setpw runs.
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("");
                                builder.setMessage("是否確認修改密碼?");
                                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        globalVariable.writelog("");
                                        callBackValue.SendMessageValue("更改密碼處理中..");
                                        // Sends the employee id with the old and the new hash,
                                        // both final copies captured from the enclosing method.
                                        httpthread.setpw(globalVariable.getEmpID(),finalP,newpw);
                                    }
                                });
                                builder.setCancelable(false);
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("");
                            builder.setMessage("目前無網路 無法修改密碼!!");
                            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    globalVariable.writelog("目前無網路 無法修改密碼!!");
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }else{
                        callBackValue.SendMessageValue("");
                    }
                }catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });

        // setShowSoftInputOnFocus is called through reflection with false, so focusing the
        // password field keeps the system keyboard hidden and input comes only from the digit pad.
        // If the method is missing, the exception is logged and the keyboard behaves as usual.
        try {
            Class<EditText> cls = EditText.class;
            Method setSoftInputShownOnFocus;
            setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            setSoftInputShownOnFocus.setAccessible(true);
            setSoftInputShownOnFocus.invoke(password, false);
        } catch (Exception ex) {
            globalVariable.writeexception(ex);
        }


        newpassword="";
        password.setText(newpassword);
        // Each tap switches between a masked view (PasswordTransformationMethod) and plain text
        // (HideReturnsTransformationMethod), keeping isOpen in step.
        password.onItemClick(new PasswordEditText.PasswordEditTextChange() {
            @Override
            public void onItemClick(PasswordEditText passwordEditText) {
                if (isOpen) {
                    isOpen = false;
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

                } else {
                    isOpen = true;
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });
        creatbtn();
        setstop();
        addseekbar();
        return  root;
    }

    /**
     * Refreshes the info and version lines and clears the password on every return to the screen.
     * A printer port value of 1 adds a "-USB" suffix to the info line.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(globalVariable.getPrinterport()==1) {
            infotv.setText(globalVariable.getMachine_no() + "-" + globalVariable.getMacAddr() + "-USB");
        }
        else{
            infotv.setText(globalVariable.getMachine_no() + "-" + globalVariable.getMacAddr() + "");
        }
        vertv.setText(""+globalVariable.getVersion()+ " ");
        password.setText("");
        newpassword="";
        checkBox.setChecked(globalVariable.isAgency());
    }
    @Override
    public void onStop() {
        super.onStop();
        // Applies the stored brightness to this window when the fragment stops. The 0 to 255 value
        // is scaled to the 0.0 to 1.0 range, so 128 becomes about 0.502.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = globalVariable.getBrightness() / 255f;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Adds the ten digit keys and a delete key to rl in code, at fixed pixel positions in a single
     * row.
     */
    public void creatbtn(){
        Log.d("kevin","creatbtn");
        for (int j = 0; j < 10; j++) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 450;
            // Keys step 86 px from x = 110, so key 0 sits at 110 and key 9 at 884. With a width of
            // 88, neighbouring keys overlap by 2 px.
            lp.leftMargin = 110 + j * 86;
            lp.width = 88;
            lp.height = 92;
            number[j] = new Button(getContext());
            number[j].setBackground(getResources().getDrawable(R.drawable.number));
            number[j].setLayoutParams(lp);
            number[j].setTextSize(48);
            number[j].setTextColor(Color.parseColor("#FFFFFF"));
            if (j == 9) {
                number[j].setText("0");
            } else {
                number[j].setText(String.valueOf(j + 1));
            }
            rl.addView(number[j]);
            setButtonStateChangeListener(number[j]);
            // The digit is inserted at the cursor, not appended, so the pad edits mid-text when
            // the cursor has been moved.
            number[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        int index = password.getSelectionStart();

                        Editable editable = password.getText();
                        editable.insert(index, ((Button) arg0).getText());
                        password.setFocusable(true);
                    } catch (Exception ex) {
                        globalVariable.writeexception(ex);
                        ex.printStackTrace();
                    }
                }
            });
        }
        ///////////////////////btndel////////////////////////////

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(size, size);
        // Placed at x = 970, right after the last digit key, which ends at 884 + 88 = 972.
        lp1.topMargin = 450;
        lp1.leftMargin = 970;
        lp1.width = 88;
        lp1.height = 92;
        del = new Button(getContext());
        del.setBackground(getResources().getDrawable(R.drawable.del));
        del.setLayoutParams(lp1);

        rl.addView(del);
        setButtonStateChangeListener(del);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The length check skips an empty field; otherwise the character just before
                    // the cursor is removed.
                    if (password.length() > 0) {
                        int index = password.getSelectionStart();
                        Editable editable = password.getText();
                        editable.delete(index - 1, index);
                    }
                    password.setFocusable(true);
                } catch (Exception ex) {
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Builds the station spinner and fills it with the full names from Station column 2, keeping
     * only rows whose columns 4 and 5 both hold the number 1.
     */
    public void setstop() {
        Log.d("kevin","setstop");

        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(size, size);
        lp4.topMargin = 150;
        lp4.leftMargin = 296;
        lp4.width = 200;
        lp4.height = 50;
        stopsp = new Spinner(getContext());
        stopsp.setBackground(getResources().getDrawable(R.drawable.spinner_back));
        stopsp.setLayoutParams(lp4);
        rl.addView(stopsp);

        SQLiteDatabase dbbtn = DH.getWritableDatabase();
        Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Station ", null);
        // Cleared first so a second call does not append duplicates to the adapter's list.
        stop.clear();
        int i=0;
        int j=0;
        // j counts only kept rows, so i is the stored station's position in the spinner. Example:
        // kept rows A, B and C with stored name B give i = 1; with no match i stays 0.
        while (cbtn.moveToNext()) {
            // Columns 4 and 5 must hold integer text; Integer.valueOf throws NumberFormatException
            // otherwise, and this method catches nothing.
            if(Integer.valueOf(cbtn.getString(4))==1 && Integer.valueOf(cbtn.getString(5))==1) {
                stop.add(cbtn.getString(2));
                if(globalVariable.getStation_name().equals(cbtn.getString(2))){
                    i=j;
                }
                j++;
            }
        }
        cbtn.close();
        adapterSpstop = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, stop);
        adapterSpstop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stopsp.setAdapter(adapterSpstop);
        stopsp.setSelection(i);
        // Choosing a station other than the stored one clears the agency tick, so agency must be
        // chosen again for a new station. The initial selection matches the stored name and leaves
        // the tick alone.
        stopsp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if(!stopsp.getSelectedItem().equals(globalVariable.getStation_name())){
                    checkBox.setChecked(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    /**
     * Hashes the text with a fixed suffix appended, encoded as Big5, using MD5. The 16-byte digest
     * becomes 32 lowercase hex characters; any failure is logged and an empty string is returned.
     */
    public String md5(String s) {
        try {
            String cryptoKey = "UEFTY";
            String totalkey=s+cryptoKey;
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            byte[] messageDigest = digest.digest(totalkey.getBytes("big5"));
            return bytesHex(messageDigest, messageDigest.length);
        } catch (Exception ex) {
            globalVariable.writeexception(ex);
            ex.printStackTrace();
        }
        return "";
    }
    /**
     * Turns the first readBytes bytes into two lowercase hex characters each. readBytes must be at
     * least 1 and no larger than bytes.length, because the final pair is read at hexChars.length -
     * 2.
     */
    public static String bytesHex(byte[] bytes, int readBytes) {
        char[] hexChars = new char[readBytes * 2];
        for (int j = 0; j < readBytes; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes 255 and gives
            // "ff" rather than indexing hexArray with a negative number.
            int v = bytes[j] & 0xFF;
            // The high nibble comes first: for 0xAF, v >>> 4 = 10 gives 'a' and v & 0x0F = 15
            // gives 'f'.
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String changepw="";
        // Copies every pair but the last and then adds the last one below, so the result is the
        // same as new String(hexChars).
        for(int j=0;j<hexChars.length-2;j+=2){
            changepw+=new String(hexChars, j, 2);
        }
        changepw+=new String(hexChars, hexChars.length-2, 2);

        return changepw;
    }
    /**
     * Adds the brightness bar at a fixed position. Its 0 to 255 range matches the stored
     * brightness and the system screen_brightness value.
     */
    public void addseekbar() {
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(size, size);
        lp1.topMargin = 58;
        lp1.leftMargin = 260;
        lp1.width = 550;
        lp1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        seekBar = new SeekBar(getContext());
        seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.sb_bar));
        seekBar.setThumb(getResources().getDrawable(R.drawable.sb_thumb));
        seekBar.setLayoutParams(lp1);
        rl.addView(seekBar);
        seekBar.setMax(255);
        seekBar.setProgress(globalVariable.getBrightness());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                globalVariable.writelog("" + seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                globalVariable.writelog("調整亮度開始:"+seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is passed to the host at once so the screen previews the level. It
                // is stored only by the save button and applied to this window again in onStop.
                callBackValue.setBrightness(seekBar.getProgress());
            }
        });
    }
    /**
     * One static listener serves every button. It returns false so the normal click handling still
     * runs after the tint is changed.
     */
    private final static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The filter is set on the background drawable and the drawable is set back on the
                // view so the change is redrawn.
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
     * 4x5 colour matrix that subtracts 50 from red, green and blue and leaves alpha unchanged,
     * darkening the pressed button.
     */
    private final static float[] BUTTON_PRESSED = new float[] { 1,  0,  0,  0, -50, 0,  1,  0,  0, -50, 0,  0,  1,  0, -50, 0,  0,  0,  1,  0 };
    /**
     * Identity matrix that restores the original colours on release.
     */
    private final static float[] BUTTON_RELEASED = new float[] { 1,  0,  0,  0, 0, 0,  1,  0,  0, 0, 0,  0,  1,  0, 0, 0,  0,  0,  1,  0 };
    /**
     * Swaps out any touch listener the view had before.
     */
    public static void setButtonStateChangeListener(View v){
        v.setOnTouchListener(touchListener);
    }

    // Looks up the mount path of a USB volume through hidden storage APIs
    public void getUSBdDir(Context context)
    {
        // Both stay empty unless a matching volume is found, so usbpath keeps its earlier value in
        // that case.
        String usbDir = "";
        String usbid="";
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try
        {
            // DiskInfo, VolumeInfo and StorageManager.getVolumes are reached by reflection. If any
            // of them is missing on a device, the lookup is logged and the path is left unchanged.
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            Method isUsb = diskInfoClazz.getMethod("isUsb");
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            Method getType = volumeInfoClazz.getMethod("getType");
            Method getDisk = volumeInfoClazz.getMethod("getDisk");
            Field path = volumeInfoClazz.getDeclaredField("path");
            Method getId= volumeInfoClazz.getMethod("getId");
            Method getVolumes = storageManager.getClass().getMethod("getVolumes");
            List result = (List)getVolumes.invoke(storageManager);
            for (int i= 0 ;i<result.size();i++){
                Object volumeInfo = result.get(i);
                Integer type = (Integer)getType.invoke(volumeInfo);
                // Only volumes whose getType() returns 0 and that have a disk are checked, and the
                // first disk reporting isUsb() ends the search.
                if(type==0){
                    Object disk = getDisk.invoke(volumeInfo);
                    if(disk != null ) {
                        Boolean usb = (Boolean) isUsb.invoke(disk);
                        if(usb){
                            // The volume's private path field is read directly and then used as
                            // the root that holds the Ticket folder.
                            usbDir=( String)path.get(volumeInfo);
                            usbid=(String)getId.invoke(volumeInfo);
                            break;
                        }
                    }
                }
            }
            Log.d("kevin",usbDir+";"+usbid);
            if(usbDir != ""){
                usbpath = usbDir;
            }
        }
        catch (NoSuchMethodException ex){
            globalVariable.writeexception(ex);
            ex.printStackTrace();
        } catch (Exception ex) {
            globalVariable.writeexception(ex);
            ex.printStackTrace();
        }
    }

    /** Shows the stations read by an update thread: the spinner's list changes on the UI thread. */
    private void showstops(final ArrayList<String> stations) {
        // Posting to the spinner runs the list change on the UI thread, because the caller is a
        // background update thread and the adapter may only change there.
        stopsp.post(new Runnable() {
            @Override
            public void run() {
                stop.clear();
                stop.addAll(stations);
                adapterSpstop.notifyDataSetChanged();
            }
        });
    }

    /**
     * Imports one CSV file into the database table of the same name, keeps a copy under the SD
     * path and then raises the matching ready flag that updatafromserver polls.
     */
    public class updatafromusb extends  Thread{
        File file;
        String name;
        /**
         * name must be Person, Station or Ticket for a ready flag to be set; it also names the
         * table and the backup file.
         */
        public updatafromusb(File file,String name){
            this.file=file;
            this.name=name;
        }
        @Override
        public void run() {
            super.run();
            try {
                SQLiteDatabase db = DH.getWritableDatabase();
                // If the import throws, the outer catch skips the flag update, so the waiting
                // thread sees no ready flag and times out after its 50 polls.
                globalVariable.ImportFromCSV(db, name, file);
                FileChannel inputChannel = null;

                FileChannel outputChannel = null;
                // Any old copy is deleted and recreated so the transfer writes into an empty file.
                File desfile = new File(globalVariable.getSdpath() + "/Ticket/", name+".csv");
                if(desfile.exists()){
                    desfile.delete();
                }
                desfile.createNewFile();
                try {
                    inputChannel = new FileInputStream(file).getChannel();
                    outputChannel = new FileOutputStream(desfile).getChannel();
                    // Copies the whole source file from position 0 through channels. A copy
                    // failure is only logged, and the ready flag is still set below.
                    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                }catch (Exception ex){
                    globalVariable.writeexception(ex);
                    ex.printStackTrace();
                }
                finally {
                    if (inputChannel != null) {
                        inputChannel.close();
                    }
                    if (outputChannel != null) {
                        outputChannel.close();
                    }
                }
                if(name.equals("Person")){
                    globalVariable.setPersonok(true);
                }else if(name.equals("Station")){
                    globalVariable.setStationok(true);
                }else if(name.equals("Ticket")){
                    globalVariable.setTicketok(true);
                }
            }
            catch (Exception ex){
                globalVariable.writeexception(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prints a fixed sample ticket with the current time, machine number, employee id and a
     * barcode, then cuts the paper. Print failures are logged, not thrown.
     */
    public void printticket(){
        try {
            // A fixed 15-character id. The split after 6 characters prints it as
            // "123456-789ABCDEF", and the barcode data adds "-999".
            String ticket_id = "123456789ABCDEF";
            Date date = new Date();
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Print.PrintText("", 1, 2, 17);
            Print.PrintText(sdFormat.format(date), 0, 1, 17);
            Print.PrintText(globalVariable.getMachine_no() +"                " + globalVariable.getEmpID(), 0, 0, 0);
            Print.PrintText(ticket_id.substring(0, 6) + "-" + ticket_id.substring(6, ticket_id.length()), 0, 0, 0);
            Print.PrintText("", 0, 10, 17);
            Print.PrintText("", 0, 0, 17);
            Print.WriteData(new byte[]{});
            Print.PrintText("", 1, 1, 17);
            Print.PrintBarCode(69, ticket_id + "-999", 1, 80, 0, 1);
            Print.WriteData(new byte[]{});
            Print.PrintText("限當日使用逾期作廢\n", 1, 1, 17);
            Print.PrintText("");
            Print.WriteData(new byte[]{});
            Print.PrintText("", 0, 1, 17);
            Print.PrintText(sdFormat.format(date), 0, 0, 0);
            Print.PrintText(ticket_id.substring(0, 6) + "-" + ticket_id.substring(6, ticket_id.length()), 0, 0, 0);
            Print.WriteData(new byte[]{});
            Print.PrintText("", 1, 1, 17);
            Print.WriteData(new byte[]{});
            Print.PrintText("", 1, 1, 17);
            Print.CutPaper(1, 2);
        }
        catch (Exception ex){
            globalVariable.writeexception(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Checks for a printer and, when one is present, shows a test total and prints the sample
     * ticket; when none is found the host is asked once to handle it.
     */
    public class printtestthead extends  Thread{
        @Override
        public void run() {
            super.run();
            try {
                // Port 1 is the printer port labelled USB in onResume. Without a printer,
                // connectUSB is called and the flag is polled every 100 ms.
                if(globalVariable.getPrinterport()==1) {
                    if(!globalVariable.isHaveprinter()) {
                        globalVariable.connectUSB();
                        globalVariable.writelog("售票印表機出問題");
                        // Each pass checks the flag, counts, sleeps and stops after the fourth
                        // sleep, so at most four checks run over about 400 ms.
                        int i = 0;
                        while (true) {
                            if (globalVariable.isHaveprinter()) {
                                break;
                            }
                            i++;
                            try {
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (i > 3) {
                                globalVariable.writelog("");
                                break;
                            }
                        }
                    }
                }
                else {
                    // For the other port, any status bytes returned by GetRealTimeStatus count as
                    // a working printer.
                    byte state[] = Print.GetRealTimeStatus((byte) 1);

                    if (state.length > 0) {
                        globalVariable.setHaveprinter(true);
                    } else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("");
                        Log.d("kevin","");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }
            try {
                if (globalVariable.isHaveprinter()) {
                    int i = 1;
                    String fullspace = "";
                    possetting.clearText();
                    possetting.lineDisplay(1, "TOTAL:");
                    // Pads so the amount ends in column 20: i runs from 1 to 15, giving 15 spaces,
                    // and "$-999" adds 5 characters.
                    while (i < 20 - String.valueOf(-999).length()) {
                        fullspace += " ";
                        i++;
                    }
                    possetting.lineDisplay(2, fullspace + "$" + String.valueOf(-999));
                    printticket();

                } else {
                    // printcallback makes sure ckprint is sent only once until something else
                    // resets the flag.
                    if (!globalVariable.isPrintcallback()) {
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }
        }
    }

    /**
     * Refreshes the ticket, station and person data in that order, each stage waiting for its
     * ready flag. It uses the server when testNetwork succeeds and otherwise CSV files on a USB
     * volume.
     */
    public  class updatafromserver extends Thread{
        @Override
        public void run() {
            super.run();
            Log.d("kevin","updatafromserver");
            try {
                // The network test decides the source for all three tables; the USB branch runs
                // only when it fails.
                if(globalVariable.testNetwork()){
                    callBackValue.SendMessageValue("");
                    globalVariable.writelog("");
                    // The flag is cleared before the request so a true left over from an earlier
                    // run cannot end the wait at once.
                    globalVariable.setTicketok(false);
                    httpthread.ticket();

                    // Polls every 500 ms and gives up after 50 sleeps, about 25 seconds. Status
                    // messages are sent at 15, 30 and 45 polls, about 7.5, 15 and 22.5 seconds.
                    int i = 0;
                    while (true){
                        if(globalVariable.isTicketok())
                        {
                            break;
                        }
                        i++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(i==15){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==30){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==45){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==50){
                            break;
                        }
                    }
                    // The flag is checked again because the loop also ends on timeout; only
                    // success writes the backup and the completion message.
                    if(globalVariable.isTicketok()){
                        globalVariable.writelog("票價更新完成");
                        globalVariable.writelog("backup ticket");
                        // The Ticket backup is deleted and recreated, while the Station and Person
                        // backups below are only created when missing. An empty table leaves the
                        // file untouched.
                        File Ticketfile = new File(globalVariable.getSdpath() + "/Ticket/", "Ticket.csv");
                        try {
                            if (Ticketfile.exists()) {
                                Ticketfile.delete();
                            }
                            Ticketfile.createNewFile();
                            SQLiteDatabase DB = DH.getWritableDatabase();
                            Cursor c = DB.rawQuery(" SELECT * FROM Ticket ", null);
                            if(c.getCount()>0) {
                                globalVariable.ExportToCSV(c, Ticketfile);
                            }
                        } catch (Exception ex) {
                            globalVariable.writeexception(ex);
                            ex.printStackTrace();
                        }
                        callBackValue.SendMessageValue("票價更新完成");
                    }
                    else{
                        callBackValue.SendMessageValue("");
                        globalVariable.writelog("");
                    }

                    // A one-second pause between stages keeps each stage's final message on screen
                    // before the next one starts.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    callBackValue.SendMessageValue("");
                    globalVariable.writelog("");
                    globalVariable.setStationok(false);
                    httpthread.station();
                    i = 0;
                    while (true){
                        if(globalVariable.isStationok())
                        {
                            break;
                        }
                        i++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(i==15){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==30){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==45){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==50){
                            break;
                        }
                    }
                    // On success the Station table is also backed up, and the spinner list is
                    // rebuilt with the same column 4 and 5 filter that setstop uses.
                    if(globalVariable.isStationok()){
                        globalVariable.writelog("站點更新完成");
                        globalVariable.writelog("backup station");
                        File Stationfile = new File(globalVariable.getSdpath() + "/Ticket/", "Station.csv");
                        try {
                            if (!Stationfile.exists()) {
                                Stationfile.createNewFile();
                            }
                            SQLiteDatabase DB = DH.getWritableDatabase();
                            Cursor c = DB.rawQuery(" SELECT * FROM Station ", null);
                            if(c.getCount()>0) {
                                globalVariable.ExportToCSV(c, Stationfile);
                            }
                        } catch (Exception ex) {
                            globalVariable.writeexception(ex);
                            ex.printStackTrace();
                        }
                        // stopsp is null only before setstop has run; the list is read here on
                        // this thread and handed to showstops for the UI change.
                        if(stopsp!=null) {
                            SQLiteDatabase dbbtn = DH.getWritableDatabase();
                            Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Station ", null);
                            ArrayList<String> stations = new ArrayList<String>();
                            while (cbtn.moveToNext()) {
                                if (Integer.valueOf(cbtn.getString(4)) == 1&& Integer.valueOf(cbtn.getString(5)) == 1) {
                                    stations.add(cbtn.getString(2));
                                }
                            }
                            cbtn.close();
                            showstops(stations);
                        }
                        callBackValue.SendMessageValue("站點更新完成");
                    }
                    else {
                        callBackValue.SendMessageValue("");
                        globalVariable.writelog("");
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    callBackValue.SendMessageValue("");
                    globalVariable.writelog("");
                    // The person stage follows the same clear, request, poll and back up steps as
                    // the two stages above.
                    globalVariable.setPersonok(false);
                    httpthread.person();
                    i = 0;
                    while (true){
                        if(globalVariable.isPersonok())
                        {
                            break;
                        }
                        i++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(i==15){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==30){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==45){
                            callBackValue.SendMessageValue("");
                        }
                        if(i==50){
                            break;
                        }
                    }
                    if(globalVariable.isPersonok()){
                        globalVariable.writelog("人員更新完成");
                        globalVariable.writelog("backup person");
                        File Personfile = new File(globalVariable.getSdpath() + "/Ticket/", "Person.csv");
                        try {
                            if (!Personfile.exists()) {
                                Personfile.createNewFile();
                            }
                            SQLiteDatabase DB = DH.getWritableDatabase();
                            Cursor c = DB.rawQuery(" SELECT * FROM Person ", null);
                            if(c.getCount()>0) {
                                globalVariable.ExportToCSV(c, Personfile);
                            }
                        } catch (Exception ex) {
                            globalVariable.writeexception(ex);
                            ex.printStackTrace();
                        }
                        callBackValue.SendMessageValue("人員更新完成");
                    }
                    else {
                        callBackValue.SendMessageValue("人員更新失敗");
                        globalVariable.writelog("人員更新失敗");
                    }
                }
                else{
                    // Fills usbpath with the first USB volume found; an empty result skips all
                    // three USB stages.
                    getUSBdDir(context);
                    if(!usbpath.equals("")) {
                        globalVariable.writelog("" + usbpath);
                        callBackValue.SendMessageValue("從USB更新票價中....");
                        globalVariable.writelog("從USB更新票價中");
                        Log.d("kevin","從USB更新票價中");
                        // Each USB stage needs its CSV in a Ticket folder at the volume root; a
                        // missing file reports failure and the next stage still runs.
                        File Ticketfile = new File(usbpath + "/Ticket/", "Ticket.csv");
                        if (Ticketfile.exists()) {
                            // The flag is cleared and httpthread.deleteAllTicket() is called
                            // before the import thread starts, so only updatafromusb can set the
                            // flag again.
                            globalVariable.setTicketok(false);
                            httpthread.deleteAllTicket();

                            updatafromusb updatafromusb1 = new updatafromusb(Ticketfile, "Ticket");
                            updatafromusb1.start();

                            // Waits for the import thread the same way as the network stages: 500
                            // ms polls, reminders at 15, 30 and 45 and a timeout after 50.
                            int i = 0;
                            while (true) {
                                if (globalVariable.isTicketok()) {
                                    break;
                                }
                                i++;
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (i == 15) {
                                    callBackValue.SendMessageValue("從USB更新票價中....");
                                }
                                if (i == 30) {
                                    callBackValue.SendMessageValue("從USB更新票價中....");
                                }
                                if (i == 45) {
                                    callBackValue.SendMessageValue("從USB更新票價中....");
                                }
                                if (i == 50) {
                                    break;
                                }
                            }
                            if (globalVariable.isTicketok()) {
                                globalVariable.writelog("從USB更新票價完成");
                                callBackValue.SendMessageValue("從USB更新票價完成");
                            } else {
                                callBackValue.SendMessageValue("從USB更新票價失敗");
                                globalVariable.writelog("從USB更新票價失敗");
                            }
                        } else {
                            callBackValue.SendMessageValue("從USB更新票價失敗");
                            globalVariable.writelog("從USB更新票價失敗");
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        callBackValue.SendMessageValue("從USB更新站點中....");
                        globalVariable.writelog("從USB更新站點中");
                        Log.d("kevin","從USB更新站點中");
                        // The station stage runs after the ticket stage whatever that stage's
                        // result was.
                        File Stationfile = new File(usbpath + "/Ticket/", "Station.csv");
                        if (Stationfile.exists()) {
                            globalVariable.setStationok(false);
                            httpthread.deleteAllstation();
                            updatafromusb updatafromusb1 = new updatafromusb(Stationfile, "Station");
                            updatafromusb1.start();
                            int i = 0;
                            while (true) {
                                if (globalVariable.isStationok()) {
                                    break;
                                }
                                i++;
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (i == 15) {
                                    callBackValue.SendMessageValue("從USB更新站點中....");
                                }
                                if (i == 30) {
                                    callBackValue.SendMessageValue("從USB更新站點中....");
                                }
                                if (i == 45) {
                                    callBackValue.SendMessageValue("從USB更新站點中....");
                                }
                                if (i == 50) {
                                    break;
                                }
                            }
                            if (globalVariable.isStationok()) {
                                // A successful import refreshes the spinner through showstops, the
                                // same as the network path.
                                if(stopsp!=null) {
                                    SQLiteDatabase dbbtn = DH.getWritableDatabase();
                                    Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Station ", null);
                                    ArrayList<String> stations = new ArrayList<String>();
                                    while (cbtn.moveToNext()) {
                                        if (Integer.valueOf(cbtn.getString(4)) == 1 && Integer.valueOf(cbtn.getString(5)) == 1) {
                                            stations.add(cbtn.getString(2));
                                        }
                                    }
                                    cbtn.close();
                                    showstops(stations);
                                }
                                globalVariable.writelog("從USB更新站點完成");
                                callBackValue.SendMessageValue("從USB更新站點完成");
                            } else {
                                callBackValue.SendMessageValue("從USB更新站點失敗");
                                globalVariable.writelog("從USB更新站點失敗");
                            }
                        } else {
                            callBackValue.SendMessageValue("從USB更新站點失敗");
                            globalVariable.writelog("從USB更新站點失敗");
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        callBackValue.SendMessageValue("從USB更新人員中....");
                        globalVariable.writelog("從USB更新人員中");
                        Log.d("kevin","從USB更新人員中");
                        // Last USB stage; like the others it reports failure when the file is
                        // missing or the import times out.
                        File Personfile = new File(usbpath + "/Ticket/", "Person.csv");
                        if (Personfile.exists()) {
                            globalVariable.setPersonok(false);
                            httpthread.deleteAllpersion();
                            updatafromusb updatafromusb1 = new updatafromusb(Personfile, "Person");
                            updatafromusb1.start();
                            int i = 0;
                            while (true) {
                                if (globalVariable.isPersonok()) {
                                    break;
                                }
                                i++;
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                if (i == 15) {
                                    callBackValue.SendMessageValue("從USB更新人員中....");
                                }
                                if (i == 30) {
                                    callBackValue.SendMessageValue("從USB更新人員中....");
                                }
                                if (i == 45) {
                                    callBackValue.SendMessageValue("從USB更新人員中....");
                                }
                                if (i == 50) {
                                    break;
                                }
                            }
                            if (globalVariable.isPersonok()) {
                                globalVariable.writelog("從USB更新人員完成");
                                callBackValue.SendMessageValue("從USB更新人員完成");
                            } else {
                                callBackValue.SendMessageValue("從USB更新人員失敗");
                                globalVariable.writelog("從USB更新人員失敗");
                            }
                        } else {
                            callBackValue.SendMessageValue("從USB更新人員失敗");
                            globalVariable.writelog("從USB更新人員失敗");
                        }
                    }
                    else{
                        // Sent when the network test failed and no USB volume was found.
                        callBackValue.SendMessageValue("");
                    }
                }
                // A two-second pause before the final status message. An interrupt here goes to
                // the catch below.
                Thread.sleep(2000);
                callBackValue.SendMessageValue("");
            }
            catch (Exception ex){
                globalVariable.writeexception(ex);
                ex.printStackTrace();
            }
            // Outside the try, so the guard is released after success, timeouts or exceptions, and
            // the update button works again.
            globalVariable.setIsupdata(false);
        }
    }
}

/*
 * Drives a point-of-sale login screen. Sellers type an employee id and password on on-screen digit
 * buttons, and the password is salted and hashed with MD5. The hash is checked by the server when
 * a connection exists, or against the local Person table otherwise. onCreate sets up the database
 * and HTTP helpers and starts a thread that exports tables to CSV on the SD card, while onStart
 * scans Ticket/Work for per-seller shift files left open and asks whether to resume or close each
 * one. A successful login, through ckpw or the loginmesg callback, starts or continues a shift
 * file, closes any other open shift, prunes history older than six days and opens workspace, with
 * lastid and lastlogintime carrying the resumed shift between these steps.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements CallBackValue {
    EditText accounted;
    PasswordEditText passworded;
    /**
     * Last entered id and plain password; the password field is cleared on submit, so loginmesg
     * relies on these values when it falls back to ckpw.
     */
    String account = "";
    String password = "";
    Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9,btok,btdel;
    GlobalVariable globalVariable;
    httpthread httpthread;
    /**
     * Shared timestamp format. Its output goes into Work file lines and, with ':' swapped for ';',
     * into archive file names, and it parses those names back when history is pruned.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * True while the password is shown as plain text; the toggle flips it, and any focus change on
     * the password field resets it to false.
     */
    Boolean isOpen = false;
    DBHelper DH = null;
    Context context;
    ProgressDialog progressDialog;
    /**
     * Id of the open shift chosen in onStart, or empty when there is none; a login with a
     * different id closes that shift before starting its own.
     */
    String lastid = "";
    /**
     * Login time read from the first line of the open shift's Work file, up to its first ';';
     * closeshift and the onStart close path name the archived file from it.
     */
    String lastlogintime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // The Application object is a GlobalVariable and holds the SD path, logging and session
        // state used throughout this screen.
        globalVariable = (GlobalVariable) getApplication();
        globalVariable.writelog("login onCreate");
        // The soft keyboard stays hidden; all input comes from the on-screen buttons.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DH = new DBHelper(this);
        httpthread = new httpthread(this);
        // The export thread reads globalVariable and DH, so it has to start after both are
        // assigned above.
        exportcsv exportcsv = new exportcsv();
        exportcsv.start();
        context = this;
    }

    /**
     * Finds the removable SD card path through hidden platform classes reached by reflection
     * (StorageManager.getVolumes, VolumeInfo, DiskInfo) and stores it with setSdpath. Only volumes
     * whose getType returns 0 and whose disk reports isSd are considered, and the first match
     * wins. If a reflective lookup fails on this platform version, the exception is logged and the
     * stored path stays as it was.
     */
    public void getSDcardDir(Context context) {
        String sdcardDir = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> diskInfoClazz = Class.forName("android.os.storage.DiskInfo");
            Method isSd = diskInfoClazz.getMethod("isSd");
            Class<?> volumeInfoClazz = Class.forName("android.os.storage.VolumeInfo");
            Method getType = volumeInfoClazz.getMethod("getType");
            Method getDisk = volumeInfoClazz.getMethod("getDisk");
            Field path = volumeInfoClazz.getDeclaredField("path");
            Method getVolumes = storageManager.getClass().getMethod("getVolumes");
            List<Class<?>> result = (List) getVolumes.invoke(storageManager);
            for (int i = 0; i < result.size(); i++) {
                Object volumeInfo = result.get(i);
                int tp = (int) getType.invoke(volumeInfo);
                if (tp == 0) {
                    Object disk = getDisk.invoke(volumeInfo);
                    if (disk != null) {
                        boolean sd = (boolean) isSd.invoke(disk);
                        if (sd) {
                            sdcardDir = (String) path.get(volumeInfo);
                            break;
                        }
                    }
                }
            }
            Log.d("jordan", sdcardDir + File.separator);
            // A null path means no volume matched, and the previous SD path setting is kept.
            if (sdcardDir != null) {
                globalVariable.setSdpath(sdcardDir);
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
    protected void onStart() {
        super.onStart();
        // layoutinit runs on every start, so the fields and listeners are bound again each time
        // the screen comes back.
        layoutinit();
        // Shown by oklogin while a server login is pending and dismissed by loginmesg.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("處理中,請稍候...");
        try {
            // When cksd reports the card unusable, the dialog's button retries the path lookup.
            // The check just below runs immediately, not after the dialog, so the shift scan waits
            // for a later onStart.
            if (!globalVariable.cksd()) {
                AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                printbuilder.setTitle("錯誤");
                printbuilder.setMessage("請檢查SD卡");
                printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSDcardDir(context);
                        dialog.dismiss();
                    }
                });
                printbuilder.setCancelable(false);
                printbuilder.create().show();
            }
            if (globalVariable.cksd()) {
                globalVariable.writelog("login onStart");
                // Each file in Ticket/Work is one seller's open shift, named <id>.txt, whose first
                // line holds the login time and the shift label separated by ';'.
                File[] files = new File(globalVariable.getSdpath() + "/Ticket/Work/").listFiles();
                lastid = "";
                try {
                    // listFiles gives null when the folder is missing; the exception then goes to
                    // the catch below and no dialog appears.
                    if(files.length>0) {
                        globalVariable.writelog("有未交班資料");
                        for (int i = 0; i < files.length; i++) {
                            // The id is the file name up to its first dot, so 1234.txt gives 1234.
                            lastid = files[i].getName().split("\\.")[0];
                            try {
                                BufferedReader br = new BufferedReader(new FileReader(files[i]));
                                String s1;
                                int count = 0;
                                // Only the first line is read, and everything before its first ';'
                                // becomes the login time.
                                if ((s1 = br.readLine()) != null) {
                                    count++;
                                    if (count == 1) {
                                        lastlogintime = s1.split(";")[0];
                                    }
                                }
                                br.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            // each dialog acts on its own file's shift
                            final String shiftid = lastid, shifttime = lastlogintime;
                            // One dialog is built per open file, so several open shifts stack
                            // several dialogs, and none can be cancelled without a choice.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("警告");
                            builder.setMessage("帳號 " + lastid + " 未交班 是否繼續該班次");
                            // The negative button carries the resume choice. It fills the id
                            // field, moves focus to the password and restores the shift's own
                            // login time, and leaves the Work file in place; ckpw and loginmesg
                            // then keep that file because the logged-in id equals lastid.
                            builder.setNegativeButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    lastid = shiftid;
                                    lastlogintime = shifttime;
                                    accounted.setText(lastid);
                                    passworded.requestFocus();
                                    globalVariable.setLogintime(lastlogintime);
                                    globalVariable.writelog("繼續當班" + lastid);
                                }
                            });
                            // The positive button ends that shift. It reports the logout, appends
                            // a logouttime line, copies the whole file into Ticket/<id>/ under the
                            // login time, deletes the Work file and clears the session employee.
                            builder.setPositiveButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    lastid = shiftid;
                                    lastlogintime = shifttime;
                                    Date date = new Date();
                                    httpthread.logout(lastid, sdFormat.format(date));
                                    globalVariable.writelog("取消" + lastid + "班次");
                                    try {
                                        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", lastid + ".txt");
                                        FileOutputStream fos = new FileOutputStream(file, true);
                                        fos.write(("logouttime;" + sdFormat.format(date) + "\n").getBytes());
                                        fos.flush();
                                        // sync forces the appended logout line onto the card
                                        // before the file is copied below.
                                        fos.getFD().sync();//寫入
                                        fos.close();
                                    } catch (Exception e) {
                                        globalVariable.writeexception(e);
                                        e.printStackTrace();
                                    }
                                    try {
                                        FileChannel inputChannel = null;
                                        FileChannel outputChannel = null;
                                        // Colons in the login time become ';' in the file name, so
                                        // 12:30:05 becomes 12;30;05; history pruning turns them
                                        // back before parsing.
                                        File desfile = new File(globalVariable.getSdpath() + "/Ticket/" + lastid + "/", lastlogintime.replaceAll(":", ";") + ".txt");
                                        FileOutputStream fosout = new FileOutputStream(desfile, true);
                                        File infile = new File(globalVariable.getSdpath() + "/Ticket/Work/", lastid + ".txt");
                                        FileInputStream fosin = new FileInputStream(infile);
                                        try {
                                            inputChannel = fosin.getChannel();
                                            outputChannel = fosout.getChannel();
                                            // transferTo copies the full Work file into the
                                            // archive stream, which was opened in append mode.
                                            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
                                        } catch (Exception e) {
                                            globalVariable.writeexception(e);
                                            e.printStackTrace();
                                        } finally {
                                            fosout.getFD().sync();//寫入
                                            inputChannel.close();
                                            outputChannel.close();
                                        }
                                        fosout.close();
                                        fosin.close();
                                        // Equal lengths mean the archive holds exactly the Work
                                        // file's bytes, and only then is success logged; the Work
                                        // file is deleted below either way.
                                        if (infile.length() == desfile.length()) {
                                            globalVariable.writelog("歷史結帳條儲存成功");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        globalVariable.writeexception(e);
                                    }
                                    File logoutfile = new File(globalVariable.getSdpath() + "/Ticket/Work/", lastid + ".txt");
                                    logoutfile.delete();
                                    globalVariable.setEmpID("");
                                    // Clearing lastid means the next login opens a fresh shift
                                    // rather than trying to close this one again.
                                    lastid = "";
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }

    }

    public void layoutinit() {
        accounted = (EditText) findViewById(R.id.accounted);
        passworded = (PasswordEditText) findViewById(R.id.passworded);
        // setShowSoftInputOnFocus(false) is called reflectively so that focusing a field never
        // raises the system keyboard; if the call fails, the exception is only logged.
        try {
            Class<EditText> cls = EditText.class;
            Method method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(accounted, false);
            method.invoke(passworded, false);
        } catch (Exception e) {
            globalVariable.writeexception(e);
        }
        // Returning false from onCreateActionMode keeps the text selection toolbar (cut, copy,
        // paste) from opening in either field.
        accounted.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        passworded.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        // The handler given to PasswordEditText flips the field between masked and plain text,
        // with HideReturnsTransformationMethod showing the characters.
        passworded.onItemClick(new PasswordEditText.PasswordEditTextChange() {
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
        // Any focus change, gained or lost, clears the password and masks it again, so a typed
        // password never survives leaving the field.
        passworded.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                passworded.setText("");
                isOpen = false;
                passworded.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
        try {
            bt1 = (Button) findViewById(R.id.bt1);
            bt2 = (Button) findViewById(R.id.bt2);
            bt3 = (Button) findViewById(R.id.bt3);
            bt4 = (Button) findViewById(R.id.bt4);
            bt5 = (Button) findViewById(R.id.bt5);
            bt6 = (Button) findViewById(R.id.bt6);
            bt7 = (Button) findViewById(R.id.bt7);
            bt8 = (Button) findViewById(R.id.bt8);
            bt9 = (Button) findViewById(R.id.bt9);
            bt0 = (Button) findViewById(R.id.bt0);
            btok = (Button) findViewById(R.id.loginbt);
            btdel = (Button) findViewById(R.id.btdel);

            // These buttons get only the shared tint listener, which returns false so their normal
            // click handling still runs. bt1 and btdel are left out because SampleTouchListener
            // handles them fully.
            setButtonStateChangeListener(bt2);
            setButtonStateChangeListener(bt3);
            setButtonStateChangeListener(bt4);
            setButtonStateChangeListener(bt5);
            setButtonStateChangeListener(bt6);
            setButtonStateChangeListener(bt7);
            setButtonStateChangeListener(bt8);
            setButtonStateChangeListener(bt9);
            setButtonStateChangeListener(bt0);
            setButtonStateChangeListener(btok);

            // SampleTouchListener consumes every event for bt1 and btdel and does their input
            // itself on release, which lets it track both buttons being held at once.
            bt1.setOnTouchListener(new SampleTouchListener());
            btdel.setOnTouchListener(new SampleTouchListener());
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Closes lastid's unfinished shift when another seller logs in: its Work file gets the logout
     * time and moves to Ticket/<lastid>/, where the earlier shift summaries are kept.
     */
    void closeshift(Date date) {
        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", lastid + ".txt");
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(("logouttime;" + sdFormat.format(date) + "\n").getBytes());
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        // mkdirs makes sure the per-seller archive folder exists and does nothing harmful when it
        // already does.
        File folder = new File(globalVariable.getSdpath() + "/Ticket/" + lastid + "/");
        folder.mkdirs();
        // When renameTo succeeds, the Work file no longer exists, so onStart will not offer this
        // shift again.
        file.renameTo(new File(folder, lastlogintime.replaceAll(":", ";") + ".txt"));
    }

    /**
     * Checks a login against the local Person table, where column 3 must equal md5(password) and
     * column 2 supplies the name. On a match it starts or continues the shift exactly as loginmesg
     * does on server success, then opens workspace. Unknown ids and wrong passwords get an error
     * dialog. It runs both from oklogin when offline and as loginmesg's fallback.
     */
    public void ckpw(String id, String password) {
        try {
            SQLiteDatabase db = DH.getWritableDatabase();
            Cursor c = db.rawQuery(" SELECT * FROM Person where empid= ?", new String[]{id});
            if (c.getCount() == 0) {
                globalVariable.writelog("查無此人" + id);
                // The dialog is posted to the UI thread whichever thread calls ckpw.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("錯誤");
                        builder.setMessage("帳號不存在");
                        builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                return;
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } else
                while (c.moveToNext()) {
                    String pw = c.getString(3);
                    if (md5(password).equals(pw)) {
                        String name = c.getString(2);
                        globalVariable.setEmpID(id);
                        globalVariable.setEmpname(name);
                        // A matching lastid means the seller chose to resume, so the existing Work
                        // file and login time are kept; any other id starts a new shift.
                        if (!lastid.equals(id)) {
                            // A different seller logging in while a shift is still open closes
                            // that shift first, with a logout report and closeshift.
                            if (!lastid.equals("")) {
                                Date date = new Date();
                                httpthread.logout(lastid, sdFormat.format(date));
                                globalVariable.writelog("取消" + lastid + "班次");
                                closeshift(date);
                                lastid = "";
                            }
                            File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", id + ".txt");
                            Date date = new Date();
                            String workset = "";
                            SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                // The boundaries are built from today's date. A login at 14:00
                                // gets 晚, 12:30 gets 中 and 08:00 gets 早, while 03:00 matches none
                                // and leaves workset empty.
                                Date five = sdFormat.parse(sdff.format(date) + " 05:00:00");
                                Date twelve = sdFormat.parse(sdff.format(date) + " 12:00:00");
                                Date thirteen = sdFormat.parse(sdff.format(date) + " 13:00:00");
                                if (!date.before(thirteen)) {
                                    workset = "晚";
                                } else if (!date.before(twelve)) {
                                    workset = "中";

                                } else if (!date.before(five)) {
                                    workset = "早";
                                }
                            } catch (Exception e) {
                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }
                            globalVariable.setWorkset(workset);
                            globalVariable.setLogintime(sdFormat.format(date));
                            // A new shift starts with an empty ticket list.
                            globalVariable.getTicketlist().clear();
                            try {
                                if (!file.exists()) {
                                    file.createNewFile();
                                }
                                // The stream is opened without append, so the file is rewritten
                                // with only the header line '<login time>;<label>'.
                                FileOutputStream fos = new FileOutputStream(file);
                                fos.write((sdFormat.format(date) + ";" + workset + "\n").getBytes());
                                fos.flush();
                                fos.getFD().sync();//寫入
                                fos.close();
                            } catch (Exception e) {
                                globalVariable.writeexception(e);
                                e.printStackTrace();
                            }
                        }
                        // Ticket/<id>/ holds this seller's archived shift files, named by login
                        // time.
                        File file = new File(globalVariable.getSdpath() + "/Ticket/" + id + "/");
                        if (!file.exists()) {
                            file.mkdirs();
                        } else {
                            File[] files = new File(globalVariable.getSdpath() + "/Ticket/" + id + "/").listFiles();
                            Calendar cal = Calendar.getInstance();
                            Date date = new Date();
                            cal.setTime(date);
                            // The cutoff is six days before now at the same time of day. Files
                            // whose name time is at or before it are deleted, so one archived 7
                            // days ago goes and one from 5 days ago stays.
                            cal.add(Calendar.DATE, -6);
                            Date dateBefore = cal.getTime();
                            if(files.length>0) {
                                for (int i = 0; i < files.length; i++) {
                                    try {
                                        // The name up to its first dot, with ';' turned back into
                                        // ':', must parse with sdFormat; names that fail are
                                        // logged by the catch and kept.
                                        if (!dateBefore.before(sdFormat.parse(files[i].getName().split("\\.")[0].replace(";", ":")))) {
                                            globalVariable.writelog("delete history file:" + files[i].getName());
                                            try {
                                                files[i].delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                globalVariable.writeexception(e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        globalVariable.writeexception(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        globalVariable.writelog(id+"登入");
                        Intent intent = new Intent(context, workspace.class);
                        startActivity(intent);
                    } else {
                        globalVariable.writelog(id + " 密碼錯誤");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("錯誤");
                                builder.setMessage("密碼不正確");
                                builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        return;
                                    }
                                });
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Login button handler. It reads both fields, checks the SD card, and then sends the hashed
     * password to the server when connected or checks locally otherwise. Offline attempts are also
     * queued with saveunupload as a 'Login;id;hash;time' line. Empty id or password only shows an
     * error dialog.
     */
    public void oklogin(View v) {
        account = accounted.getText().toString();
        password = passworded.getText().toString();
        try {
            if (!globalVariable.cksd()) {
                AlertDialog.Builder printbuilder = new AlertDialog.Builder(context);
                printbuilder.setTitle("錯誤");
                printbuilder.setMessage("請檢查SD卡");
                printbuilder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                printbuilder.setCancelable(false);
                printbuilder.create().show();
            } else if (!account.equals("") && !password.equals("")) {
                Date date = new Date();
                // The field is cleared right away; the plain password stays in the password member
                // for any later fallback to ckpw.
                passworded.setText("");
                if (globalVariable.isConnect()) {
                    // Only the hash is sent. The reply is handled by loginmesg, which also
                    // dismisses this progress dialog.
                    httpthread.login(account, md5(password), sdFormat.format(date));
                    progressDialog.show();
                } else {
                    httpthread.saveunupload("Login;" + account + ";" + md5(password) + ";" + sdFormat.format(date));
                    ckpw(account, password);
                }
            } else {
                globalVariable.writelog("請輸入帳號密碼");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("錯誤");
                builder.setMessage("請輸入帳號密碼!!");
                builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * Handles the server's login reply. A ReturnMessage of 成功 counts as success and runs the same
     * shift logic as ckpw, using the server's id and name. A ReturnCode of -1 or a null reply is
     * treated like being offline and falls back to ckpw with the stored account and password.
     * Anything else shows ReturnMessage as an error.
     */
    @Override
    public void loginmesg(final JSONObject jsonObject) {
        try {
            progressDialog.dismiss();
            if (jsonObject != null) {
                if (jsonObject.get("ReturnMessage").toString().equals("成功")) {
                    globalVariable.setEmpID(jsonObject.get("id").toString());
                    globalVariable.setEmpname(jsonObject.get("name").toString());
                    // The comparison uses the id returned by the server, not the typed account.
                    if (!lastid.equals(jsonObject.get("id").toString())) {
                        if (!lastid.equals("")) {
                            Date date = new Date();
                            httpthread.logout(lastid, sdFormat.format(date));
                            globalVariable.writelog("取消" + lastid + "班次");
                            // closeshift logs its own IO errors; this catch covers anything else
                            // it throws.
                            try {
                                closeshift(date);
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                            lastid = "";
                        }
                        File file = new File(globalVariable.getSdpath() + "/Ticket/Work/", jsonObject.get("id").toString() + ".txt");
                        Date date = new Date();
                        String workset = "";
                        SimpleDateFormat sdff = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date five = sdFormat.parse(sdff.format(date) + " 05:00:00");
                            Date twelve = sdFormat.parse(sdff.format(date) + " 12:00:00");
                            Date thirteen = sdFormat.parse(sdff.format(date) + " 13:00:00");
                            if (!date.before(thirteen)) {
                                workset = "晚";
                            } else if (!date.before(twelve)) {
                                workset = "中";

                            } else if (!date.before(five)) {
                                workset = "早";
                            }
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                        globalVariable.setWorkset(workset);
                        globalVariable.setLogintime(sdFormat.format(date));
                        globalVariable.getTicketlist().clear();
                        try {
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            fos.write((sdFormat.format(date) + ";" + workset + "\n").getBytes());
                            fos.flush();
                            fos.getFD().sync();//寫入
                            fos.close();
                        } catch (Exception e) {
                            globalVariable.writeexception(e);
                            e.printStackTrace();
                        }
                    }
                    globalVariable.writelog(jsonObject.get("id").toString()+"登入");
                    File file = new File(globalVariable.getSdpath() + "/Ticket/" + jsonObject.get("id").toString() + "/");
                    if (!file.exists()) {
                        file.mkdirs();
                    } else {
                        File[] files = new File(globalVariable.getSdpath() + "/Ticket/" + jsonObject.get("id").toString() + "/").listFiles();
                        Calendar cal = Calendar.getInstance();
                        Date date = new Date();
                        cal.setTime(date);
                        cal.add(Calendar.DATE, -6);
                        Date dateBefore = cal.getTime();
                        Log.d("jordan", "dateBefore " + dateBefore);
                        if(files.length>0) {
                            for (int i = 0; i < files.length; i++) {
                                try {
                                    if (!dateBefore.before(sdFormat.parse(files[i].getName().split("\\.")[0].replace(";", ":")))) {
                                        globalVariable.writelog("delete history file:" + files[i].getName());
                                        try {
                                            files[i].delete();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVariable.writeexception(e);
                                        }
                                    }
                                } catch (Exception e) {
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    Intent intent = new Intent(this, workspace.class);
                    startActivity(intent);
                } else if (jsonObject.get("ReturnCode").toString().equals("-1")) {
                    ckpw(account, password);
                } else {
                    // The dialog is posted to the UI thread, whichever thread delivers the reply.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("錯誤");
                                builder.setMessage(jsonObject.get("ReturnMessage").toString());
                                builder.setNegativeButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        return;
                                    }
                                });
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVariable.writeexception(e);
                            }
                        }
                    });

                }
            } else {
                ckpw(account, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    /**
     * No-op implementations of CallBackValue callbacks; nothing on this screen reacts to them.
     */
    @Override
    public void SendMessageValue(String strValue) {

    }

    /**
     * Click handler for digit buttons 0 and 2 to 9. It inserts the digit at the cursor of
     * whichever field has focus and does nothing if neither has. Digit 1 is absent because bt1's
     * touch listener consumes its events and inserts the 1 itself.
     */
    public void inputnumber(View view) {
        try {
            if (view.getId() == R.id.bt0) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    // getSelectionStart is the cursor position; with a selection, the digit goes
                    // in at its start and the selected text stays.
                    accounted.getText().insert(index, "0");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "0");
                }
            } else if (view.getId() == R.id.bt2) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "2");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "2");
                }
            } else if (view.getId() == R.id.bt3) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "3");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "3");
                }
            } else if (view.getId() == R.id.bt4) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "4");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "4");
                }
            } else if (view.getId() == R.id.bt5) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "5");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "5");
                }
            } else if (view.getId() == R.id.bt6) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "6");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "6");
                }
            } else if (view.getId() == R.id.bt7) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "7");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "7");
                }
            } else if (view.getId() == R.id.bt8) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "8");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "8");
                }
            } else if (view.getId() == R.id.bt9) {
                if (accounted.isFocused()) {
                    int index = accounted.getSelectionStart();
                    accounted.getText().insert(index, "9");
                } else if (passworded.isFocused()) {
                    int index = passworded.getSelectionStart();
                    passworded.getText().insert(index, "9");
                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Appends a fixed suffix, encodes the text as Big5 and returns the MD5 digest as 32 lowercase
     * hex characters, the form compared with Person column 3 and sent to the server. On any
     * failure it logs the exception and returns an empty string.
     */
    public String md5(String s) {
        try {
            String sum = s + "UEFTY";
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(sum.getBytes("big5"));
            return bytesHex(bytes, bytes.length);
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        return "";
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Turns each byte into two hex digits, high nibble first. For 0xAB, v is 171, 171 >>> 4 is 10,
     * giving 'a', and 171 & 0x0F is 11, giving 'b'. The second loop joins the pairs into one
     * string and ends with the last pair, so the result has 2 × size characters.
     */
    public static String bytesHex(byte[] bytes, int size) {
        char[] hexChars = new char[size * 2];
        for (int j = 0; j < size; j++) {
            // & 0xFF turns a negative byte such as -1 into 255 before the nibbles are taken.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String str = "";
        for (int i = 0; i < hexChars.length - 2; i += 2) {
            str += new String(hexChars, i, 2);
        }
        str += new String(hexChars, hexChars.length - 2, 2);
        return str;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("jordan", "onResume");
        globalVariable.writelog("LoginActivity onResume");
        Intent HIDE_NAVBAR = new Intent("com.android.HIDE_NAVBAR");
        sendBroadcast(HIDE_NAVBAR);
        Intent HIDE_STATUSBAR = new Intent("com.android.HIDE_STATUSBAR");
        sendBroadcast(HIDE_STATUSBAR);
        // With both flags reset, a press that began before the screen was left cannot pair with a
        // later one.
        down1 = false;
        downdel = false;
        if(lastid.equals("")) {
            accounted.requestFocus();
        }
    }

    @Override
    public void setBrightness(int value) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void settingdata(int value) {

    }

    @Override
    public void querymesg(String errcode, JSONObject jsonObject) {

    }

    @Override
    public void wifiset(int connect) {

    }

    @Override
    public void ckprint() {

    }

    @Override
    public void cancel(JSONObject jsonObject, JSONObject jsonObject1, String str, String txt) {

    }
    /**
     * Shared tint listener. It applies BUTTON_PRESSED on down and BUTTON_RELEASED on up, and
     * returns false so the button's normal click handling still fires.
     */
    private static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressWarnings("deprecation")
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
     * ColorMatrix rows are R, G, B and A, each with four factors and an offset. This one adds 70
     * to red, so a red of 100 becomes 170 and 200 is capped at 255, tinting the pressed button.
     */
    private static final float[] BUTTON_PRESSED = new float[]
            {
                    1.0f, 0, 0, 0, 70,
                    0, 1.0f, 0, 0, 0,
                    0, 0, 1.0f, 0, 0,
                    0, 0, 0, 1.0f, 0
            };

    // Return to normal
    private static final float[] BUTTON_RELEASED = new float[]
            {
                    1.0f, 0, 0, 0, 0,
                    0, 1.0f, 0, 0, 0,
                    0, 0, 1.0f, 0, 0,
                    0, 0, 0, 1.0f, 0
            };

    /**
     * The method is static, so the same listener instance serves every button passed to it.
     */
    public static void setButtonStateChangeListener(View control) {
        control.setOnTouchListener(touchListener);
    }
    /**
     * Touch handling for bt1 and btdel. It always returns true, so these buttons never receive a
     * click; the 1 is inserted and the delete is done here on ACTION_UP. On ACTION_DOWN with the
     * password field focused, it records which button is held. When both are held at once, it
     * broadcasts SHOW_NAVBAR and SHOW_STATUSBAR, the reverse of what onResume sends.
     */
    class SampleTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_PRESSED));
                v.setBackgroundDrawable(v.getBackground());
                if(passworded.isFocused()) {
                    if(v.getId() ==R.id.bt1)
                    {
                        down1 = true;
                        if (down1 && downdel) {
                            Log.d("jordan", "後門");
                            Intent SHOW_NAVBAR = new Intent("com.android.SHOW_NAVBAR");
                            sendBroadcast(SHOW_NAVBAR);
                            Intent SHOW_STATUSBAR = new Intent("com.android.SHOW_STATUSBAR");
                            sendBroadcast(SHOW_STATUSBAR);
                            globalVariable.writelog("後門");
                        }
                    }
                    else if(v.getId() ==R.id.btdel)
                    {
                        downdel = true;
                        if (down1 && downdel) {
                            Log.d("jordan", "後門");
                            Intent SHOW_NAVBAR = new Intent("com.android.SHOW_NAVBAR");
                            sendBroadcast(SHOW_NAVBAR);
                            Intent SHOW_STATUSBAR = new Intent("com.android.SHOW_STATUSBAR");
                            sendBroadcast(SHOW_STATUSBAR);
                            globalVariable.writelog("後門");
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getBackground().setColorFilter(new ColorMatrixColorFilter(BUTTON_RELEASED));
                v.setBackgroundDrawable(v.getBackground());
                // Release clears the held flag whichever field has focus, so both buttons must be
                // down together to trigger the broadcast.
                if(v.getId() ==R.id.bt1) {
                    down1 = false;
                    if (accounted.isFocused()) {
                        int index = accounted.getSelectionStart();
                        accounted.getText().insert(index, "1");
                    } else if (passworded.isFocused()) {
                        int index = passworded.getSelectionStart();
                        passworded.getText().insert(index, "1");
                    }
                }
                else  if(v.getId() ==R.id.btdel){
                    downdel = false;
                    try {
                        if (accounted.isFocused()) {
                            if (accounted.length() > 0) {
                                int index = accounted.getSelectionStart();
                                Editable editable = accounted.getText();
                                // This removes the character before the cursor. At cursor 0 the
                                // range starts at -1, the resulting exception is caught below, and
                                // the text is unchanged.
                                editable.delete(index - 1, index);
                            }
                        } else if (passworded.isFocused()) {
                            if (passworded.length() > 0) {
                                int index = passworded.getSelectionStart();
                                Editable editable = passworded.getText();
                                editable.delete(index - 1, index);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                }
            }
            return true;
        }
    }
    /**
     * More CallBackValue callbacks left as no-ops.
     */
    @Override
    public void isprinting() {

    }

    @Override
    public void changereprint(int id) {

    }

    @Override
    public void setstopname(String Name) {

    }

    @Override
    public void fillnoprice() {

    }
    /**
     * Flags for bt1 (down1) and btdel (downdel). Each is true while its button is held with the
     * password field focused; SampleTouchListener sets and clears them, and onResume resets them.
     */
    boolean down1=false;
    boolean downdel=false;

    @Override
    public void setpwmesg(JSONObject jsonObject) {

    }

    /**
     * Background thread started from onCreate that backs up the Ticket, Station and Person tables
     * to same-named CSV files in the Ticket folder, each only when its GlobalVariable flag is set.
     * Each file is deleted and recreated first, so an empty table leaves an empty file.
     */
    public class exportcsv extends Thread {
        public exportcsv() {
        }

        @Override
        public void run() {
            super.run();
            if (globalVariable.isTicketok()) {
                globalVariable.writelog("backup ticket");
                File Ticketfile = new File(globalVariable.getSdpath() + "/Ticket/", "Ticket.csv");
                try {
                    if (Ticketfile.exists()) {
                        Ticketfile.delete();
                    }
                    Ticketfile.createNewFile();
                    SQLiteDatabase db = DH.getWritableDatabase();
                    Cursor c = db.rawQuery(" SELECT * FROM Ticket ", null);
                    if (c.getCount() > 0) {
                        // When rows exist, the open cursor is handed to ExportToCSV; it is closed
                        // here only on the empty path.
                        globalVariable.ExportToCSV(c,Ticketfile);
                    } else {
                        c.close();
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
            if (globalVariable.isStationok()) {
                globalVariable.writelog("backup station");
                File Stationfile = new File(globalVariable.getSdpath() + "/Ticket/", "Station.csv");
                try {
                    if (Stationfile.exists()) {
                        Stationfile.delete();
                    }
                    Stationfile.createNewFile();
                    SQLiteDatabase db = DH.getWritableDatabase();
                    Cursor c = db.rawQuery(" SELECT * FROM Station ", null);
                    if (c.getCount() > 0) {
                        globalVariable.ExportToCSV(c,Stationfile);
                    } else {
                        c.close();
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
            if (globalVariable.isPersonok()) {
                globalVariable.writelog("backup person");
                File Personfile = new File(globalVariable.getSdpath() + "/Ticket/", "Person.csv");
                try {
                    if (Personfile.exists()) {
                        Personfile.delete();
                    }
                    Personfile.createNewFile();
                    SQLiteDatabase db = DH.getWritableDatabase();
                    Cursor c = db.rawQuery(" SELECT * FROM Person ", null);
                    if (c.getCount() > 0) {
                        globalVariable.ExportToCSV(c,Personfile);
                    } else {
                        c.close();
                    }
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        }
    }
}

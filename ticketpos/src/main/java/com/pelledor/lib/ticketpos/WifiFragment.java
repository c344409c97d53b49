/*
 * Shows a Wi-Fi setup page that lists scanned networks in a spinner, takes a password and security
 * type, and asks the wifi helper to join the chosen network. Pressing connect starts a wifinowssid
 * thread that checks the current SSID every two seconds and reports progress through
 * CallBackValue. On a match, that thread stores the network in GlobalVariable and in a file in the
 * app's files directory. The fields flag, poller, count and ssid are shared between the UI thread
 * and that thread, and onPause clears flag to end polling. Back hands control to the host through
 * wifiset(1), and scan only restarts scanning.
 */
package com.pelledor.lib.ticketpos;

import android.app.Fragment;
import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class WifiFragment extends Fragment {

    TextView tv1;
    PasswordEditText wifipw;
    Spinner wifisid, wifitype;
    Button okbt, backbt, scanbt;
    GlobalVariable globalVariable;
    CallBackValue callBackValue;
    String ssid;
    wifi wifi;
    /**
     * Whether the password is shown as plain text; each tap on the field's toggle flips it.
     */
    boolean isOpen = false;
    // the poller running now; a new connect replaces it, and pausing the page stops it
    volatile boolean flag = false;
    volatile wifinowssid poller;
    /**
     * Number of polls in the current attempt; each connect press resets it, and the poller reads
     * it to decide when to time out.
     */
    int count=0;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wifi, container, false);
        // A touch anywhere on the page background hides the soft keyboard; returning false leaves
        // the event for other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {

                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        hideKeyboard(arg0.getWindowToken());
                        break;

                }
                return false;
            }
        });
        wifi = new wifi(getContext());
        wifi.startScan();
        // The host Activity must implement CallBackValue and the Application must be a
        // GlobalVariable, otherwise these casts throw ClassCastException.
        callBackValue = (CallBackValue) getContext();
        globalVariable = (GlobalVariable) getContext().getApplicationContext();
        globalVariable.writelog("WifiFragment onCreateView");
        tv1 = (TextView) view.findViewById(R.id.nowssid);
        wifisid = (Spinner) view.findViewById(R.id.spssid);
        // The adapter wraps the wifi.wifissid list as it stands after the scan request above.
        ArrayAdapter ssidlist = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_dropdown_item,wifi.wifissid);
        ssidlist.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wifisid.setAdapter(ssidlist);
        // ssid is the name shown in tv1; the poller overwrites it when the chosen network is
        // reached.
        ssid = wifi.getssid();
        tv1.setText("目前連線: " + ssid);
        wifipw = (PasswordEditText) view.findViewById(R.id.edwifipw);
        // The first tap switches to visible text and the next switches back to masked, with isOpen
        // remembering the current mode.
        wifipw.onItemClick(new PasswordEditText.PasswordEditTextChange() {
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
        wifitype = (Spinner) view.findViewById(R.id.sptype);
        ArrayAdapter<CharSequence> typeList = ArrayAdapter.createFromResource(getContext(),R.array.wifitype,android.R.layout.simple_spinner_dropdown_item);
        wifitype.setAdapter(typeList);
        wifipw.onItemClick(new PasswordEditText.PasswordEditTextChange() {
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
        okbt = (Button) view.findViewById(R.id.wifiok);
        // Installs the shared press-tint touch listener; it returns false, so the click listener
        // set next still fires.
        setButtonStateChangeListener(okbt);
        okbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按連線");
                try {
                    // A failure here is only logged and polling still starts, so such an attempt
                    // ends by timeout.
                    wifi.addNetWorkAndConnect(wifisid.getSelectedItem().toString(),wifipw.getText().toString(),wifitype.getSelectedItem().toString());
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
                // Assigning a new poller makes any older thread leave its loop at its next check,
                // because it is no longer the current poller; resetting count gives the new
                // attempt its full number of passes.
                flag=true;
                count=0;
                poller = new wifinowssid();
                poller.start();
            }
        });
        backbt = (Button) view.findViewById(R.id.wifiback);
        setButtonStateChangeListener(backbt);
        backbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按WIFI設定返回");
                try {
                    callBackValue.wifiset(1);
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        scanbt = (Button) view.findViewById(R.id.wifiscan);
        setButtonStateChangeListener(scanbt);
        scanbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按WIFI刷新");
                try {
                    wifi.startScan();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every time the page returns, the form is reset to the first network, an empty password
        // and the first type.
        wifisid.setSelection(0);
        wifipw.setText("");
        wifitype.setSelection(0);
    }

    @Override
    public void onPause () {
        super.onPause ();
        // Ends the running poller after its current pass; an attempt stopped this way reports
        // neither success nor failure.
        flag=false;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Polls for one connect attempt; it is constructed in the connect click handler, so its final
     * fields hold the form values from that moment.
     */
    public class  wifinowssid extends Thread{
        // the network that connect asked for, read on the UI thread when it was pressed
        final String sid = wifisid.getSelectedItem().toString(), pw = wifipw.getText().toString(),
                type = wifitype.getSelectedItem().toString();

        @Override
        public void run() {
            super.run();
            callBackValue.SendMessageValue("連線中");
            // Keeps going while polling is enabled and this thread is still the latest poller;
            // each pass sleeps about two seconds.
            while (flag && poller == this) {
                // The SSID is compared with the selected name in double quotes, so MyNet must read
                // back as "MyNet".
                String s = wifi.getssid();
                try {
                    // connected to the chosen network, whether it was joined now or already
                    if (s.equals("\"" + sid + "\"")) {
                        ssid = s;
                        callBackValue.SendMessageValue("連線成功");
                        // Clearing flag ends the loop after this pass and also skips the failure
                        // check below.
                        flag = false;
                        globalVariable.setStatus(0);
                        try {
                            globalVariable.setSSID(sid);
                            globalVariable.setPW(pw);
                            globalVariable.setTYPE(type);
                            // the password stays in the app's own storage
                            File file = new File(globalVariable.getFilesDir(), "wifiinfo.txt");
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                // FileOutputStream truncates, so the file only holds the most
                                // recent success as sid;pw;type; sync pushes it to storage before
                                // close.
                                fos.write((sid+";"+pw+";"+type).getBytes());
                                fos.flush();
                                fos.getFD().sync();
                            } finally {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                    // count rises on every pass, so the seventh pass without a match reports
                    // failure and stops, after six sleeps (about 12 seconds).
                    count++;
                    if (flag && count>6){
                        callBackValue.SendMessageValue("連線失敗");
                        flag=false;
                    }
                    sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                try {
                    // The label is refreshed on every pass, including the last, and is posted to
                    // the UI thread because tv1 may only be changed there; an exception here, as
                    // when the fragment has no activity, is only logged.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv1.setText("目前連線: " + ssid);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the given window and takes focus off the password field; a null
     * token does nothing.
     */
    private void hideKeyboard(IBinder token) {

        // 關閉 keyboard

        if (token != null) {

            InputMethodManager im = (InputMethodManager) getContext()

                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            im.hideSoftInputFromWindow(token,

                    InputMethodManager.HIDE_NOT_ALWAYS);
            wifipw.clearFocus();

        }

    }
    //背景變色
    private static final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // ACTION_DOWN tints the background with BUTTON_PRESSED and ACTION_UP applies
        // BUTTON_RELEASED; other actions, such as cancel, change nothing.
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
     * Both are 4x5 arrays in the form that ColorMatrixColorFilter takes; the listener applies one
     * on press and the other on release.
     */
    private static final float[] BUTTON_PRESSED = new float[]{1.0f, 0, 0, 0, -50, 0, 1.0f, 0, 0, -50, 0, 0, 1.0f, 0, -50, 0, 0, 0, 1.0f, 0};

    private static final float[] BUTTON_RELEASED = new float[]{1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0, 0, 0, 0, 0, 1.0f, 0};

    /**
     * One static listener serves every button and keeps no per-view state.
     */
    public static void setButtonStateChangeListener(View v) {
        v.setOnTouchListener(touchListener);
    }
}

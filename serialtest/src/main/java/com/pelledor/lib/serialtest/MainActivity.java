/*
 * Test screen for a single serial port. Two spinners record a port position and a baud rate, and
 * button callbacks taking a View open or close /dev/ttyS3 at the chosen rate. The same callbacks
 * send a fixed hex-coded byte sequence, either as a plain write or with RTS switched around it,
 * and toggle the RTS and DTR lines. Every port action goes through serialPortUtil17, which
 * onCreate replaces with an instance built in createRxHandler17 that carries a handler and this
 * activity as context. The flags opbt, rts and cts keep toggle state between taps, and onDestroy
 * closes the port only when opbt says it is open.
 */
package com.pelledor.lib.serialtest;

import Pelledor_serialport_api.SerialPort;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    Spinner sp1, sp2;
    EditText ed1;
    Button bt1, bt2, bt3, bt4, bt5;
    TextView tv1;


    /**
     * onCreate builds only serialPortUtil17; the other three are assigned only inside their
     * createRxHandler methods.
     */
    private SerialPortUtil serialPortUtil16, serialPortUtil17, serialPortUtil18, serialPortUtil19;

    /**
     * Static, so a handler and the activity it captures outlive the activity unless cleared, as
     * onDestroy does for the 17 handler.
     */
    private static Handler uartDataRecvHandler16 = null;
    private static Handler uartDataRecvHandler17 = null;
    private static Handler uartDataRecvHandler18 = null;
    private static Handler uartDataRecvHandler19 = null;

    /**
     * spinnerCom holds the raw position of the port spinner; baudrate holds the value looked up in
     * baud and is what open passes to the port.
     */
    public int spinnerCom, baudrate;
    /**
     * Space-separated two-digit hex tokens that send and write parse into one byte each, so six
     * tokens give six bytes.
     */
    public String printerlink = "1B 39 46 1D 72 01";

    public SerialPort serialPort;
    /**
     * Indexed by the Baudrate spinner position, so its order and length must match that resource
     * array: position 4 gives 115200, and a position past 9 would throw
     * ArrayIndexOutOfBoundsException.
     */
    Integer[] baud = {9600, 19200, 38400, 57600, 115200, 230400, 460800, 500000, 576000, 921600};
    /**
     * opbt is true only after a successful open; rts and cts remember the level last written to
     * each line, so the next tap writes the opposite.
     */
    boolean opbt = false, rts = false, cts = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sp1 = (Spinner) findViewById(R.id.spinner);
        sp2 = (Spinner) findViewById(R.id.spinner1);
        bt1 = (Button) findViewById(R.id.open);
        bt2 = (Button) findViewById(R.id.send);
        bt3 = (Button) findViewById(R.id.rts);
        bt4 = (Button) findViewById(R.id.cts);
        bt5 = (Button) findViewById(R.id.write);
        ed1 = (EditText) findViewById(R.id.ed1);
        tv1 = (TextView) findViewById(R.id.tv1);


        listListenEvent();
        listListenEvent1();


        // The no-argument instance has no context, so it could not send the permission request for
        // an inaccessible node. createRxHandler17 replaces it with one that has both handler and
        // context.
        serialPortUtil17 = new SerialPortUtil();
        createRxHandler17(this);

    }

    /**
     * Closes the port, which ends its receive thread, and drops the handler that holds this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (opbt) {
            serialPortUtil17.closeSerialPort();
        }
        uartDataRecvHandler17 = null;
    }


    private void listListenEvent() {
        ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(
                this, R.array.ComPort, android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(aa);
        sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinnerCom = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void listListenEvent1() {
        ArrayAdapter<CharSequence> aa1 = ArrayAdapter.createFromResource(
                this, R.array.Baudrate, android.R.layout.simple_spinner_dropdown_item);
        sp2.setAdapter(aa1);
        sp2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converts the spinner position to an actual rate through the baud table rather
                // than parsing the item text.
                baudrate = baud[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Toggles the port. opbt and the button label change only when openSerialPort returns true, so
     * a failed open leaves the button reading open.
     */
    public void open(View v) {
        if (opbt) {
            serialPortUtil17.closeSerialPort();
            opbt = false;
            bt1.setText("open");
        } else {

            // 8 data bits, 1 stop bit, no parity; the path is fixed and does not depend on
            // spinnerCom.
            if (serialPortUtil17.openSerialPort("/dev/ttyS3", baudrate, 8, 1, "None")) {
                opbt = true;
                bt1.setText("close");
            }
        }
    }

    public void send(View v) {
        try {
            // Each token is parsed as base 16 and cast to a byte, e.g. "FF" gives 255, stored as
            // byte -1. A non-hex token throws NumberFormatException, caught below, so nothing is
            // sent.
            String[] s1 = printerlink.split(" ");
            byte[] Big5 = new byte[s1.length];

            for (int i = 0; i < s1.length; i++) {
                Big5[i] = (byte) (Integer.parseInt(s1[i], 16) & 0xff);
            }
            serialPortUtil17.sendSerialPort(Big5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(View v) {
        try {
            String[] s1 = printerlink.split(" ");
            byte[] Big5 = new byte[s1.length];
            for (int i = 0; i < s1.length; i++) {
                Big5[i] = (byte) (Integer.parseInt(s1[i], 16) & 0xff);
            }
            // Unlike send, this goes through sendSerialPort485h, which holds RTS at 0 during the
            // write, waits for the bytes to drain, then sets RTS to 1.
            serialPortUtil17.sendSerialPort485h(Big5);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void rts(View v) {
        try {
            if (!rts) {
                rts = true;
                serialPortUtil17.setrts(1);
            } else {
                rts = false;
                serialPortUtil17.setrts(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drives DTR, not CTS, through setdtr: 1 on the first tap, 0 on the next, alternating.
     */
    public void cts(View v) {
        try {
            if (!cts) {
                cts = true;
                serialPortUtil17.setdtr(1);
            } else {
                cts = false;
                serialPortUtil17.setdtr(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds a handler that decodes each received payload as UTF-8 and appends it to tv1 with a "
     * 16: " label, then gives it to a new util for the 16 port.
     */
    private void createRxHandler16(Context context) {
        uartDataRecvHandler16 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case SerialPortUtil.DATA_RECV_NOTIFY:
                        byte[] b = (byte[]) msg.obj;
                        try {
                            String recv = new String(b, "UTF-8");
                            tv1.append(" 16: " + recv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (uartDataRecvHandler16 != null) {
            serialPortUtil16 = new SerialPortUtil(uartDataRecvHandler16, context);
        }
    }

    /**
     * This handler ignores received data, so bytes arriving on the 17 port appear only in the
     * util's own log output.
     */
    private void createRxHandler17(Context context) {
        uartDataRecvHandler17 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case SerialPortUtil.DATA_RECV_NOTIFY:
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (uartDataRecvHandler17 != null) {
            serialPortUtil17 = new SerialPortUtil(uartDataRecvHandler17, context);
        }
    }

    private void createRxHandler18(Context context) {
        uartDataRecvHandler18 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case SerialPortUtil.DATA_RECV_NOTIFY:
                        byte[] b = (byte[]) msg.obj;
                        try {
                            String recv = new String(b, "UTF-8");
                            tv1.append(" 18: " + recv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (uartDataRecvHandler18 != null) {
            serialPortUtil18 = new SerialPortUtil(uartDataRecvHandler18, context);
        }
    }

    private void createRxHandler19(Context context) {
        uartDataRecvHandler19 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case SerialPortUtil.DATA_RECV_NOTIFY:
                        byte[] b = (byte[]) msg.obj;
                        // arg1 carries the count of valid bytes, used here to limit the hex dump
                        // to what was actually read.
                        int size = msg.arg1;
                        try {
                            String recv = new String(b, "UTF-8");
                            Log.d("devlog", SerialPortUtil.bytesHex(b, size));
                            tv1.append(" 19: " + recv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        if (uartDataRecvHandler19 != null) {
            serialPortUtil19 = new SerialPortUtil(uartDataRecvHandler19, context);
        }
    }

    /**
     * Waits 3 s, then starts the receive thread of serialPortUtil17; any exception, including an
     * interrupted sleep, is only printed.
     */
    public class ReceiveStartThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(3000);
                serialPortUtil17.getSerialPort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}

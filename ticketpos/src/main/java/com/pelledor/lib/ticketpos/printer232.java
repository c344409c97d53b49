/*
 * Talks to a receipt printer over the serial port /dev/ttyS3 at 115200 baud, 8 data bits, 1 stop
 * bit, no parity, and detects it from any reply. The constructor builds a receive Handler and
 * replaces the default SerialPortUtil with one bound to that Handler. openport then opens the port
 * and send writes the probe bytes from printerlink. Any DATA_RECV_NOTIFY message marks the printer
 * as present and sets Print's text encoding to big5.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelledor.lib.serialtest.SerialPortUtil;

import print.Print;

public class printer232 {
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Replaced in createRxHandler by an instance wired to the receive Handler, so the port must be
     * opened after construction.
     */
    SerialPortUtil serialPortUtil = new SerialPortUtil();

    public Context mcontext;
    /**
     * Space-separated hex byte values that send parses and writes as the connection probe.
     */
    public String printerlink = "1B 39 46 1D 72 01";//try connect

    GlobalVariable globalVariable;
    public printer232(Context mcontext){
        this.globalVariable = (GlobalVariable) mcontext.getApplicationContext();
        createRxHandler(mcontext);
    }

    public void openport(){
        try{
            serialPortUtil.openSerialPort("/dev/ttyS3",115200,8,1,"None");
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
    }

    public void closeport(){
        serialPortUtil.closeSerialPort();
    }

    /**
     * Static, so each new printer232 overwrites the Handler used by earlier ones.
     */
    private static Handler uartDataRecvHandler = null;

    private void createRxHandler(Context mcontext)
    {
        // A Handler made without an explicit Looper binds to the Looper of the constructing
        // thread, so printer232 must be built on a thread that has one.
        uartDataRecvHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.d("ticketpos","msg "+msg.what);
                switch (msg.what)
                {
                    case SerialPortUtil.DATA_RECV_NOTIFY:
                        byte[] bytesTmp = (byte[])msg.obj;
                        int bytesLen = msg.arg1;

                        Log.d("ticketpos","createRxHandler "+bytesHex(bytesTmp, bytesLen));//印表機回傳的資訊
                       globalVariable.writelog("createRxHandler");
                       // Any received data counts as a printer reply; the bytes themselves are
                       // only logged.
                       globalVariable.setHaveprinter(true);
                       try {
                           Print.LanguageEncode = "big5";
                           Print.SetCharacterSet((byte)0);
                       }catch (Exception e){
                           e.printStackTrace();
                           globalVariable.writeexception(e);
                       }

                        break;
                }

                super.handleMessage(msg);
            }
        };

        if(uartDataRecvHandler!=null)
        {
            serialPortUtil = new SerialPortUtil(uartDataRecvHandler,mcontext);
        }
    }

    /**
     * Formats the first len bytes as upper-case hex pairs joined by single spaces, e.g. 0x1B, 0x39
     * gives "1B 39". The loop stops before the last pair, which is appended without a trailing
     * space.
     */
    public static String bytesHex(byte[] bytes, int len)
    {
        char[] hexChars = new char[len * 2];
        for (int j = 0; j < len; j++) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so 0x9F maps to indexes 9 and
            // 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        String strRet = "";
        for (int i=0; i < hexChars.length-2; i+=2)
        {
            strRet += (new String (hexChars, i, 2));
            strRet += (" ");
        }

        strRet += (new String (hexChars, hexChars.length-2, 2));
        return strRet;
    }


    public void send(){
        try{
            String[] test = printerlink.split(" ");
            byte[] Big5 = new byte[test.length];
            for(int i=0;i<test.length;i++){
                // Each token is read as base 16, e.g. "1D" gives 29, then narrowed to a byte.
                Big5[i] = (byte) (Integer.parseInt(test[i],16) & 0xFF);
            }

            Log.d("ticketpos","232send "+ bytesHex(Big5, Big5.length));
            serialPortUtil.sendSerialPort(Big5);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

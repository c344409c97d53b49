package com.pelledor.lib.pos;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelledor.lib.serialtest.SerialPortUtil;

public class possetting  {
    /**
     * The constructor sets this, so it exists before any public method runs, and the command
     * methods call it without a null check.
     */
    public SerialPortUtil serialPortUtil;
    private static Handler uartDataRecvHandler = null;
    private Context mContext;

    /**
     * bytesHex indexes this table with a value from 0 to 15 to get an uppercase hex digit.
     */
    final private static char[] hexArray = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public possetting(Context context){
        mContext = context;
        createRxHandler(mContext);

    }
    // create rxHandler for serial port
    private void createRxHandler(Context context){
        // The field is static, so each new possetting replaces the handler for all instances.
        // Handler() binds to the calling thread's Looper. Only DATA_RECV_NOTIFY is logged.
        uartDataRecvHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == SerialPortUtil.DATA_RECV_NOTIFY) {
                    byte[] data = (byte[])msg.obj;
                    // arg1 carries how many bytes of obj are valid, so only that prefix is
                    // formatted.
                    int data_len = msg.arg1;
                    //增加了一个转换Hex的方法，将打印出来的值转换为两位的Hex
                    Log.d("kevin","re "+bytesHex(data,data_len));

                }

                super.handleMessage(msg);
            }
        };

        if(uartDataRecvHandler != null) {
            serialPortUtil = new SerialPortUtil(uartDataRecvHandler,context);
        }
    }

    /**
     * Formats the first len bytes as two-digit uppercase hex joined by commas. For example, {0x1B,
     * 0x40} with len 2 splits 0x1B into 1 and 11, giving '1' and 'B', and the result is "1B,40".
     */
    public static String bytesHex(byte[] data,int len){
        char[] temp = new char[len*2];
        String sn="";
        for (int i = 0;i < len;i ++){
            // Masking with 0xFF turns a negative byte such as -1 into 255, which keeps both halves
            // in the range 0 to 15 for the hexArray lookup.
            int value = data[i] & 0xFF;
            temp[i*2] = hexArray[value >>> 4];
            temp[i*2 + 1] = hexArray[value & 0x0F];
        }
        // The loop stops one pair short so that the last pair, appended after it, gets no trailing
        // comma.
        for(int i=0;i<temp.length-2;i+=2){
            sn=sn+new String(temp,i,2)+",";
        }
        sn=sn+new String(temp,temp.length-2,2);
        return sn;
    }

    /**
     * 打开串口
     * @return 是否打开成功
     */
    public boolean openPort(String portName) {
        int baudRate = 9600;
        int dataBits = 8;
        int stopBit = 1;
        String parity = "None";

        // Returns whatever openSerialPort reports, with 9600 baud, 8 data bits, 1 stop bit and no
        // parity.
        if(serialPortUtil.openSerialPort(portName, baudRate, dataBits, stopBit, parity)) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 关闭串口
     */
    public void close() {
        serialPortUtil.closeSerialPort();
    }

    /**
     * 初始化
     */
    public void initialize() {
        byte[] data = {0x1B,0x40};
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 设置工作模式
     */
    public void setWorkMode(int mode) {
        // The cast keeps only the low eight bits of mode.
        byte[] data = {0x1B,(byte)mode};
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 行显示
     */
    public void lineDisplay(int line, String sText) {
        // Null text or text longer than 20 characters returns silently, and nothing is sent.
        if(sText == null || sText.length() > 20) {
            return;
        }
        byte[] data = new byte[4 + sText.length()];
        data[0] = 0x1B;
        data[1] = 0x51;
        // line is added to 0x40 with no range check.
        data[2] = (byte) (0x40 + line);
        for(int i=0; i < sText.length();i ++)
        {
            //这里是直接拿char类型转byte类型，在ASCii码表范围内应该没问题
            data[3+i] = (byte)sText.charAt(i);
        }
        data[3 + sText.length()] = 0x0D;
        serialPortUtil.sendSerialPort(data);

    }

    public void displayUpperAndScroll(String sText) {
        byte[] data = new byte[4 + sText.length()];
        data[0] = 0x1B;
        data[1] = 0x51;
        // Builds the same frame as lineDisplay, with the third byte fixed at 0x44 and no null or
        // length check.
        data[2] = 0x44;
        for(int i=0; i < sText.length();i ++)
        {
            //这里是直接拿char类型转byte类型，在ASCii码表范围内应该没问题
            data[3+i] = (byte)sText.charAt(i);
        }
        data[3 + sText.length()] = 0x0D;
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 光标移动
     */
    public void moveCursor(int cmd) {
        // Only these eight cmd values are sent; any other value is ignored.
        if(cmd == 0x41 || cmd == 0x42 || cmd == 0x48 ||cmd == 0x44 || cmd == 0x43 ||
                cmd == 0x4C || cmd == 0x52 || cmd == 0x4B) {
            byte[] data = {0x1B, 0x5B, (byte)cmd};
            serialPortUtil.sendSerialPort(data);
        }

    }

    /**
     * 移动光标到指定位置
     */
    public void movePosition(int x, int y) {
        // Positions are 1-based. An out-of-range x or y returns without sending anything.
        if(x <= 20 && x > 0 && y <= 2 && y > 0) {
            byte[] data = {0x1B,0x6C,(byte)x,(byte)y};
            serialPortUtil.sendSerialPort(data);
        }

    }

    /**
     * 显示字符串
     */
    public void displayText(String sText) {
        // getBytes uses the platform default charset, and the bytes go out with no header or
        // terminator.
        byte[] data = sText.getBytes();
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 创建显示窗口
     */
    public void createWindow(int left, int right, int line) {
        if(left <= right && left <= 20 && right <= 20 && line <= 2 && line > 0 && left > 0) {
            byte[] data = new byte[6];
            data[0] = 0x1B;
            data[1] = 0x57;
            // The byte after 0x1B 0x57 is 0x01 here and 0x00 in destroyWindow.
            data[2] = 0x01;
            data[3] = (byte)left;
            data[4] = (byte)right;
            data[5] = (byte)line;
            serialPortUtil.sendSerialPort(data);
        }

    }

    /**
     * 销毁当前窗口
     */
    public void destroyWindow() {
        byte[] data = new byte[3];
        data[0] = 0x1B;
        data[1] = 0x57;
        data[2] = 0x00;
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 清除文本
     */
    public void clearText() {
        byte[] data = {0x0C};
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 清除当前行
     */
    public void clearCurrentLine() {
        byte[] data = {0x18};
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 设置背光亮度
     */
    public void setBrightness(int bright) {
        // bright is cut to its low byte with no range check.
        byte[] data = {0x1B, 0x2A, (byte)bright};
        serialPortUtil.sendSerialPort(data);
    }

    /**
     * 是否显示光标
     */
    public void showCursor(boolean show_flag) {
        byte[] data = new byte[3];
        data[0] = 0x1B;
        data[1] = 0x5F;
        if(show_flag) {
            data[2] = 1;
        }else {
            data[2] = 0;
        }
        serialPortUtil.sendSerialPort(data);
    }

}

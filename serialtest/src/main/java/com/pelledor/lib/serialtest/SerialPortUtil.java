/*
 * Wraps a native SerialPort for one device node. Each open variant makes sure the process can
 * access the node, opens it, keeps its streams, descriptor and baud rate, then starts a
 * ReceiveThread. That thread waits with select, reads, and posts each chunk to the handler as
 * DATA_RECV_NOTIFY with the byte count in arg1. Send methods write through outputStream, and the
 * 485 variants frame the write with RTS changes timed by tcdrain or by setdelay from br.
 * serialPort, serialfd, the streams, isStart and br are shared by open, send, line control, close
 * and the receive thread, so an open must succeed before anything else is called.
 */
package com.pelledor.lib.serialtest;

import Pelledor_serialport_api.SerialPort;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortUtil {
    /**
     * Hex digit per nibble value 0–15, used by bytesHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private byte[] mSendBuffer;
    private SendingThread mSendingThread;

    private SerialPort serialPort = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private ReceiveThread mReceiveThread = null;
    private boolean isStart = false;
    private Handler handler = null;
    private Context context = null;
    public boolean DEBUG = false;

    public static final int DATA_RECV_NOTIFY = 0x101;

    /**
     * Without a handler, received data is only logged; without a context, opening a node the
     * process cannot access ends in the SecurityException below.
     */
    public SerialPortUtil() {

    }

    public SerialPortUtil(Handler h, Context c) {
        handler = h;
        context = c;
    }

    /**
     * Stays -1 until an open succeeds; setrts, setcts, setdtr, tcdrain and select all pass it to
     * the native layer.
     */
    public int serialfd = -1;
    /**
     * Baud rate saved by the open methods for setdelay; it is 0 before any open.
     */
    int br = 0;
    public boolean openSerialPort(String path, int baudrate, int dataBits, int stopBits, String parity) {
        try {
            Log.d("devlog", "open: " + path + ";" + baudrate);
            // When the process cannot read or write the device, it asks a separate service by
            // intent to chmod the node, and waits for the change before opening it.
            if (!new File(path).canRead() || !new File(path).canWrite()) {
                try {
                    Intent shintent = new Intent();
                    shintent.setClassName("com.pelledor.lib.suservice", "com.pelledor.lib.suservice.MyService");
                    shintent.putExtra("type", "sh");
                    shintent.putExtra("cmd", "chmod 777 " + new File(path).getAbsolutePath());
                    context.startService(shintent);
                    awaitAccess(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while requesting access becomes an unchecked SecurityException,
                    // which leaves the method because the outer catch handles only IOException.
                    throw new SecurityException();
                }
            }
            serialPort = new SerialPort(new File(path), baudrate, dataBits, stopBits, parity);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            isStart = true;

        } catch (IOException e) {
            // An IOException is only printed; the check below then reports failure because
            // serialPort or its descriptor is missing.
            e.printStackTrace();
        }

        // Success needs both a SerialPort object and a descriptor. On success the fd and baud rate
        // are recorded and the receive thread is started before returning true.
        if (serialPort != null && serialPort.getFD() != null) {
            serialfd = serialPort.getfd();
            Log.d("devlog", "fdint: " + serialfd);
            br = baudrate;
            getSerialPort();
            return true;
        }

        return false;
    }


    int count = 0;
    long input = 0;

    /**
     * The service changes the node's mode asynchronously: waits up to 2 s until the process can read
     * and write it.
     */
    private static void awaitAccess(File node) {
        // Polls every 100 ms, at most 20 times: about 2 s. It returns early once both read and
        // write access exist, and on timeout returns silently, so the open is still attempted.
        for (int i = 0; i < 20 && (!node.canRead() || !node.canWrite()); i++) {
            SystemClock.sleep(100);
        }
    }


    /**
     * Same steps as openSerialPort, then drives DTR to 0 after the receive thread has started.
     */
    public boolean openSerialPort232(String path, int baudrate, int dataBits, int stopBits, String parity) {
        try {
            Log.d("devlog", "open: " + path + ";" + baudrate);
            if (!new File(path).canRead() || !new File(path).canWrite()) {
                try {
                    Intent shintent = new Intent();
                    shintent.setClassName("com.pelledor.lib.suservice", "com.pelledor.lib.suservice.MyService");
                    shintent.putExtra("type", "sh");
                    shintent.putExtra("cmd", "chmod 777 " + new File(path).getAbsolutePath());
                    context.startService(shintent);
                    awaitAccess(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SecurityException();
                }
            }
            serialPort = new SerialPort(new File(path), baudrate, dataBits, stopBits, parity);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            isStart = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (serialPort != null && serialPort.getFD() != null) {
            serialfd = serialPort.getfd();
            Log.d("devlog", "fdint: " + serialfd);
            br = baudrate;
            getSerialPort();
            setdtr(0);
            return true;
        }

        return false;
    }

    public boolean openSerialPort485f(String path, int baudrate, int dataBits, int stopBits, String parity) {
        try {
            Log.d("devlog", "open: " + path + ";" + baudrate);
            if (!new File(path).canRead() || !new File(path).canWrite()) {
                try {
                    Intent shintent = new Intent();
                    shintent.setClassName("com.pelledor.lib.suservice", "com.pelledor.lib.suservice.MyService");
                    shintent.putExtra("type", "sh");
                    shintent.putExtra("cmd", "chmod 777 " + new File(path).getAbsolutePath());
                    context.startService(shintent);
                    awaitAccess(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SecurityException();
                }
            }
            serialPort = new SerialPort(new File(path), baudrate, dataBits, stopBits, parity);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            isStart = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Here the receive thread starts before br is set, and both RTS and DTR are then driven to
        // 0.
        if (serialPort != null && serialPort.getFD() != null) {
            serialfd = serialPort.getfd();
            Log.d("devlog", "fdint: " + serialfd);
            getSerialPort();
            br = baudrate;
            setrts(0);
            setdtr(0);
            return true;
        }

        return false;
    }

    /**
     * These line calls use serialfd and serialPort, so the port must be opened first. The native
     * return code is only logged.
     */
    public void setrts(int rts) {
        int i = serialPort.setRTS(serialfd, rts);//RTS handshake
        Log.d("devlog", "rts:" + rts + ";" + i);
    }

    public void setcts(int cts) {
        int i = serialPort.setCTS(serialfd, cts);//CTS handshake
        Log.d("devlog", "cts:" + cts + ";" + i);
    }

    public void setdtr(int dtr) {
        int i = serialPort.setDTR(serialfd, dtr);//DTR: data terminal ready
        Log.d("devlog", "dtr:" + dtr + ";" + i);
    }

    /**
     * Closes only the streams; serialPort and serialfd keep their values. Clearing isStart makes
     * the receive loop exit on its next check, and dropping the thread reference lets a later
     * getSerialPort create a fresh thread.
     */
    public void closeSerialPort() {
        Log.i("test", "关闭串口");
        try {
            if(inputStream != null)
            inputStream.close();
            if(outputStream != null)
            outputStream.close();
            isStart = false;
            if (mReceiveThread != null) {
                mReceiveThread = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes, flushes, then pauses 5 ms before logging the bytes in hex. Calling this before an
     * open fails with a NullPointerException on outputStream, which is only printed.
     */
    public void sendSerialPort(byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            Thread.sleep(5);

            Log.d("devlog", "send " + bytesHex(data, data.length));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendSerialPort(byte[] data, int offset, int len) {
        try {
            outputStream.write(data, offset, len);
            outputStream.flush();

            Thread.sleep(5);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * RTS is 0 while writing. tcdrain blocks until the driver has transmitted the queued output,
     * so RTS only rises to 1 after the last byte has left.
     */
    public void sendSerialPort485h(byte[] data, int offset, int len) {
        try {
            setrts(0);
            outputStream.write(data, offset, len);
            outputStream.flush();
            serialPort.tcdrain(serialfd);
            setrts(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSerialPort485h(byte[] data) {
        try {
            setrts(0);
            outputStream.write(data);
            outputStream.flush();
            serialPort.tcdrain(serialfd);
            setrts(1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opposite polarity: RTS goes to 1 and settles 10 ms before the write, then returns to 0 after
     * a fixed 1 ms rather than a drain.
     */
    public void sendSerialPort485hl(byte[] data, int offset, int len) {
        try {
            setrts(1);
            Thread.sleep(10);
            outputStream.write(data, offset, len);
            outputStream.flush();
            Thread.sleep(1);
            setrts(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSerialPort485hl(byte[] data) {
        try {
            setrts(1);
            Thread.sleep(10);
            outputStream.write(data);
            outputStream.flush();
            // The wait scales with length and rate. For 6 bytes at 9600: 1000 / 960 × 6 = 6.25,
            // truncated to 6, plus 1 gives 7 ms.
            Thread.sleep(setdelay(data.length, br));
            setrts(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Milliseconds needed to transmit len bytes at baud rate b (10 bits per byte), plus one
    public int setdelay(int len, int b) {
        int delay = 0;
        // b / 10.0 is bytes per second, since each byte is counted as 10 bits, so 1000 divided by
        // it is milliseconds per byte.
        double del = (1000 / (b / 10.0)) * len;
        delay = (int) del + 1;
        Log.d("devlog", "delay " + delay);
        return delay;
    }


    /**
     * Thread.start throws IllegalThreadStateException if the same thread is started twice, so this
     * must run once per thread object. closeSerialPort clears the reference so that a reopen
     * builds a new one.
     */
    public void getSerialPort() {
        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
        }
        mReceiveThread.start();
    }

    /**
     * Performs a single write of mSendBuffer, then clears mSendingThread and outputStream, so the
     * next loop pass returns.
     */
    private class SendingThread extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    if (outputStream != null) {
                        outputStream.write(mSendBuffer);
                        outputStream.flush();
                        mSendingThread.interrupt();
                        mSendingThread = null;
                        outputStream = null;
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            super.run();
            // One buffer is reused for every read and handed to the handler by reference; only the
            // first arg1 bytes of it are valid for a given message.
            byte[] buffer = new byte[64 * 1024 + 1];
            while (isStart) {
                if (inputStream == null) {
                    return;
                }
                try {
                    long size = 0;

                    // A negative result ends the thread. Zero means nothing is ready, so the loop
                    // goes round and rechecks isStart. A positive result means a read will not
                    // block.
                    int ret = select(serialfd);
                    if (ret < 0) {
                        break;
                    } else if (ret == 0) {
                        continue;
                    }

                    // read may return fewer bytes than the buffer holds, or -1 at end of stream;
                    // only a positive count is forwarded.
                    size = inputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, (int) size);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public int select(int fdint) {
        return serialPort.select(fdint);
    }

    private void onDataReceived(final byte[] buffer, final int size) {
        // Message.obtain takes a message from the shared pool instead of allocating one each time.
        Message msg = Message.obtain();
        msg.what = DATA_RECV_NOTIFY;

        msg.obj = buffer;
        msg.arg1 = size;

        Log.d("devlog", "" + bytesHex(buffer, size));
        // With no handler the data is only logged. After posting, the receive thread pauses 50 ms,
        // so the next read into the shared buffer waits at least that long. An interrupt during
        // the pause is restored on the thread.
        if (handler != null) {
            handler.sendMessage(msg);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Renders the first len bytes as uppercase hex pairs separated by single spaces, e.g. {0x0A,
     * 0xFF} with len 2 gives "0A FF". len must be at least 1, since with 0 the final substring
     * starts at index -2 and throws.
     */
    public static String bytesHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 2];
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        String ret = "";
        // Stops one pair short so no trailing space is added; the last pair is appended after the
        // loop.
        for (int i = 0; i < hexChars.length - 2; i = i + 2) {
            ret += new String(hexChars, i, 2);
            ret += " ";
        }
        ret += new String(hexChars, hexChars.length - 2, 2);
        return ret;
    }

}

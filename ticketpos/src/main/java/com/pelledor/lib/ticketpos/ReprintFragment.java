/*
 * A reprint screen for shift settlement slips. The operator picks one of six recent dates, and a
 * search lists that employee's ticket files whose names start with that date. After a row is
 * confirmed, a printlst worker thread runs listdata to parse the file into per-route,
 * per-ticket-type totals. It then checks the printer and either calls printticket or tells the
 * host through CallBackValue.ckprint. filelist and timelist are parallel lists with a blank entry
 * at index 0. ticketlist, logintime, workset and logouttime are filled by listdata and read by
 * printticket on the same worker thread.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import print.Print;

public class ReprintFragment extends Fragment {
    Button search, back;
    private ArrayAdapter<String> adapterSpdata;
    private ArrayList<String> data = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    Spinner spData;
    GlobalVariable globalVariable;
    Context context;
    CallBackValue callBackValue;
    ListView listView;
    /**
     * Holds the file names in the same order as the rows in timelist, so a list position indexes
     * both lists.
     */
    ArrayList<String> filelist = new ArrayList<>();    //檔名
    /**
     * Holds the display rows shown in listView. Entry 0 is always a blank row that the click
     * handler ignores.
     */
    ArrayList<String> timelist = new ArrayList<>();
    /**
     * Holds one map per route and ticket type, with keys route_id, route_name, ticket_name, count
     * and price. Both count and price are decimal strings, and price is the running sum of every
     * merged line's price, not a unit price.
     */
    ArrayList<HashMap<String, String>> ticketlist = new ArrayList<>();
    //登入時間 班別 登出時間
    String logintime = "", workset = "", logouttime = "";
    /**
     * Keeps the last reprint thread so that a new confirm can see whether one is still running.
     */
    printlst printing;
    /**
     * 将组件 设为点击时 改变按钮颜色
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
            // Returning false leaves the touch unconsumed, so the view's own click handling and
            // OnClickListener still run.
            return false;
        }
    };

    //4x5 颜色矩阵, 按下时 R、G、B 各减 50
    private static final float[] BUTTON_PRESSED = {
            1.0f, 0f, 0f, 0f, -50f,
            0f, 1.0f, 0f, 0f, -50f,
            0f, 0f, 1.0f, 0f, -50f,
            0f, 0f, 0f, 1.0f, 0
    };
    /**
     * The identity matrix, which puts back the background's original colours when the touch is
     * released.
     */
    private static final float[] BUTTON_RELEASED = {
            1.0f, 0f, 0f, 0f, 0f,
            0f, 1.0f, 0f, 0f, 0f,
            0f, 0f, 1.0f, 0f, 0f,
            0f, 0f, 0f, 1.0f, 0
    };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.reprint, container, false);
        // The application context outlives this fragment and is used for the list adapters.
        context = getContext().getApplicationContext();
        // The host activity must implement CallBackValue, or this cast throws ClassCastException
        // and the view is never created.
        callBackValue = (CallBackValue) getContext();
        // The application object must be a GlobalVariable, which supplies paths, employee data,
        // printer state and logging.
        globalVariable = (GlobalVariable) getContext().getApplicationContext();
        globalVariable.writelog("ReprintFragment onCreateView");
        spData = (Spinner) root.findViewById(R.id.sp_data);
        search = (Button) root.findViewById(R.id.search);
        back = (Button) root.findViewById(R.id.reprintback);
        ReprintFragment.setButtonStateChangeListener(search);
        ReprintFragment.setButtonStateChangeListener(back);
        // The fields outlive a recreated view, so rows from an earlier view are dropped here.
        timelist.clear();
        filelist.clear();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按補印返回");
                try {
                    // Passes 1 to the host to leave the reprint screen; what the host does with it
                    // is decided there.
                    callBackValue.changereprint(1);
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                globalVariable.writelog("按補印查詢");
                try {

                    // listFiles returns null when the employee folder does not exist. files.length
                    // then throws, the catch below logs it, and the list keeps its old rows.
                    File[] files = (new File(globalVariable.getSdpath() + "/Ticket/" + globalVariable.getEmpID() + "/")).listFiles();
                    // The text is a yyyy-MM-dd date built by Calendar().
                    String data = spData.getSelectedItem().toString();
                    timelist.clear();
                    filelist.clear();
                    // The blank first entries keep file and row positions aligned with the
                    // placeholder row 0 that onItemClick skips.
                    filelist.add("");
                    timelist.add("");
                    for (int i = 0; i < files.length; i++) {
                        // Only the part of the name before the first space is compared. It must
                        // equal the selected date string exactly.
                        if (data.equals(files[i].getName().split(" ")[0])) {

                            Log.d("reprint", "data " + files[i].getName());

                            filelist.add(files[i].getName());
                            // The regex class splits on space, '|' or '.', so element 1 is the
                            // time between the first space and the extension. For example, "D
                            // 08;30;15.txt" splits to "D", "08;30;15", "txt" and is shown as
                            // "08:30:15". The time has ';' in place of ':' in the file name.
                            timelist.add("               " + files[i].getName().split("[ |\\.]")[1].replaceAll(";", ":") + "                  " + globalVariable.getEmpname());
                        }
                    }
                    // A new adapter replaces the old one on each search, so the rows from a
                    // previous date disappear.
                    adapter = new ArrayAdapter<String>(context,
                            R.layout.reprintview, timelist);
                    listView.setAdapter(adapter);


                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });
        // The placeholder row that matches the blank entry the search inserts at index 0.
        timelist.add("");
        adapter = new ArrayAdapter<String>(context,
                R.layout.reprintview, timelist);
        // listView is assigned only here, after the search listener is set. That listener reads it
        // only on a click, which comes after onCreateView has returned.
        listView = (ListView) root.findViewById(R.id.reprintlist);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                Log.d("reprint", "position " + position);

                // Position 0 is the blank placeholder row and opens no dialog.
                if (position > 0) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Only the part before the first '.' is shown, with ';' turned back into
                        // ':'. For example, "D 08;30;15.txt" becomes "D 08:30:15".
                        builder.setTitle("是否補印結帳條?\n登入時間:   " + filelist.get(position).split("\\.")[0].replaceAll(";", ":") + "    " + globalVariable.getEmpname());

                        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globalVariable.writelog("按補印結帳條 否");
                                dialog.dismiss();
                            }
                        });

                        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                globalVariable.writelog("按補印結帳條 是");
                                // Reading the file and printing run on a worker thread. They read
                                // and write this fragment's fields (ticketlist, logintime,
                                // workset, logouttime).
                                // One reprint at a time: a confirm while one prints starts none.
                                if (printing == null || !printing.isAlive()) {
                                    // position is the clicked row, which indexes the same file in
                                    // filelist because both lists were built together.
                                    printing = new printlst(new File(globalVariable.getSdpath() + "/Ticket/" + globalVariable.getEmpID() + "/" + filelist.get(position)));
                                    printing.start();
                                }

                                arg0.dismiss();
                            }
                        });
                        // The dialog can't be dismissed by Back or by an outside touch, so it
                        // closes only through 否 or 是.
                        builder.setCancelable(false);
                        AlertDialog alert = builder.create();
                        alert.show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }

                }
            }
        });
        // This must run after spData is found, because Calendar() sets its adapter.
        Calendar();
        return root;

    }

    /**
     * Fills the date spinner with six days, oldest first, ending today. The calendar first moves
     * back five days, then each pass adds one. Index 0 is five days ago, index 5 is today, and the
     * preselected index 4 is yesterday.
     */
    public void Calendar() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyy-MM-dd");
        data.clear();
        cal.add(Calendar.DATE, -5);
        for (int i = 0; i < 6; i++) {

            data.add(sdFormatfile.format(cal.getTime()));
            cal.add(Calendar.DATE, 1);
        }
        // Uses the fragment's own context here, where the list adapters use the application
        // context.
        adapterSpdata = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, data);

        adapterSpdata.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spData.setAdapter(adapterSpdata);

        spData.setSelection(4);
    }

    /**
     * Prints the slip from the state left by listdata. The header comes first, then detail rows
     * grouped under a heading for each route, then totals per ticket type, then a grand total, and
     * then the paper is cut. ticket_time fills the 交班時間 line. Any exception stops printing at that
     * point and skips the cut.
     */
    public void printticket(String ticket_time) {
        try {
            String nowroute = "";
            // Eight slots in a fixed order: 全票, 半票, 優待票, 來回票, 學生票, 回數票, 退票, 補票. type holds ticket
            // counts and money holds summed prices.
            int type[] = new int[8];
            int money[] = new int[8];
            Arrays.fill(type, 0);
            Arrays.fill(money, 0);
            // count tracks the detail rows printed so far. When it is 1 at a new route, nothing
            // has printed yet and no blank separator line is needed.
            int count = 0;
            int nowticketno = 0, nowmoney = 0;
            Print.PrintText("範例巴士\n", 1, 2, 17);
            Print.PrintText("當班時間: " + logintime + "\n");
            Print.PrintText("交班時間: " + ticket_time + "\n");
            Print.PrintText(globalVariable.getMachine_no() + "\n");
            Print.PrintText("售票員: " + globalVariable.getEmpID() + globalVariable.getEmpname() + "\n");
            Print.PrintText("當班班別: " + workset + "\n\n");
            if (!ticketlist.isEmpty()) {

                for (int i = 0; i < ticketlist.size(); i++) {
                    count++;        //行數計算
                    // listdata sorts ticketlist by route_name, so all rows of one route are
                    // adjacent. A change of name means a new route heading.
                    if (nowroute.equals(ticketlist.get(i).get("route_name"))) {
                        if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                            Print.PrintText(space(ticketlist.get(i).get("ticket_name"), ticketlist.get(i).get("count"), ticketlist.get(i).get("price")) + "\n");
                        } else {
                            // A refund row prints no detail line, so it is taken back out of the
                            // count.
                            count -= 1;
                        }
                        //路線不同 先印出路線標題
                    } else {
                        // If every earlier row was a refund, count is still 1 here, and the
                        // heading prints without a leading blank line.
                        if (count == 1) {
                            Print.PrintText(ticketlist.get(i).get("route_name") + "\n");
                            // The column heading puts the route_id where the ticket name goes in
                            // the detail rows below it.
                            Print.PrintText(space(ticketlist.get(i).get("route_id"), "張數", "金額") + "\n");
                        } else {
                            Print.PrintText("\n");
                            Print.PrintText(ticketlist.get(i).get("route_name") + "\n");
                            Print.PrintText(space(ticketlist.get(i).get("route_id"), "張數", "金額") + "\n");
                        }
                        //退票不印明細
                        if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                            Print.PrintText(space(ticketlist.get(i).get("ticket_name"), ticketlist.get(i).get("count"), ticketlist.get(i).get("price")) + "\n");
                        } else {
                            count -= 1;
                        }
                    }
                    nowroute = ticketlist.get(i).get("route_name");
                    // A ticket name outside the eight known ones still prints a detail row but
                    // adds to no total.
                    if (ticketlist.get(i).get("ticket_name").equals("全票")) {
                        // Integer.valueOf throws on a non-numeric count or price. The outer catch
                        // then ends the slip without totals or a cut.
                        type[0] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[0] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("半票")) {
                        type[1] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[1] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("優待票")) {
                        type[2] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[2] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("來回票")) {
                        type[3] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[3] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("學生票")) {
                        type[4] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[4] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("回數票")) {
                        type[5] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[5] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("退票")) {
                        type[6] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[6] += Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("補票")) {
                        type[7] += Integer.valueOf(ticketlist.get(i).get("count"));
                        money[7] += Integer.valueOf(ticketlist.get(i).get("price"));
                    }
                }


                Print.PrintText("\n");
                Print.PrintText(space("營收總額", "張數", "金額") + "\n");
                // A type with no tickets is left out of the totals block.
                if (type[0] != 0) {
                    Print.PrintText(space("全票", type[0] + "", money[0] + "") + "\n");
                    nowticketno += type[0];
                    nowmoney += money[0];
                }
                if (type[1] != 0) {
                    Print.PrintText(space("半票", type[1] + "", money[1] + "") + "\n");
                    nowticketno += type[1];
                    nowmoney += money[1];
                }
                if (type[2] != 0) {
                    Print.PrintText(space("優待票", type[2] + "", money[2] + "") + "\n");
                    nowticketno += type[2];
                    nowmoney += money[2];
                }
                if (type[3] != 0) {
                    Print.PrintText(space("來回票", type[3] + "", money[3] + "") + "\n");
                    nowticketno += type[3];
                    nowmoney += money[3];
                }
                if (type[4] != 0) {
                    Print.PrintText(space("學生票", type[4] + "", money[4] + "") + "\n");
                    nowticketno += type[4];
                    nowmoney += money[4];
                }
                if (type[5] != 0) {
                    Print.PrintText(space("回數票", type[5] + "", money[5] + "") + "\n");
                    nowticketno += type[5];
                    nowmoney += money[5];
                }
                if (type[6] != 0) {
                    Print.PrintText(space("退票", type[6] + "", money[6] + "") + "\n");
                    // Refund tickets lower the ticket total, but their summed price is added to
                    // the money total unchanged.
                    nowticketno -= type[6];
                    nowmoney += money[6];
                }
                if (type[7] != 0) {
                    Print.PrintText(space("補票", type[7] + "", money[7] + "") + "\n");
                    nowticketno += type[7];
                    nowmoney += money[7];
                }
            }
            // With an empty ticketlist, only the header and a grand total of 0 tickets and 0 money
            // are printed.
            Print.PrintText("\n");
            Print.PrintText(space("當班總營收", nowticketno + "", nowmoney + "") + "\n");
            Print.CutPaper(1, 2);
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();

        }


    }

    /**
     * Lays out one 33-byte Big5 line padded with spaces. data1 is left-aligned from byte 0, data2
     * is right-aligned to end at byte 17, and data3 is right-aligned to end at byte 30. For
     * example, "全票", "3", "90" puts four bytes at 0–3, "3" at 17 and "90" at 29–30. Longer fields
     * overwrite one another. A field too long for the array throws, and the method then returns an
     * empty string.
     */
    public String space(String data1, String data2, String data3) {
        String s = "";
        byte senddata[] = new byte[33];
        Arrays.fill(senddata, (byte) (0x20));
        try {
            byte[] byte1 = data1.getBytes("BIG5");
            byte[] byte2 = data2.getBytes("BIG5");
            byte[] byte3 = data3.getBytes("BIG5");
            for (int i = 0; i < byte1.length; i++) {
                senddata[i] = byte1[i];
            }
            for (int i = 0; i < byte2.length; i++) {
                // Copies from the last byte backwards, so the field's last byte always lands on
                // byte 17.
                senddata[17 - i] = byte2[byte2.length - i - 1];
            }
            for (int i = 0; i < byte3.length; i++) {
                senddata[30 - i] = byte3[byte3.length - i - 1];

            }
            // Decoding the padded bytes as Big5 gives back a string whose Big5 encoding is exactly
            // this layout. Each Chinese character takes two bytes of width.
            s = new String(senddata, "BIG5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;

    }

    /**
     * Two-column form of space over 35 bytes. data1 starts at byte 0 and data2 ends at byte 33,
     * with the same overwrite and exception behaviour.
     */
    public String space1(String data1, String data2) {
        String s = "";
        byte senddata[] = new byte[35];
        Arrays.fill(senddata, (byte) (0x20));
        try {
            byte[] byte1 = data1.getBytes("BIG5");
            byte[] byte2 = data2.getBytes("BIG5");
            for (int i = 0; i < byte1.length; i++) {
                senddata[i] = byte1[i];
            }
            for (int i = 0; i < byte2.length; i++) {
                senddata[33 - i] = byte2[byte2.length - i - 1];
            }
            s = new String(senddata, "BIG5");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;

    }


    /**
     * Runs one reprint off the UI thread. It loads the file into the fragment's fields, then makes
     * sure the printer is reachable, then prints or reports the problem.
     */
    public class printlst extends Thread {
        File file;

        public printlst(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            super.run();
            // Parsing comes first so that ticketlist, logintime, workset and logouttime are filled
            // before printticket reads them.
            listdata(file);
            try {

                // On port 1 with no printer, a USB connect is started. The flag is then polled
                // four times, at i = 0 to 3, with a 100 ms sleep after each miss, so the wait is
                // at most about 400 ms before a timeout is logged.
                if (globalVariable.getPrinterport() == 1) {
                    if (!globalVariable.isHaveprinter()) {
                        globalVariable.connectUSB();
                        globalVariable.writelog("售票印表機出問題");
                        int i = 0;
                        boolean connected = false;
                        do {
                            if (globalVariable.isHaveprinter()) {
                                connected = true;
                                break;
                            }
                            i++;
                            try {
                                sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } while (i <= 3);
                        if (!connected) {
                            globalVariable.writelog("售票印表機timeout");
                        }
                    }
                } else {
                    // On other ports, a non-empty reply to the real-time status query marks the
                    // printer as present, and an empty one marks it absent.
                    byte status[] = Print.GetRealTimeStatus((byte) 1);
                    if (status.length > 0) {
                        globalVariable.setHaveprinter(true);
                    } else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("售票印表機timeout");
                        Log.d("reprint", "售票印表機timeout");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            try {
                // Uses the flag as the check above left it. On port 1 it is only read here, not
                // set.
                if (globalVariable.isHaveprinter()) {
                    printticket(logouttime);
                } else {
                    // ckprint is called only while the printcallback flag is false, and the flag
                    // is set right after. Further failures don't call it again while the flag
                    // stays set.
                    if (!globalVariable.isPrintcallback()) {
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }

        }
    }

    /**
     * Reads a ticket file: the first line is "logintime;workset", a line containing "logouttime"
     * carries the time in field 1, and every other line is
     * "route_id;route_name;ticket_name;price". Lines with the same route_name and ticket_name
     * merge into one row whose count goes up by one and whose price adds up. For example, two
     * lines ending ";A;全票;30" become one row with count "2" and price "60".
     */
    public void listdata(File file) {
        BufferedReader br = null;
        try {

            // Only ticketlist and logouttime are reset here. logintime and workset change only
            // when a file's first line is read.
            ticketlist.clear();
            // a file with no logout line leaves no earlier file's time on the slip
            logouttime = "";
            String route_id, route_name, ticket_name, price;
            // A missing file leaves ticketlist empty, and the slip then prints zero totals.
            if (file.exists()) {
                br = new BufferedReader(new FileReader(file));
                String s1;
                int count = 0;
                while ((s1 = br.readLine()) != null) {
                    boolean inside = false;
                    count++;
                    if (count == 1) {
                        // A first line without ';' throws here, and the outer catch ends the read
                        // with whatever has been collected.
                        logintime = s1.split(";")[0];
                        workset = s1.split(";")[1];

                    } else {
                        // Any line containing the text "logouttime" anywhere is taken as the
                        // logout line, not a ticket.
                        if (s1.contains("logouttime")) {
                            logouttime = s1.split(";")[1];
                        } else {
                            // A ticket line with fewer than four ';'-separated fields throws here
                            // and stops the read at that line.
                            route_id = s1.split(";")[0];
                            route_name = s1.split(";")[1];
                            ticket_name = s1.split(";")[2];
                            price = s1.split(";")[3];
                            if (ticketlist.isEmpty()) {
                                HashMap<String, String> hashMap = new HashMap<>();

                                hashMap.put("route_id", route_id);
                                hashMap.put("route_name", route_name);
                                hashMap.put("ticket_name", ticket_name);
                                hashMap.put("count", "1");
                                hashMap.put("price", price);
                                ticketlist.add(hashMap);
                            } else {
                                for (int i = 0; i < ticketlist.size(); i++) {

                                    // The match ignores route_id, so lines with the same route
                                    // name and ticket name but different ids merge under the first
                                    // id, which is then replaced by this line's id.
                                    if (route_name.equals(ticketlist.get(i).get("route_name")) && ticket_name.equals(ticketlist.get(i).get("ticket_name"))) {
                                        inside = true;
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        //放数据到HashMap
                                        hashMap.put("route_id", route_id);
                                        hashMap.put("route_name", route_name);
                                        hashMap.put("ticket_name", ticket_name);
                                        hashMap.put("count", String.valueOf(Integer.valueOf(ticketlist.get(i).get("count")) + 1));
                                        hashMap.put("price", String.valueOf(Integer.valueOf(ticketlist.get(i).get("price")) + Integer.valueOf(price)));
                                        // The matched row is replaced by a new map and not changed
                                        // in place.
                                        ticketlist.set(i, hashMap);

                                    }
                                }
                                // No existing row matched this route and ticket name, so it starts
                                // a new row with count 1.
                                if (inside == false) {

                                    HashMap<String, String> hashMap = new HashMap<>();
                                    //放数据到HashMap
                                    hashMap.put("route_id", route_id);
                                    hashMap.put("route_name", route_name);
                                    hashMap.put("ticket_name", ticket_name);
                                    hashMap.put("count", "1");
                                    hashMap.put("price", price);
                                    ticketlist.add(hashMap);

                                }
                            }

                        }
                    }


                }
                br.close();
            }
            // Collections.sort is stable, so sorting by ticket name first and then by route name
            // leaves the list ordered by route, with ticket names in order within each route.
            // printticket relies on this grouping.
            Collections.sort(ticketlist, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {

                    // String.compareTo orders by UTF-16 code units, not by any locale collation.
                    return hashMap.get("ticket_name").compareTo(t1.get("ticket_name"));
                }
            });
            Collections.sort(ticketlist, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> hashMap, HashMap<String, String> t1) {

                    return hashMap.get("route_name").compareTo(t1.get("route_name"));
                }
            });
        } catch (Exception e) {


            globalVariable.writeexception(e);
            e.printStackTrace();
        } finally {
            // closed on the error path too
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Every button passed here shares the one static touchListener, which tints whichever view it
     * receives.
     */
    public static void setButtonStateChangeListener(View v) {
        v.setOnTouchListener(touchListener);
    }
}

/*
 * Builds an end-of-shift sales summary for the current employee, shows it on screen and prints it
 * as a receipt. onCreateView wires three buttons and calls listdata, which merges sale records
 * from the employee's work file (or from GlobalVariable) into ticketlist, sorts them, and has
 * settv render them into three parallel TextView columns. The two print buttons start a
 * printthread that checks the printer, calls printticket to print the same summary from
 * ticketlist, logintime and workset, and then logs out through CallBackValue if the logout button
 * started it. The reprint button only hands off to the host.
 */
package com.pelledor.lib.ticketpos;

import android.app.Fragment;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import print.Print;

/**
 * listdata fills ticketlist, logintime and workset, and settv and printticket only read them;
 * printticket does so from a printthread, not the UI thread.
 */
public class ChangeFragment extends Fragment {
    Button btprint, btreprint, btlogout;
    /**
     * Turns the moment a print button is pressed into year-month-day hour:minute:second in 24-hour
     * time; the result is printed as the handover time.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    TextView tvroute;
    TextView tvcount;
    TextView tvmoney;
    GlobalVariable globalVariable;
    /**
     * Host context, used to ask for a reprint, to report a missing printer and to log out.
     */
    CallBackValue callBackValue;
    /**
     * Login time and shift label, taken from the first line of the work file or from
     * GlobalVariable when that file is missing; only printticket's header prints them.
     */
    String logintime = "", workset = "";
    /**
     * One map per distinct route_id, route_name and ticket_name, with keys route_id, route_name,
     * ticket_name, count and price; count and price are decimal strings, price being the summed
     * amount.
     */
    ArrayList<HashMap<String, String>> ticketlist = new ArrayList<>();
    /**
     * Raw sale records in the same semicolon format as the work file's sale lines, used only when
     * that file doesn't exist.
     */
    ArrayList<String> list = new ArrayList<>();
    boolean islogout = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.change, container, false);
        // Both casts throw ClassCastException unless the application object is a GlobalVariable
        // and the hosting context implements CallBackValue.
        globalVariable = (GlobalVariable) getContext().getApplicationContext();
        callBackValue = (CallBackValue) getContext();
        globalVariable.writelog("ChangeFragment onCreateView");
        tvroute = (TextView) root.findViewById(R.id.tvroute);
        tvcount = (TextView) root.findViewById(R.id.tvcount);
        tvmoney = (TextView) root.findViewById(R.id.tvmoney);

        btlogout = (Button) root.findViewById(R.id.palo);
        islogout = false;
        // Gives the button the shared darken-on-press listener; that listener returns false, so
        // the click listener set next still fires.
        setButtonStateChangeListener(btlogout);
        btlogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                globalVariable.writelog("按交班列印並登出");
                try {
                    Date dt = new Date();
                    // Set before the thread is made, because the thread keeps it to decide, after
                    // printing, whether to log out.
                    islogout = true;
                    // The time is formatted here on the UI thread, so the printed handover time is
                    // the moment of the press, not when printing starts.
                    printthread mPrintThread = new printthread(sdFormat.format(dt));
                    mPrintThread.start();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        btprint = (Button) root.findViewById(R.id.p);
        setButtonStateChangeListener(btprint);
        btprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                globalVariable.writelog("按交班列印");
                try {
                    Date dt = new Date();
                    // Cleared so a thread started here never logs out, even after an earlier
                    // logout press left the flag set.
                    islogout = false;
                    printthread mPrintThread = new printthread(sdFormat.format(dt));
                    mPrintThread.start();
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });
        btreprint = (Button) root.findViewById(R.id.rp);
        setButtonStateChangeListener(btreprint);
        btreprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                globalVariable.writelog("按交班補印");
                try {
                    // Reprinting is handed to the host; this fragment prints nothing itself for
                    // it.
                    callBackValue.changereprint(0);
                } catch (Exception e) {
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Loads and renders once per created view; settv only appends, so calling listdata again
        // on the same view would add a second copy of the text.
        listdata();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rebuilds ticketlist from the employee's work file, or from GlobalVariable's in-memory
     * records when that file doesn't exist, then renders it with settv. Each sale record is
     * route_id;route_name;ticket_name;price and either opens a new entry or adds one to the count
     * and its price to the total of the matching entry. Any exception, such as a line with fewer
     * than four fields or a non-numeric price met while merging, is logged and stops the load,
     * leaving the entries gathered so far unsorted; settv still runs.
     */
    public void listdata() {
        String path = globalVariable.getSdpath() + "/Ticket/Work/";
        File worktxt = new File(path, globalVariable.getEmpID() + ".txt");
        BufferedReader br = null;
        try {
            // Cleared up front so a repeated call doesn't double the counts.
            ticketlist.clear();
            if (worktxt.exists()) {
                br = new BufferedReader(new FileReader(worktxt));
                String s1;
                int s1count = 0;
                while ((s1 = br.readLine()) != null) {
                    // Reset for every line; set false once the record merges into an existing
                    // entry.
                    boolean isnew = true;
                    s1count++;
                    if (s1count == 1) {
                        // First line holds login time and work shift
                        logintime = s1.split(";")[0];
                        workset = s1.split(";")[1];
                    } else {
                        // Each field re-splits the whole line; fewer than four fields throws
                        // ArrayIndexOutOfBoundsException and the load ends in the catch below.
                        String route_id = s1.split(";")[0];
                        String route_name = s1.split(";")[1];
                        String ticket_name = s1.split(";")[2];
                        String price = s1.split(";")[3];
                        // The first record starts the list with count 1 and its own price as the
                        // running total.
                        if (ticketlist.isEmpty()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("route_id", route_id);
                            map.put("route_name", route_name);
                            map.put("ticket_name", ticket_name);
                            map.put("count", "1");
                            map.put("price", price);
                            ticketlist.add(map);
                        } else {
                            // Scans every entry without breaking; because a new entry is added
                            // only when none matches, at most one entry can match a record.
                            for (int i = 0; i < ticketlist.size(); i++) {
                                if (route_name.equals(ticketlist.get(i).get("route_name"))) {
                                    if (route_id.equals(ticketlist.get(i).get("route_id"))) {
                                        if (ticket_name.equals(ticketlist.get(i).get("ticket_name"))) {
                                            isnew = false;
                                            HashMap<String, String> map = new HashMap<>();
                                            map.put("route_id", route_id);
                                            map.put("route_name", route_name);
                                            map.put("ticket_name", ticket_name);
                                            // Example: two records A1;R;全票;30 end as count 2 and
                                            // price 60. The entry's map is replaced with a new
                                            // one, not edited.
                                            map.put("count", String.valueOf(Integer.valueOf(ticketlist.get(i).get("count")) + 1));
                                            map.put("price", String.valueOf(Integer.valueOf(ticketlist.get(i).get("price")) + Integer.valueOf(price)));
                                            ticketlist.set(i, map);
                                        }
                                    }
                                }
                            }
                            // No entry matched, so the record opens its own entry with count 1.
                            if (isnew) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("route_id", route_id);
                                map.put("route_name", route_name);
                                map.put("ticket_name", ticket_name);
                                map.put("count", "1");
                                map.put("price", price);
                                ticketlist.add(map);
                            }
                        }
                    }
                }
                // Closed here on success; the finally block closes it again, which has no effect
                // on an already closed reader.
                br.close();
            } else {
                // Without a work file the header values and records come from GlobalVariable;
                // these records have no header line, so every element is a sale record.
                logintime = globalVariable.getLogintime();
                workset = globalVariable.getWorkset();
                list = globalVariable.getTicketlist();
                if (!list.isEmpty()) {
                    for (int l = 0; l < list.size(); l++) {
                        boolean isnew = true;
                        String route_id = list.get(l).split(";")[0];
                        String route_name = list.get(l).split(";")[1];
                        String ticket_name = list.get(l).split(";")[2];
                        String price = list.get(l).split(";")[3];
                        if (ticketlist.isEmpty()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("route_id", route_id);
                            map.put("route_name", route_name);
                            map.put("ticket_name", ticket_name);
                            map.put("count", "1");
                            map.put("price", price);
                            ticketlist.add(map);
                        } else {
                            for (int i = 0; i < ticketlist.size(); i++) {
                                // As in the file branch, lines merge only when route_name,
                                // route_id and ticket_name all match.
                                if (route_name.equals(ticketlist.get(i).get("route_name")) && route_id.equals(ticketlist.get(i).get("route_id")) && ticket_name.equals(ticketlist.get(i).get("ticket_name"))) {
                                    isnew = false;
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("route_id", route_id);
                                    map.put("route_name", route_name);
                                    map.put("ticket_name", ticket_name);
                                    map.put("count", String.valueOf(Integer.valueOf(ticketlist.get(i).get("count")) + 1));
                                    map.put("price", String.valueOf(Integer.valueOf(ticketlist.get(i).get("price")) + Integer.valueOf(price)));
                                    ticketlist.set(i, map);
                                }
                            }
                            if (isnew) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("route_id", route_id);
                                map.put("route_name", route_name);
                                map.put("ticket_name", ticket_name);
                                map.put("count", "1");
                                map.put("price", price);
                                ticketlist.add(map);
                            }
                        }
                    }
                }
            }
            // Two sorts, and Collections.sort is stable: sorting by ticket_name first and by
            // route_id last leaves the list ordered by route_id, with ticket_name order kept among
            // equal ids.
            Collections.sort(ticketlist, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                    return one.get("ticket_name").compareTo(other.get("ticket_name"));
                }
            });
            // Comparison is on strings, so route_id "10" sorts before "9"; route_name is not a
            // sort key.
            Collections.sort(ticketlist, new Comparator<HashMap<String, String>>() {
                public int compare(HashMap<String, String> one, HashMap<String, String> other) {
                    return one.get("route_id").compareTo(other.get("route_id"));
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
        // Runs even when loading failed, so the screen shows whatever was merged, or just a zero
        // grand total.
        settv();
    }

    /**
     * Writes the summary into three TextViews, appending one line to each per row so the name,
     * count and amount columns stay aligned. Rows come in route groups (a header of route_id plus
     * route_name, then one row per ticket_name), then per-type totals over all routes, then the
     * shift grand total. It only appends and never clears.
     */
    public void settv() {
        String nowroutename = "", nowrouteid = "";
        // Totals per ticket name, indexed in the fixed order 全票, 半票, 優待票, 來回票, 學生票, 回數票, 退票, 補票;
        // other names show in route groups but stay out of these totals and the grand total.
        int[] type = new int[8];
        int[] money = new int[8];
        Arrays.fill(type, 0);
        Arrays.fill(money, 0);
        // Entries visited minus those named 退票; it only decides whether a route header gets a
        // blank line before it.
        int count = 0;
        int nowticketno=0;
        int nowmoney=0;
        if (!ticketlist.isEmpty()) {
            for (int i = 0; i < ticketlist.size(); i++) {
                count++;
                Log.d("debug", ticketlist.get(i) + "");
                // Same route as the previous entry, so only a ticket row. Entries named 退票 never
                // get a row in a route group, though they still go into the type totals below.
                if (nowroutename.equals(ticketlist.get(i).get("route_name")) && nowrouteid.equals(ticketlist.get(i).get("route_id"))) {
                    if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                        tvroute.append(ticketlist.get(i).get("ticket_name") + "\n");
                        tvcount.append(ticketlist.get(i).get("count") + "\n");
                        tvmoney.append(ticketlist.get(i).get("price") + "\n");
                    } else {
                        count--;
                    }
                } else {
                    // count is 1 only for the first counted entry, whose header needs no blank
                    // separator. Example: if the first entry is named 退票, count drops back to 0,
                    // so the next route's header also gets no blank line.
                    if(count==1){
                        tvroute.append(ticketlist.get(i).get("route_id") +ticketlist.get(i).get("route_name")+"\n" );
                        tvcount.append("張數" + "\n");
                        tvmoney.append("金額" + "\n");
                    }else {
                        tvroute.append("\n");
                        tvcount.append("\n");
                        tvmoney.append("\n");
                        tvroute.append(ticketlist.get(i).get("route_id") +ticketlist.get(i).get("route_name")+"\n" );
                        tvcount.append("張數" + "\n");
                        tvmoney.append("金額" + "\n");
                    }
                    if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                        tvroute.append(ticketlist.get(i).get("ticket_name") + "\n" );
                        tvcount.append(ticketlist.get(i).get("count") + "\n");
                        tvmoney.append(ticketlist.get(i).get("price") + "\n");
                    } else {
                        count--;
                    }
                }
                // Stored after the row is written so the next entry can tell whether it starts a
                // new route group.
                nowroutename = ticketlist.get(i).get("route_name");
                nowrouteid = ticketlist.get(i).get("route_id");

                // Tallies run for every entry, 退票 included, whichever display branch it took
                // above.
                if (ticketlist.get(i).get("ticket_name").equals("全票")) {
                    type[0] = type[0] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[0] = money[0] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("半票")) {
                    type[1] = type[1] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[1] = money[1] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("優待票")) {
                    type[2] = type[2] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[2] = money[2] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("來回票")) {
                    type[3] = type[3] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[3] = money[3] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("學生票")) {
                    type[4] = type[4] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[4] = money[4] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("回數票")) {
                    type[5] = type[5] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[5] = money[5] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("退票")) {
                    type[6] = type[6] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[6] = money[6] + Integer.valueOf(ticketlist.get(i).get("price"));
                } else if (ticketlist.get(i).get("ticket_name").equals("補票")) {
                    type[7] = type[7] + Integer.valueOf(ticketlist.get(i).get("count"));
                    money[7] = money[7] + Integer.valueOf(ticketlist.get(i).get("price"));
                }
            }
            // After all route groups comes the per-type totals block; a type with a zero count is
            // left out.
            tvroute.append("\n");
            tvcount.append("\n");
            tvmoney.append("\n");
            tvroute.append("營收總額"+ "\n");
            tvcount.append("張數"+ "\n");
            tvmoney.append("金額"+ "\n");
            if (type[0] != 0) {
                tvroute.append("全票"+"\n");
                tvcount.append(type[0]+"\n");
                tvmoney.append(money[0]+"\n");
                nowticketno=nowticketno+type[0];
                nowmoney=nowmoney+money[0];
            }
            if (type[1] != 0) {
                tvroute.append("半票"+"\n");
                tvcount.append(type[1]+"\n");
                tvmoney.append(money[1]+"\n");
                nowticketno=nowticketno+type[1];
                nowmoney=nowmoney+money[1];
            }
            if (type[2] != 0) {
                tvroute.append("優待票"+"\n");
                tvcount.append(type[2]+"\n");
                tvmoney.append(money[2]+"\n");
                nowticketno=nowticketno+type[2];
                nowmoney=nowmoney+money[2];
            }
            if (type[3] != 0) {
                tvroute.append("來回票"+"\n");
                tvcount.append(type[3]+"\n");
                tvmoney.append(money[3]+"\n");
                nowticketno=nowticketno+type[3];
                nowmoney=nowmoney+money[3];
            }
            if (type[4] != 0) {
                tvroute.append("學生票"+"\n");
                tvcount.append(type[4]+"\n");
                tvmoney.append(money[4]+"\n");
                nowticketno=nowticketno+type[4];
                nowmoney=nowmoney+money[4];
            }
            if (type[5] != 0) {
                tvroute.append("回數票"+"\n");
                tvcount.append(type[5]+"\n");
                tvmoney.append(money[5]+"\n");
                nowticketno=nowticketno+type[5];
                nowmoney=nowmoney+money[5];
            }
            // 退票's count is subtracted from the ticket total while its amount is added as stored.
            // Example: 全票 with 5 tickets and 150, plus 退票 with 1 ticket and amount m, give a grand
            // total of 4 tickets and 150 + m.
            if (type[6] != 0) {
                tvroute.append("退票"+"\n");
                tvcount.append(type[6]+"\n");
                tvmoney.append(money[6]+"\n");
                nowticketno=nowticketno-type[6];
                nowmoney=nowmoney+money[6];
            }
            if (type[7] != 0) {
                tvroute.append("補票"+"\n");
                tvcount.append(type[7]+"\n");
                tvmoney.append(money[7]+"\n");
                nowticketno=nowticketno+type[7];
                nowmoney=nowmoney+money[7];
            }
            tvroute.append("\n");
            tvcount.append("\n");
            tvmoney.append("\n");
        }
        // Outside the if, so an empty list still shows a grand total of 0 tickets and 0.
        tvroute.append("當班總營收"+"\n");
        tvcount.append(nowticketno+"\n");
        tvmoney.append(nowmoney+"\n");
    }

    /**
     * Prints the same summary as settv on the receipt printer, after a header with login time, the
     * given handover time, machine number, employee and shift. Layout differs from settv: a route
     * group shows route_name on its own line and route_id in the column-label row, and each row is
     * laid out by space. Any exception is logged and ends printing before CutPaper, so the paper
     * isn't cut.
     */
    public void printticket(String ticket_time) {
        try {
            String nowroutename = "", nowrouteid = "";
            int[] type = new int[8];
            int[] money = new int[8];
            Arrays.fill(type, 0);
            Arrays.fill(money, 0);
            int count = 0;
            int nowticketno=0;
            int nowmoney=0;

            Print.PrintText("範例交通" + "\n", 1, 2, 17);
            Print.PrintText("當班時間: " + logintime + "\n");
            Print.PrintText("交班時間: " + ticket_time + "\n");
            Print.PrintText(globalVariable.getMachine_no()+"\n");
            Print.PrintText("售票員: " + globalVariable.getEmpID() +globalVariable.getEmpname()+ "\n");
            Print.PrintText("當班班別: " + workset + "\n\n");
            if (!ticketlist.isEmpty()) {
                for (int i = 0; i < ticketlist.size(); i++) {
                    count++;
                    // Same grouping, 退票 skipping and blank-line rule as settv.
                    if (nowroutename.equals(ticketlist.get(i).get("route_name")) && nowrouteid.equals(ticketlist.get(i).get("route_id"))) {
                        if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                            Print.PrintText(space(ticketlist.get(i).get("ticket_name"), ticketlist.get(i).get("count"), ticketlist.get(i).get("price")) + "\n" );
                        } else {
                            count--;
                        }
                    } else {
                        if(count==1){
                            Print.PrintText(ticketlist.get(i).get("route_name") + "\n");
                            Print.PrintText(space(ticketlist.get(i).get("route_id"), "張數", "金額") + "\n");
                        }else {
                            Print.PrintText("\n");
                            Print.PrintText(ticketlist.get(i).get("route_name") + "\n");
                            Print.PrintText(space(ticketlist.get(i).get("route_id"), "張數", "金額") + "\n");
                        }
                        if (!ticketlist.get(i).get("ticket_name").equals("退票")) {
                            Print.PrintText(space(ticketlist.get(i).get("ticket_name"), ticketlist.get(i).get("count"), ticketlist.get(i).get("price")) + "\n");
                        } else {
                            count--;
                        }
                    }
                    nowroutename = ticketlist.get(i).get("route_name");
                    nowrouteid = ticketlist.get(i).get("route_id");

                    if (ticketlist.get(i).get("ticket_name").equals("全票")) {
                        type[0] = type[0] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[0] = money[0] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("半票")) {
                        type[1] = type[1] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[1] = money[1] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("優待票")) {
                        type[2] = type[2] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[2] = money[2] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("來回票")) {
                        type[3] = type[3] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[3] = money[3] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("學生票")) {
                        type[4] = type[4] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[4] = money[4] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("回數票")) {
                        type[5] = type[5] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[5] = money[5] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("退票")) {
                        type[6] = type[6] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[6] = money[6] + Integer.valueOf(ticketlist.get(i).get("price"));
                    } else if (ticketlist.get(i).get("ticket_name").equals("補票")) {
                        type[7] = type[7] + Integer.valueOf(ticketlist.get(i).get("count"));
                        money[7] = money[7] + Integer.valueOf(ticketlist.get(i).get("price"));
                    }
                }
                Print.PrintText("\n");

                // The totals block keeps settv's order and leaves out zero counts the same way.
                Print.PrintText(space("營收總額", "張數", "金額") + "\n");
                if (type[0] != 0) {
                    Print.PrintText(space("全票", type[0]+"", money[0]+"") +"\n");
                    nowticketno=nowticketno+type[0];
                    nowmoney=nowmoney+money[0];
                }
                if (type[1] != 0) {
                    Print.PrintText(space("半票", type[1] + "", money[1] + "") + "\n");
                    nowticketno=nowticketno+type[1];
                    nowmoney=nowmoney+money[1];
                }
                if (type[2] != 0) {
                    Print.PrintText(space("優待票", type[2] + "", money[2] + "") + "\n");
                    nowticketno=nowticketno+type[2];
                    nowmoney=nowmoney+money[2];
                }
                if (type[3] != 0) {
                    Print.PrintText(space("來回票", type[3] + "", money[3] + "") + "\n");
                    nowticketno=nowticketno+type[3];
                    nowmoney=nowmoney+money[3];
                }
                if (type[4] != 0) {
                    Print.PrintText(space("學生票", type[4] + "", money[4] + "") + "\n");
                    nowticketno=nowticketno+type[4];
                    nowmoney=nowmoney+money[4];
                }
                if (type[5] != 0) {
                    Print.PrintText(space("回數票", type[5] + "", money[5] + "") + "\n");
                    nowticketno=nowticketno+type[5];
                    nowmoney=nowmoney+money[5];
                }
                if (type[6] != 0) {
                    Print.PrintText(space("退票", type[6] + "", money[6] + "") + "\n");
                    // As in settv, 退票 lowers the ticket total while its stored amount is added.
                    nowticketno=nowticketno-type[6];
                    nowmoney=nowmoney+money[6];
                }
                if (type[7] != 0) {
                    Print.PrintText(space("補票", type[7] + "", money[7] + "") + "\n");
                    nowticketno=nowticketno+type[7];
                    nowmoney=nowmoney+money[7];
                }
            }
            // Printed even when the list is empty, then the paper is cut.
            Print.PrintText("\n");
            Print.PrintText(space("當班總營收", nowticketno + "", nowmoney + "") + "\n");
            Print.CutPaper(1, 2);
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    // Lays out three columns in a 33-byte BIG5 line: left-aligned, right-aligned ending at 17, right-aligned ending at 30
    public String space(String data1, String data2, String data3) {
        // Stays empty if encoding fails or a column runs off the 33-byte line: data1 over 33
        // bytes, data2 over 18 bytes (17 - j goes negative) or data3 over 31 bytes. The caller
        // then prints only the newline.
        String a = "";
        // Starts as all spaces so unwritten positions pad the columns; positions 31 and 32 are
        // never written and stay blank.
        byte senddata[] = new byte[33];
        Arrays.fill(senddata, (byte) ' ');
        try {
            byte by1[] = data1.getBytes("BIG5");
            byte by2[] = data2.getBytes("BIG5");
            byte by3[] = data3.getBytes("BIG5");
            // Columns are written left to right, so a long data1 is overwritten where it reaches
            // the second or third column. Example: space("全票", "5", "150") puts the two 2-byte
            // BIG5 characters at 0–3, 5 at 17 and 150 at 28–30.
            for (int j = 0; j < by1.length; j++) {
                senddata[j] = by1[j];
            }
            for (int j = 0; j < by2.length; j++) {
                // Copies from the last byte backwards so data2 ends exactly at position 17.
                senddata[17 - j] = by2[by2.length - j - 1];
            }
            for (int j = 0; j < by3.length; j++) {
                senddata[30 - j] = by3[by3.length - j - 1];
            }
            // Decoded with the same charset so BIG5 two-byte characters come back intact unless an
            // overlapping column split them.
            a = new String(senddata, "BIG5");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return a;
    }

    /**
     * A 4x5 color matrix that subtracts 50 from red, green and blue on the 0–255 scale and leaves
     * alpha alone, darkening the pressed button.
     */
    private final static float[] BUTTON_PRESSED = new float[]{1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0, 1, 0, -50, 0, 0, 0, 1, 0};

    /**
     * Identity matrix, so colors are unchanged and the released button looks as before.
     */
    private final static float[] BUTTON_RELEASED = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};

    /**
     * A single static listener shared by all three buttons; it changes the filter on whichever
     * view was touched, and only ACTION_DOWN and ACTION_UP change it.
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
            // Leaving the event unconsumed lets the button still handle its click.
            return false;
        }
    };

    /**
     * Static, so no fragment instance is needed; it replaces any touch listener the view already
     * had.
     */
    public static void setButtonStateChangeListener(View v) {
        v.setOnTouchListener(touchListener);
    }

    /**
     * Waiting for the printer and sending the receipt happen here, off the UI thread; each button
     * press creates and starts a new instance.
     */
    public class printthread extends Thread {
        /**
         * Handover time as formatted by sdFormat at the button press.
         */
        public String ticket_time = "";
        // whether this print logs out, as the button that started it asked
        final boolean logout = islogout;

        public printthread(String s) {
            ticket_time = s;
        }

        @Override
        public void run() {
            // Does nothing, since this thread was created without a Runnable target.
            super.run();
            try {
                // Port value 1: if the printer flag is clear, ask GlobalVariable to reconnect over
                // USB and poll the flag; any other value queries the printer's real-time status
                // directly.
                if (globalVariable.getPrinterport() == 1) {
                    if (!globalVariable.isHaveprinter()) {
                        globalVariable.connectUSB();
                        globalVariable.writelog("售票印表機出問題");
                        int a = 0;
                        boolean connected = false;
                        // Checks the flag four times (a from 0 to 3), sleeping 100 ms after each
                        // check, so it waits about 400 ms at most before logging the timeout.
                        do {
                            if (globalVariable.isHaveprinter()) {
                                connected = true;
                                break;
                            }
                            a = a + 1;
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (a <= 3);
                        if (!connected) {
                            globalVariable.writelog("售票印表機timeout");
                        }
                    }
                } else {
                    // A non-empty status reply counts as a present printer; the flag is updated
                    // either way, so each press checks again.
                    byte[] status = Print.GetRealTimeStatus((byte) 1);
                    if (status.length > 0) {
                        globalVariable.setHaveprinter(true);
                    } else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("售票印表機timeout");
                        Log.d("debug", "售票印表機timeout");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            try {
                // Whatever the port, this flag decides the outcome: print when set, otherwise
                // notify the host.
                if (globalVariable.isHaveprinter()) {
                    printticket(ticket_time);
                } else {
                    // printcallback makes ckprint fire only once; later failed prints stay silent
                    // until something else clears the flag.
                    if (!globalVariable.isPrintcallback()) {
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariable.writeexception(e);
            }
            // Logout happens whether or not printing succeeded.
            if (logout) {
                // Called on this background thread, not the UI thread.
                callBackValue.logout();
            }
        }
    }
}

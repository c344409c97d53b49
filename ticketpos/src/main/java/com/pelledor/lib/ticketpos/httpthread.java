/*
 * Talks over HTTP to the ticketing server for a point-of-sale device: each public verb starts a
 * short-lived thread that calls a matching get or post method, which builds its URL from the
 * server IP held by GlobalVariable, sends or fetches JSON, and reports back through CallBackValue
 * on that worker thread. Fare, seller and station lists are mirrored into local SQLite tables by
 * wiping a table and then inserting every element of the reply. Sales, cancels, logins, logouts
 * and station changes that do not go through are queued on disk instead: sales and cancels as
 * fixed 46-byte binary records in day-named .dat files, the others as semicolon-joined text lines
 * in temp.txt. All disk queueing goes through one shared lock, and a status thread reports device
 * totals every 30 seconds without end.
 */
package com.pelledor.lib.ticketpos;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no connection between calls: every request opens its own HttpURLConnection, so the only
 * state shared by the worker threads is the database helper, the two date formats, the lock and
 * whatever they read from or write to GlobalVariable.
 */
public class httpthread {
    /**
     * Opened for writing by the table refresh and insert helpers; the delete helpers close the
     * handle they get from it.
     */
    private DBHelper DH = null;
    Context context;
    GlobalVariable globalVariable;
    /**
     * The same object as context, cast in the constructor; every result callback in this class
     * runs on the worker thread that made the request, not on the thread that started it.
     */
    CallBackValue callBackValue;
    /**
     * Formats the status_date sent with each device status report.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Yields the eight-digit day stamp that names the queue and backup .dat files, so all records
     * saved on one calendar day share one file per folder.
     */
    SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");
    String apiurl = ":20130/api/TicketingSystem/";

    /**
     * The context must implement CallBackValue and its application context must be the
     * GlobalVariable subclass; otherwise a cast here throws ClassCastException and no instance is
     * made.
     */
    public httpthread(Context c) {
        context = c;
        DH = new DBHelper(context);
        callBackValue = (CallBackValue) context;
        globalVariable = (GlobalVariable) context.getApplicationContext();
    }

    /**
     * Returns at once; the download runs on a new thread that nothing keeps a handle to, so a
     * second call starts a second download alongside the first.
     */
    public void ticket() {
        ticketthread ticketthread = new ticketthread();
        ticketthread.start();
    }

    /**
     * This and the other small Thread subclasses below only forward their captured arguments to
     * the matching blocking method; code already off the UI thread can call that method directly.
     */
    public class ticketthread extends Thread {
        @Override
        public void run() {
            super.run();
            getticket();
        }
    }

    /**
     * Downloads the fare list and replaces the local Ticket table with it. The body must be a JSON
     * array; if its first element has a ReturnCode key the reply is taken as an error and only
     * logged, leaving the old table and the ticket flag as they were. Otherwise the table is
     * wiped, each element is inserted, and the flag is set. Any failure, an empty body included,
     * is logged and swallowed.
     */
    public void getticket() {
        try {
            // The server IP is read on every request, so a new value in GlobalVariable takes
            // effect on the next call.
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "TicketFare");
            globalVariable.writelog("TicketFare ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Both limits are 5 seconds: a server that does not accept the connection, or that
            // stops sending, fails the request after that long.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            // getResponseCode sends the request and waits for the status; for statuses of 400 and
            // up, getInputStream on the next line throws IOException, so such replies end in the
            // catch block.
            globalVariable.writelog("TicketFare " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                String result = "";
                // Only the last line survives this loop, so the whole JSON array must arrive on
                // the final line; an empty body leaves result empty and the JSONArray parse below
                // throws.
                while ((line = reader.readLine()) != null) {
                    result = line;
                }
                JSONArray jsonArray = new JSONArray(result);
                // Element 0 is only read to tell an error reply from data; an empty array makes
                // get(0) throw, so an empty list never clears the table.
                JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                if (jz.has("ReturnCode")) {
                    globalVariable.writelog("TicketFare " + result);
                } else {
                    // The wipe comes before any insert, and a row that fails to insert is skipped
                    // alone, so one bad row leaves the table short by that row while the flag is
                    // still set.
                    deleteAllTicket();
                    globalVariable.writelog("addticket ");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jz1 = new JSONObject(jsonArray.get(i).toString());
                        addticket(jz1);
                    }
                    // Set only after the loop, so code waiting on this flag sees it once every row
                    // has been tried.
                    globalVariable.setTicketok(true);
                }
            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    public void person() {
        personthread personthread = new personthread();
        personthread.start();
    }

    public class personthread extends Thread {
        @Override
        public void run() {
            super.run();
            getperson();
        }
    }

    /**
     * Same download-and-replace flow as getticket, for sellers: an error reply is only logged, a
     * data reply wipes Person, inserts each seller and sets the person flag.
     */
    public void getperson() {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "AllSeller");
            globalVariable.writelog("AllSeller ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            globalVariable.writelog("AllSeller " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    result = line;
                }

                JSONArray jsonArray = new JSONArray(result);
                JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                if (jz.has("ReturnCode")) {
                    globalVariable.writelog("AllSeller " + result);
                } else {
                    // Each row keeps a seller's id, name and password; addpersion maps the JSON id
                    // into the empid column.
                    deleteAllpersion();
                    globalVariable.writelog("addpersion ");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jz1 = new JSONObject(jsonArray.get(i).toString());
                        addpersion(jz1);
                    }
                    globalVariable.setPersonok(true);
                }
            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    public void station() {
        stationthread stationthread = new stationthread();
        stationthread.start();
    }

    public class stationthread extends Thread {
        @Override
        public void run() {
            super.run();
            getstation();
        }
    }

    /**
     * Same download-and-replace flow for stations, ending with the station flag being set.
     */
    public void getstation() {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "StationsAvail");
            globalVariable.writelog("StationsAvail ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            globalVariable.writelog("StationsAvail " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    result = line;
                }

                JSONArray jsonArray = new JSONArray(result);
                JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                if (jz.has("ReturnCode")) {
                    globalVariable.writelog("StationsAvail " + result);
                } else {
                    deleteAllstation();
                    globalVariable.writelog("addstation ");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jz1 = new JSONObject(jsonArray.get(i).toString());
                        addstation(jz1);
                    }
                    globalVariable.setStationok(true);
                }
            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * The arguments are captured by the thread when it is built, so the request uses the values
     * passed here.
     */
    public void login(String empid, String password, String logintime) {
        loginthread loginthread = new loginthread(empid, password, logintime);
        loginthread.start();
    }

    public class loginthread extends Thread {
        String id, pw, time;

        public loginthread(String empid, String password, String logintime) {
            id = empid;
            pw = password;
            time = logintime;
        }

        @Override
        public void run() {
            super.run();
            postlogin(id, pw, time);
        }
    }

    /**
     * Posts id, password and login time as one JSON object and reports through loginmesg. A reply
     * with a ReturnCode goes to the callback as is; a non-200 status or any exception gives
     * loginmesg(null). The login is queued as a Login text record on a non-200 status, a
     * ReturnCode of -1, a reply without ReturnCode, or an exception. The return value is always 0.
     */
    public int postlogin(String id, String pw, String logintime) {
        // keeps the failed login from being queued twice
        boolean issaveunupdata = false;
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "Login");
            globalVariable.writelog("Login ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("password", pw);
            jsonObject.put("login_time", logintime);
            // try-with-resources closes the body stream, which completes the request body before
            // the status is read below.
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("Login " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // Called before the status check, so for a status of 400 or more this throws and the
            // catch block does the queuing and the null callback.
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The record is the four values joined by semicolons, so a value that itself holds
                // a semicolon changes the field count of the line.
                saveunupload("Login;" + id + ";" + pw + ";" + logintime);
                // Set right after queuing and ahead of the callback, so an exception thrown by
                // loginmesg reaches a catch block that knows the record is already on disk.
                issaveunupdata = true;
                callBackValue.loginmesg(null);
            } else {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        // Every reply line goes to the app log and to logcat, though only the last
                        // one is parsed.
                        globalVariable.writelog("Login " + line);
                        Log.d("TicketPos", "postlogin " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    // Any ReturnCode value reaches the callback; only the value -1 also queues the
                    // login for a later retry.
                    if (jz.has("ReturnCode")) {
                        callBackValue.loginmesg(jz);
                        if (jz.get("ReturnCode").toString().equals("-1")) {
                            globalVariable.writelog("Login " + id + ";" + logintime);
                            saveunupload("Login;" + id + ";" + pw + ";" + logintime);
                        }
                    } else {
                        // A reply without ReturnCode gets no callback, only this log line and the
                        // queuing.
                        globalVariable.writelog("Login " + id + ";" + logintime);
                        saveunupload("Login;" + id + ";" + pw + ";" + logintime);
                    }
                }
            }

        } catch (Exception e) {
            globalVariable.writeexception(e);
            if (!issaveunupdata) {
                saveunupload("Login;" + id + ";" + pw + ";" + logintime);
            }
            // Whatever step threw, the caller always gets a null answer for the failed login.
            callBackValue.loginmesg(null);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each call starts another loop that never ends and posts alongside any loop already running.
     */
    public void status() {
        statusthread statusthread = new statusthread();
        statusthread.start();
    }

    /**
     * Every 30 seconds posts the device status when GlobalVariable reports a connection. The
     * status value counts missed reports: it goes back to 0 only when the server answers
     * ReturnCode 1, and rises by one after any other answer, any failure, or a pass with no
     * connection. Example: three offline passes and then a good post give 1, 2, 3, then 0.
     */
    public class statusthread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                if (globalVariable.isConnect()) {
                    int status = postdevicestatus();
                    if (status == 1) {
                        globalVariable.setStatus(0);
                    } else {
                        globalVariable.setStatus(globalVariable.getStatus() + 1);
                    }
                } else {
                    globalVariable.setStatus(globalVariable.getStatus() + 1);
                }
                try {
                    // An interrupt lands here, is logged, and the loop carries on, so interrupting
                    // this thread does not stop it.
                    Thread.sleep(30000);
                } catch (Exception e) {
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        }
    }

    /**
     * Posts the machine number, station, seller, day totals and version, and returns the
     * ReturnCode of the first reply element as an int. It returns 0 when anything fails, including
     * a missing ReturnCode or one that is not an integer; the status loop counts every value other
     * than 1 as a miss.
     */
    public int postdevicestatus() {
        Date date = new Date();
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "MachineStatus");
            globalVariable.writelog("MachineStatus ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("machine_no", globalVariable.getMachine_no());
            // The Date was taken on entry, so the timestamp marks when the report was built,
            // formatted by sdFormat.
            jsonObject.put("status_date", sdFormat.format(date));
            jsonObject.put("sta_id", globalVariable.getSta_id());
            jsonObject.put("seller_id", globalVariable.getEmpID());
            jsonObject.put("ticket_amount", globalVariable.getDaytotalticket());
            jsonObject.put("ticket_money", globalVariable.getDaytotalmoney());
            jsonObject.put("soft_version", "V" + globalVariable.getVersion());
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("MachineStatus " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    globalVariable.writelog("MachineStatus " + line);
                    result = line;
                }
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                // For a -1 reply the body that was sent is logged as well, so the refused totals
                // can be read back from the log.
                if (jz.get("ReturnCode").toString().equals("-1")) {
                    globalVariable.writelog("MachineStatus " + jsonObject);
                }
                // Integer.valueOf throws for a non-numeric code; that lands in the catch block and
                // the method returns 0.
                return Integer.valueOf(jz.get("ReturnCode").toString());

            }

        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * addr is put into the query string as given, without URL encoding.
     */
    public void devicestation(String addr) {
        devicestationthread devicestationthread = new devicestationthread(addr);
        devicestationthread.start();

    }

    public class devicestationthread extends Thread {
        String addr;

        public devicestationthread(String addr) {
            this.addr = addr;
        }

        @Override
        public void run() {
            super.run();
            getdevicestation(addr);
        }
    }

    /**
     * Looks up this device by the id in addr and copies its machine number, station id, station
     * name and agency flag into GlobalVariable. An error reply with a ReturnCode leaves those
     * values as they were. The connect-server flag is set once any reply was parsed, data or
     * error, and stays unset when the request or parse throws.
     */
    public void getdevicestation(String addr) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "MachineDetails?id=" + addr);
            globalVariable.writelog("getdevicestation " + url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            globalVariable.writelog("getdevicestation " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String line = "";
                String result = "";
                while ((line = reader.readLine()) != null) {
                    globalVariable.writelog("getdevicestation " + line);
                    result = line;
                }
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                if (jz.has("ReturnCode")) {
                    if (jz.get("ReturnCode").toString().equals("-1")) {
                    }
                } else {

                    // Every pass reads from jz, the first element, so the values set are those of
                    // element 0 however many elements arrive.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        globalVariable.setMachine_no(jz.get("machine_no").toString());
                        globalVariable.setSta_id(jz.get("sta_id").toString());
                        globalVariable.setStation_name(jz.get("station_name").toString());
                        // The cast needs a JSON boolean; a value such as the string "true" throws
                        // ClassCastException, which also skips setConnectserver below.
                        globalVariable.setAgency((Boolean) jz.get("agency"));
                    }
                }
                globalVariable.setConnectserver(true);
            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    public void ticketquery(String ticket_id) {
        ticketquerythread ticketquerythread = new ticketquerythread(ticket_id);
        ticketquerythread.start();
    }

    public class ticketquerythread extends Thread {
        String id;

        public ticketquerythread(String ticket_id) {
            id = ticket_id;
        }

        @Override
        public void run() {
            super.run();
            getticketquery(id);
        }
    }

    /**
     * Fetches one ticket by id and always answers through querymesg: with the first reply element
     * on a 200 status, and with null on any other status or any exception. A reply carrying a
     * ReturnCode is still passed on as data, so the callback must look for that key itself.
     */
    public void getticketquery(String ticket_id) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "TicketQuery?ticket_id=" + ticket_id);
            globalVariable.writelog("getticketquery " + url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.connect();
            globalVariable.writelog("getticketquery " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // The status is checked before getInputStream is touched, so a 4xx or 5xx reply takes
            // this branch rather than the catch block; both give a null result.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callBackValue.querymesg(ticket_id, null);
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("getticketquery " + line);
                        result = line;
                    }

                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    // Only the first element reaches the callback; any further elements are
                    // ignored.
                    callBackValue.querymesg(ticket_id, jz);
                }
            }

        } catch (Exception e) {
            callBackValue.querymesg(ticket_id, null);
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * The thread stores the map reference, not a copy, so the caller must leave the map unchanged
     * until the upload or its queuing has finished.
     */
    public void ticketinsert(String ticket_id, HashMap<String, String> hm, String sta_id, String ticket_time) {
        ticketinsertthread ticketinsertthread = new ticketinsertthread(ticket_id, hm, sta_id, ticket_time);
        ticketinsertthread.start();
    }

    public class ticketinsertthread extends Thread {
        String tid;
        HashMap<String, String> hm;
        String sid, ttime;

        public ticketinsertthread(String ticket_id, HashMap<String, String> hashMap, String sta_id, String ticket_time) {
            tid = ticket_id;
            hm = hashMap;
            sid = sta_id;
            ttime = ticket_time;
        }

        @Override
        public void run() {
            super.run();
            postticketinsert(tid, hm, sid, ttime);
        }
    }


    /**
     * Uploads one sale built from the map plus the ticket id, sale station and sale time. Unless
     * the server answers 200 with a first element whose ReturnCode is "1", the sale goes to the
     * binary queue through saveinsertunupload; no callback is made either way. The map must hold
     * route_id, sta1_id, sta2_id, ticket_type, price, id, machine_no and agency, since the same
     * keys also feed the binary record.
     */
    public void postticketinsert(String ticket_id, HashMap<String, String> hm, String sta_id, String ticket_time) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "TicketInsert");
            globalVariable.writelog("TicketInsert ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            // The endpoint takes an array of sales, here always holding exactly one.
            JSONArray jsonArraycollect = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ticket_id", ticket_id);
            jsonObject.put("route_id", hm.get("route_id"));
            jsonObject.put("sta1_id", hm.get("sta1_id"));
            jsonObject.put("sta2_id", hm.get("sta2_id"));
            jsonObject.put("ticket_type", hm.get("ticket_type"));
            jsonObject.put("price", hm.get("price"));
            jsonObject.put("sale_time", ticket_time);
            jsonObject.put("seller_id", hm.get("id"));
            jsonObject.put("machine_no", hm.get("machine_no"));
            // agency is sent as the string held in the map, whereas the cancel request sends a
            // JSON boolean.
            jsonObject.put("agency", hm.get("agency"));
            jsonObject.put("sale_sta_id", sta_id);
            jsonArraycollect.put(jsonObject);

            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonArraycollect.toString().getBytes("utf-8");
                globalVariable.writelog("TicketInsert" + " sta2_id: " + hm.get("sta2_id"));
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("TicketInsert " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // Checked before getInputStream, so an error status is queued in this branch and does
            // not reach the catch block.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                saveinsertunupload(ticket_id, hm, sta_id, ticket_time);
            } else {


                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("TicketInsert " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    if (jz.has("ReturnCode")) {
                        // Any code other than "1", not only -1, queues the sale.
                        if (!jz.get("ReturnCode").toString().equals("1")) {
                            globalVariable.writelog("TicketInsert " + jsonObject);
                            saveinsertunupload(ticket_id, hm, sta_id, ticket_time);
                        }
                    } else {
                        globalVariable.writelog("TicketInsert " + jsonObject);
                        saveinsertunupload(ticket_id, hm, sta_id, ticket_time);
                    }
                }
            }

        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
            // Queues on every exception, including one thrown while parsing a 200 reply.
            saveinsertunupload(ticket_id, hm, sta_id, ticket_time);
        }
    }

    public void logout(String empid, String logouttime) {
        logoutthread logoutthread = new logoutthread(empid, logouttime);
        logoutthread.start();
    }

    public class logoutthread extends Thread {
        String id, time;

        public logoutthread(String empid, String logouttime) {
            id = empid;
            time = logouttime;
        }

        @Override
        public void run() {
            super.run();
            postlogout(id, time);
        }
    }

    /**
     * Posts the logout and queues it as a Logout;id;time text line on a non-200 status, a
     * ReturnCode of -1, a reply without ReturnCode, or any exception. No callback is made, and the
     * return value is always 0.
     */
    public int postlogout(String id, String logouttime) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "Logout");
            globalVariable.writelog("Logout ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", id);
            jsonObject.put("logout_time", logouttime);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("Logout " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // Read before the status check, so statuses of 400 and up throw here and are queued by
            // the catch block rather than by the branch below.
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                saveunupload("Logout;" + id + ";" + logouttime);
            } else {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("Logout " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    if (jz.has("ReturnCode")) {
                        // Only -1 queues; any other ReturnCode value is taken as done.
                        if (jz.get("ReturnCode").toString().equals("-1")) {
                            globalVariable.writelog("Logout " + jsonObject);
                            saveunupload("Logout;" + id + ";" + logouttime);
                        }
                    } else {
                        globalVariable.writelog("Logout " + jsonObject);
                        saveunupload("Logout;" + id + ";" + logouttime);
                    }
                }
            }

        } catch (Exception e) {
            globalVariable.writeexception(e);
            saveunupload("Logout;" + id + ";" + logouttime);
            e.printStackTrace();
        }
        return 0;
    }

    public void ticketcancel(JSONObject jsonObject, String ticket_id, String time, String empid, String machine_no, String sta_id, boolean agency, String price) {
        ticketcancelthread ticketcancelthread = new ticketcancelthread(jsonObject, ticket_id, time, empid, machine_no, sta_id, agency, price);
        ticketcancelthread.start();
    }

    public class ticketcancelthread extends Thread {
        String tid, time, emp, no, sid, price;
        boolean agency;
        JSONObject jsonObject;

        public ticketcancelthread(JSONObject jsonObject, String ticket_id, String time, String empid, String machine_no, String sta_id, boolean agency, String price) {
            tid = ticket_id;
            this.time = time;
            emp = empid;
            no = machine_no;
            sid = sta_id;
            this.agency = agency;
            this.price = price;
            this.jsonObject = jsonObject;
        }

        @Override
        public void run() {
            super.run();
            postticketcancel(jsonObject, tid, time, emp, no, sid, agency, price);
        }
    }

    /**
     * Posts a cancel for one ticket and answers through cancel(reply, j, time, ticket_id), where j
     * is the caller's object handed back untouched. The reply is null whenever the cancel was
     * queued by savecancelunupload: on a non-200 status, a ReturnCode of -1, a reply without
     * ReturnCode, or an exception. Any other ReturnCode first shows the server's ReturnMessage
     * through SendMessageValue, then passes the reply on.
     */
    public int postticketcancel(JSONObject j, String ticket_id, String time, String empid, String machine_no, String sta_id, boolean agency, String price) {
        // keeps the failed cancel from being queued twice
        boolean issaveunupdata = false;
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "TicketCancel");
            globalVariable.writelog("TicketCancel ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ticket_id", ticket_id);
            jsonObject.put("sale_time", time);
            jsonObject.put("seller_id", empid);
            jsonObject.put("machine_no", machine_no);
            // Sent as a JSON boolean, unlike the insert request.
            jsonObject.put("agency", agency);
            jsonObject.put("sale_sta_id", sta_id);
            jsonObject.put("price", price);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("TicketCancel " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // For a status of 400 or more this throws before the branch below, so the catch block
            // queues the cancel and makes the null callback instead.
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                savecancelunupload(ticket_id, time, empid, machine_no, sta_id, agency, price);
                issaveunupdata = true;
                callBackValue.cancel(null, j, time, ticket_id);
            } else {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("TicketCancel " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    if (jz.has("ReturnCode")) {
                        if (jz.get("ReturnCode").toString().equals("-1")) {
                            globalVariable.writelog("TicketCancel " + jsonObject);
                            savecancelunupload(ticket_id, time, empid, machine_no, sta_id, agency, price);
                            // queued, as when the server is not reached
                            callBackValue.cancel(null, j, time, ticket_id);
                        } else {
                            // ReturnMessage must come with any ReturnCode other than -1; if it is
                            // missing, get throws and the catch block queues the cancel and calls
                            // back with null.
                            callBackValue.SendMessageValue(jz.get("ReturnMessage").toString());
                            callBackValue.cancel(jz, j, time, ticket_id);
                        }
                    } else {
                        globalVariable.writelog("TicketCancel " + jsonObject);
                        savecancelunupload(ticket_id, time, empid, machine_no, sta_id, agency, price);
                        callBackValue.cancel(null, j, time, ticket_id);
                    }
                }
            }

        } catch (Exception e) {
            // The callback runs before queuing here, so the caller hears of the failure even when
            // the record cannot then be written.
            callBackValue.cancel(null, j, time, ticket_id);
            globalVariable.writeexception(e);
            if (!issaveunupdata) {
                savecancelunupload(ticket_id, time, empid, machine_no, sta_id, agency, price);
            }
            e.printStackTrace();
        }
        return 0;
    }

    public void machinechangestation(String macaddr, String sta1_id, boolean agency, String empid) {
        machinechangestationthread machinechangestationthread = new machinechangestationthread(macaddr, sta1_id, agency, empid);
        machinechangestationthread.start();
    }

    public class machinechangestationthread extends Thread {
        String mac, emp, sid;
        boolean agency;

        public machinechangestationthread(String macaddr, String sta1_id, boolean agency, String empid) {
            mac = macaddr;
            emp = empid;
            sid = sta1_id;
            this.agency = agency;
        }

        @Override
        public void run() {
            super.run();
            postmachinechangestation(mac, sid, agency, emp);
        }
    }

    /**
     * Asks the server to move the device named by macaddr to station sta1_id with the given agency
     * flag, recording empid as updater. On a non-200 status, a ReturnCode of -1, a reply without
     * ReturnCode or any exception it queues a MachineChangeStation;mac;station;agency;emp text
     * line; any other ReturnCode shows ReturnMessage. It changes nothing in GlobalVariable and
     * always returns 0.
     */
    public int postmachinechangestation(String macaddr, String sta1_id, boolean agency, String empid) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "MachineChangeStation");
            globalVariable.writelog("MachineChangeStation ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", macaddr);
            jsonObject.put("sta_id", sta1_id);
            jsonObject.put("agency", agency);
            jsonObject.put("updater", empid);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("MachineChangeStation " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // agency becomes the text true or false through string concatenation.
                saveunupload("MachineChangeStation;" + macaddr + ";" + sta1_id + ";" + agency + ";" + empid);
            } else {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("MachineChangeStation " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    if (jz.has("ReturnCode")) {
                        if (jz.get("ReturnCode").toString().equals("-1")) {
                            globalVariable.writelog("MachineChangeStation " + jsonObject);
                            saveunupload("MachineChangeStation;" + macaddr + ";" + sta1_id + ";" + agency + ";" + empid);
                        } else {
                            callBackValue.SendMessageValue(jz.get("ReturnMessage").toString());
                        }
                    } else {
                        globalVariable.writelog("MachineChangeStation " + jsonObject);
                        saveunupload("MachineChangeStation;" + macaddr + ";" + sta1_id + ";" + agency + ";" + empid);
                    }
                }
            }


        } catch (Exception e) {
            globalVariable.writeexception(e);
            saveunupload("MachineChangeStation;" + macaddr + ";" + sta1_id + ";" + agency + ";" + empid);
            e.printStackTrace();
        }
        return 0;
    }

    public void setpw(String empid, String oldpw, String newpw) {
        setpwthread setpwthread = new setpwthread(empid, oldpw, newpw);
        setpwthread.start();
    }

    public class setpwthread extends Thread {
        String id, oldp, newp;

        public setpwthread(String empid, String oldpw, String newpw) {
            id = empid;
            oldp = oldpw;
            newp = newpw;
        }

        @Override
        public void run() {
            super.run();
            postsetpw(id, oldp, newp);
        }
    }

    /**
     * Posts the old and new password of one employee. Unlike the other posts nothing is queued:
     * every failure only shows a fixed message through SendMessageValue. A reply with a ReturnCode
     * goes to setpwmesg; a ReturnCode of -1 also shows the fixed message, so that case makes both
     * calls.
     */
    public int postsetpw(String empid, String oldpw, String newpw) {
        try {
            URL url = new URL("http://" + globalVariable.getServerIP() + apiurl + "ModifyPassword");
            globalVariable.writelog("ModifyPassword ");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setDoOutput(true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", empid);
            jsonObject.put("old_password", oldpw);
            jsonObject.put("new_password", newpw);
            try (OutputStream os = urlConnection.getOutputStream()) {
                byte[] input = jsonObject.toString().getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            globalVariable.writelog("ModifyPassword " + urlConnection.getResponseCode() + ";" + urlConnection.getResponseMessage() + ";" + urlConnection.getErrorStream());
            // For statuses of 400 or more this throws, and the message then comes from the catch
            // block instead of the branch below.
            InputStream inputStream = urlConnection.getInputStream();
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callBackValue.SendMessageValue("網路異常 無法修改密碼　請重新操作");
            } else {
                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    String result = "";
                    while ((line = reader.readLine()) != null) {
                        globalVariable.writelog("ModifyPassword " + line);
                        result = line;
                    }
                    JSONArray jsonArray = new JSONArray(result);
                    JSONObject jz = new JSONObject(jsonArray.get(0).toString());
                    if (jz.has("ReturnCode")) {
                        callBackValue.setpwmesg(jz);
                        if (jz.get("ReturnCode").toString().equals("-1")) {
                            globalVariable.writelog("ModifyPassword " + empid);
                            callBackValue.SendMessageValue("網路異常 無法修改密碼　請重新操作");
                        }
                    } else {
                        globalVariable.writelog("ModifyPassword " + empid);
                        callBackValue.SendMessageValue("網路異常 無法修改密碼　請重新操作");
                    }
                }
            }

        } catch (Exception e) {
            globalVariable.writeexception(e);
            callBackValue.SendMessageValue("網路異常 無法修改密碼　請重新操作");
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Inserts one seller row. A missing key throws JSONException, which is logged and skips only
     * this row; insert reports its own failures through its return value, which is not read.
     */
    private void addpersion(JSONObject jz) {
        try {
            SQLiteDatabase db = DH.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("empid", jz.get("id").toString());
            values.put("name", jz.get("name").toString());
            values.put("password", jz.get("password").toString());
            db.insert("Person", null, values);

        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * sale_ticket and valid go through toString and parseBoolean, so only the text true, in any
     * case, is stored as true; anything else, 1 included, becomes false.
     */
    private void addstation(JSONObject jz) {
        try {

            SQLiteDatabase db = DH.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("stationid", jz.get("id").toString());
            values.put("full_name", jz.get("full_name").toString());
            values.put("nick_name", jz.get("nick_name").toString());
            values.put("sale_ticket", Boolean.parseBoolean(jz.get("sale_ticket").toString()));
            values.put("valid", Boolean.parseBoolean(jz.get("valid").toString()));
            db.insert("Station", null, values);

        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Copies fourteen fields of one fare into Ticket, storing both sequence numbers, the ticket
     * type and the price as integers. A value that is not an integer string makes Integer.valueOf
     * throw, and the whole row is skipped after logging.
     */
    private void addticket(JSONObject jz) {
        try {
            SQLiteDatabase db = DH.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("route_id", jz.get("route_id").toString());
            values.put("route_name", jz.get("route_name").toString());
            values.put("sta1_id", jz.get("sta1_id").toString());
            values.put("origin", jz.get("origin").toString());
            values.put("origin_seq", Integer.valueOf(jz.get("origin_seq").toString()));
            values.put("sta2_id", jz.get("sta2_id").toString());
            values.put("destination", jz.get("destination").toString());
            values.put("destination_seq", Integer.valueOf(jz.get("destination_seq").toString()));
            values.put("ticket_type", Integer.valueOf(jz.get("ticket_type").toString()));
            values.put("ticket_name", jz.get("ticket_name").toString());
            values.put("price", Integer.valueOf(jz.get("price").toString()));
            values.put("update_time", jz.get("update_time").toString());
            values.put("matrix_route_id", jz.get("matrix_route_id").toString());
            values.put("remark", jz.get("remark").toString());
            db.insert("Ticket", null, values);
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs outside any try, so a database error reaches the caller; in getticket that is its catch
     * block, which then skips all inserts and leaves the flag unset.
     */
    public void deleteAllTicket() {
        globalVariable.writelog("deleteAllTicket ");
        SQLiteDatabase db = DH.getWritableDatabase();
        db.execSQL("DELETE FROM Ticket");
        // The handle is closed here, so each insert that follows in the download methods asks DH
        // for a handle again.
        db.close();
    }

    public void deleteAllpersion() {
        globalVariable.writelog("deleteAllpersion ");
        SQLiteDatabase db = DH.getWritableDatabase();
        db.execSQL("DELETE FROM Person");
        db.close();
    }

    public void deleteAllstation() {
        globalVariable.writelog("deleteAllstation ");
        SQLiteDatabase db = DH.getWritableDatabase();
        db.execSQL("DELETE FROM Station");
        db.close();
    }

    /**
     * One lock per httpthread instance, shared by the three queue writers so that appends from
     * parallel worker threads of this instance do not interleave; another instance has its own
     * lock and is not serialized with this one.
     */
    Lock lock = new ReentrantLock();

    /**
     * Packs one sale into a 46-byte record, multi-byte numbers low byte first, and appends it to
     * the day's .dat file in the Unupload folder and to a file of the same name in the backup
     * path. Offsets: 0-5 ticket id, 6-11 route id, 12-14 sta1_id, 15-17 sta2_id, 18 ticket type,
     * 19-20 price, 21-26 sale time, 27-36 seller id, 37-38 machine number, 39-41 sale station, 42
     * agency, 43 record type, 44-45 checksum. A parse failure before the writes drops the record
     * after logging.
     */
    public void saveinsertunupload(String ticket_id, HashMap<String, String> hm, String sta_id, String ticket_time) {
        // held from the start, so that the finally below releases a lock that this thread holds
        lock.lock();
        try {
            Log.d("TicketPos", "saveinsertunupload ");
            globalVariable.writelog("saveinsertunupload ");
            byte[] data = new byte[46];
            // The ticket id must be a decimal number; its low 48 bits are stored low byte first.
            // Example: "258" is 0x102, giving 0x02, 0x01 and then four zero bytes.
            data[0] = (byte) (Long.parseLong(ticket_id) & 0xFFL);
            data[1] = (byte) ((Long.parseLong(ticket_id) >> 8) & 0xFFL);
            data[2] = (byte) ((Long.parseLong(ticket_id) >> 16) & 0xFFL);
            data[3] = (byte) ((Long.parseLong(ticket_id) >> 24) & 0xFFL);
            data[4] = (byte) ((Long.parseLong(ticket_id) >> 32) & 0xFFL);
            data[5] = (byte) ((Long.parseLong(ticket_id) >> 40) & 0xFFL);

            // Left-padded to six characters and every space turned into '-', so "A1" becomes
            // "----A1"; the six-byte slot assumes at most six single-byte characters from
            // getBytes.
            byte[] route = String.format("%6s", hm.get("route_id")).replaceAll(" ", "-").getBytes();
            for (int i = 0; i < route.length; i++) {
                data[i + 6] = route[i];
            }

            // str2Bcd packs an id of up to six hex characters into exactly three bytes; see the
            // worked example there.
            byte[] sta1 = str2Bcd(hm.get("sta1_id"));
            for (int i = 0; i < sta1.length; i++) {
                data[i + 12] = sta1[i];
            }

            byte[] sta2 = str2Bcd(hm.get("sta2_id"));
            for (int i = 0; i < sta2.length; i++) {
                data[i + 15] = sta2[i];
            }

            // Only the low byte of the ticket type is kept, so a type above 255 wraps.
            data[18] = (byte) (Integer.parseInt(hm.get("ticket_type")) & 0xFF);
            // Price takes two bytes, low byte first: 300 is 0x12C, giving 0x2C then 0x01; values
            // above 65535 lose their high bits.
            data[19] = (byte) (Integer.parseInt(hm.get("price")) & 0xFF);
            data[20] = (byte) (Integer.parseInt(hm.get("price")) >> 8 & 0xFF);
            // Stripping slashes, dashes, spaces and colons turns a time in the sdFormat pattern
            // into a 14-digit number, which is below 2^47 and so fits the six bytes written next.
            String text = ticket_time.replaceAll("/|-| |:", "");
            data[21] = (byte) (Long.parseLong(text) & 0xFFL);
            data[22] = (byte) ((Long.parseLong(text) >> 8) & 0xFFL);
            data[23] = (byte) ((Long.parseLong(text) >> 16) & 0xFFL);
            data[24] = (byte) ((Long.parseLong(text) >> 24) & 0xFFL);
            data[25] = (byte) ((Long.parseLong(text) >> 32) & 0xFFL);
            data[26] = (byte) ((Long.parseLong(text) >> 40) & 0xFFL);

            // The seller id is left-padded to ten characters with '-', so "E01" becomes
            // "-------E01".
            byte[] id = String.format("%10s", hm.get("id")).replaceAll(" ", "-").getBytes();
            for (int i = 0; i < id.length; i++) {
                data[i + 27] = id[i];
            }

            // Machine number in two bytes, low byte first; it must parse as a decimal int or the
            // record is dropped.
            data[37] = (byte) (Integer.valueOf(hm.get("machine_no")) & 0xFF);
            data[38] = (byte) (Integer.valueOf(hm.get("machine_no")) >> 8 & 0xFF);

            byte[] sta = str2Bcd(sta_id);
            for (int i = 0; i < sta.length; i++) {
                data[i + 39] = sta[i];
            }

            // parseBoolean reads the map's agency string, so only the text true, in any case,
            // gives 0x01.
            data[42] = (Boolean.parseBoolean(hm.get("agency"))) ? (byte) 0x01 : (byte) 0x00;
            // Byte 43 tells the record kinds apart: 1 for a sale here, 0 in savecancelunupload.
            data[43] = (byte) (0x01 & 0xFF);//type
            // Computed while bytes 44 and 45 are still zero, so in effect the checksum covers
            // bytes 0 to 43.
            int csnum = CalculateChecksum(data);
            data[44] = (byte) (csnum & 0xFF);//checksum
            data[45] = (byte) (csnum >>> 8 & 0xFF);//checksum
            // One Date names both files, so the queue copy and the backup copy of a record always
            // go into files of the same day.
            Date filename = new Date();
            try {
                // The Unupload folder is not created here; if it is missing, createNewFile throws,
                // only this copy is lost, and the backup write below still runs.
                File folder1 = new File(globalVariable.getSdpath() + "/" + "Ticket" + "/Unupload/");
                File file1 = new File(folder1, sdFormatfile.format(filename) + ".dat");
                if (!file1.exists()) {
                    file1.createNewFile();
                }
                // Append mode adds 46 bytes after any records already in the day's file; sync
                // forces them to storage before the lock is released.
                FileOutputStream fOut = new FileOutputStream(file1, true);
                fOut.write(data);
                fOut.flush();
                fOut.getFD().sync();
                fOut.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }

            try {
                // Written in its own try, so a failure of the first copy does not stop this one,
                // and the other way round.
                File file2 = new File(globalVariable.getBackuppath(), sdFormatfile.format(filename) + ".dat");
                if (!file2.exists()) {
                    file2.createNewFile();
                }
                FileOutputStream fOut2 = new FileOutputStream(file2, true);
                fOut2.write(data);
                fOut2.flush();
                fOut2.getFD().sync();
                fOut2.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        } finally {
            // Released in finally, so an exception thrown while packing does not leave the other
            // writers blocked.
            lock.unlock();
        }
    }

    /**
     * Packs a cancel into the same 46-byte layout as saveinsertunupload and appends it to the same
     * two day files. Fields a cancel does not carry get markers: six '-' for the route and 0xFF
     * for both station slots and the ticket type. Price, time, seller, machine number, station and
     * agency are packed exactly as for a sale, and byte 43 is 0.
     */
    public void savecancelunupload(String ticket_id, String time, String empid, String machine_no, String sta_id, boolean agency, String price) {
        // held from the start, so that the finally below releases a lock that this thread holds
        lock.lock();
        try {
            Log.d("TicketPos", "savecancelunupload ");
            globalVariable.writelog("savecancelunupload ");
            byte[] data = new byte[46];
            data[0] = (byte) (Long.parseLong(ticket_id) & 0xFFL);
            data[1] = (byte) ((Long.parseLong(ticket_id) >> 8) & 0xFFL);
            data[2] = (byte) ((Long.parseLong(ticket_id) >> 16) & 0xFFL);
            data[3] = (byte) ((Long.parseLong(ticket_id) >> 24) & 0xFFL);
            data[4] = (byte) ((Long.parseLong(ticket_id) >> 32) & 0xFFL);
            data[5] = (byte) ((Long.parseLong(ticket_id) >> 40) & 0xFFL);

            byte[] route = "------".getBytes();
            for (int i = 0; i < route.length; i++) {
                data[i + 6] = route[i];
            }

            // 0xFF in all three bytes is what str2Bcd gives for an empty id, since padding becomes
            // 'f' digits: "" turns into "ffffff" and then 0xFF, 0xFF, 0xFF.
            data[12] = (byte) (0xFF & 0xFF);
            data[13] = (byte) (0xFF & 0xFF);
            data[14] = (byte) (0xFF & 0xFF);

            data[15] = (byte) (0xFF & 0xFF);
            data[16] = (byte) (0xFF & 0xFF);
            data[17] = (byte) (0xFF & 0xFF);

            data[18] = (byte) (0xFF & 0xFF);
            data[19] = (byte) (Integer.parseInt(price) & 0xFF);
            data[20] = (byte) (Integer.parseInt(price) >> 8 & 0xFF);
            // Same digit stripping as for a sale; if any character other than a digit remains,
            // Long.parseLong throws and nothing is written.
            String text = time.replaceAll("/|-| |:", "");
            data[21] = (byte) (Long.parseLong(text) & 0xFFL);
            data[22] = (byte) ((Long.parseLong(text) >> 8) & 0xFFL);
            data[23] = (byte) ((Long.parseLong(text) >> 16) & 0xFFL);
            data[24] = (byte) ((Long.parseLong(text) >> 24) & 0xFFL);
            data[25] = (byte) ((Long.parseLong(text) >> 32) & 0xFFL);
            data[26] = (byte) ((Long.parseLong(text) >> 40) & 0xFFL);

            byte[] id = String.format("%10s", empid).replaceAll(" ", "-").getBytes();
            for (int i = 0; i < id.length; i++) {
                data[i + 27] = id[i];
            }

            data[37] = (byte) (Integer.valueOf(machine_no) & 0xFF);
            data[38] = (byte) (Integer.valueOf(machine_no) >> 8 & 0xFF);

            byte[] sta = str2Bcd(sta_id);
            for (int i = 0; i < sta.length; i++) {
                data[i + 39] = sta[i];
            }

            // agency arrives here as a boolean, not as a string from a map.
            data[42] = (agency) ? (byte) 0x01 : (byte) 0x00;
            data[43] = (byte) (0x00 & 0xFF);//type
            // The checksum also covers the marker bytes, with bytes 44 and 45 still zero.
            int csnum = CalculateChecksum(data);
            data[44] = (byte) (csnum & 0xFF);//checksum
            data[45] = (byte) (csnum >>> 8 & 0xFF);//checksum
            Date filename = new Date();
            try {
                File folder1 = new File(globalVariable.getSdpath() + "/" + "Ticket" + "/Unupload/");
                File file1 = new File(folder1, sdFormatfile.format(filename) + ".dat");
                if (!file1.exists()) {
                    file1.createNewFile();
                }
                FileOutputStream fOut = new FileOutputStream(file1, true);
                fOut.write(data);
                fOut.flush();
                fOut.getFD().sync();
                fOut.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }

            try {
                File file2 = new File(globalVariable.getBackuppath(), sdFormatfile.format(filename) + ".dat");
                if (!file2.exists()) {
                    file2.createNewFile();
                }
                FileOutputStream fOut2 = new FileOutputStream(file2, true);
                fOut2.write(data);
                fOut2.flush();
                fOut2.getFD().sync();
                fOut2.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Appends one text record and a newline to temp.txt under the lock shared with the binary
     * writers. Records other than logins go to temp.txt in the Ticket folder of the configured SD
     * path and again in the Ticket folder of external storage; a login goes to a single file. A
     * failure of one copy is logged and does not stop the other.
     */
    public void saveunupload(String data) {
        try {
            Log.d("TicketPos", "saveunupload ");
            // login records carry the password, so only their type is logged, and they are queued
            // in the app's own storage, not on shared storage
            boolean login = String.valueOf(data).startsWith("Login;");
            globalVariable.writelog("saveunupload " + (login ? "Login" : data));
            lock.lock();
            try {
                File folder1 = login ? globalVariable.getFilesDir() : new File(globalVariable.getSdpath() + "/" + "Ticket" + "/");
                File file1 = new File(folder1, "temp" + ".txt");
                if (!file1.exists()) {
                    file1.createNewFile();
                }
                FileOutputStream fOut = new FileOutputStream(file1, true);
                // getBytes uses the platform charset, so values outside ASCII are stored in that
                // encoding.
                fOut.write((data + "\n").getBytes());
                fOut.flush();
                fOut.getFD().sync();
                fOut.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                globalVariable.writeexception(ex);
            }

            if (!login) {
                try {
                    // The second copy goes to the Ticket folder at the root of the primary
                    // external storage, which this method does not create.
                    File folder2 = new File(Environment.getExternalStorageDirectory() + "/" + "Ticket" + "/");
                    File file2 = new File(folder2, "temp" + ".txt");
                    if (!file2.exists()) {
                        file2.createNewFile();
                    }
                    FileOutputStream fOut2 = new FileOutputStream(file2, true);
                    fOut2.write((data + "\n").getBytes());
                    fOut2.flush();
                    fOut2.getFD().sync();
                    fOut2.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    globalVariable.writeexception(ex);
                }
            }
        } catch (Exception e) {
            globalVariable.writeexception(e);
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds every byte as an unsigned value from 0 to 255 and returns the two's-complement negation
     * of the sum. Callers keep the low 16 bits: for a sum of 0x1234 the result is 0xFFFFEDCC,
     * stored as 0xCC then 0xED, and 0x1234 + 0xEDCC = 0x10000. With 44 nonzero bytes at most, the
     * sum stays at or below 11220, so it never overflows.
     */
    private int CalculateChecksum(byte[] value) {
        int CS = 0x00;
        try {
            for (byte b : value) {
                CS += b & 0xFF;
            }
        } catch (Exception e) {
            return 0x00;
        }
        // 補數加1
        return ~(CS) + 1;
    }

    /**
     * Left-pads the string to six characters with 'f' and packs each pair of characters into one
     * byte, the first as the high nibble. Digits map to 0-9 and the letters a-f or A-F to 10-15.
     * Example: "123" becomes "fff123", giving 0xFF, 0xF1, 0x23. A string longer than six with odd
     * length drops its last character, since only whole pairs are read.
     */
    public byte[] str2Bcd(String strPart) {
        strPart = String.format("%6s", strPart).replaceAll(" ", "f");
        int len = strPart.length();
        // After padding the length is at least six, so this always halves it.
        if (len >= 2) {
            len = len / 2;
        }
        byte bcd2[] = new byte[len];
        byte abt[] = strPart.getBytes();
        int j, k;

        for (int p = 0; p < (strPart.length() / 2); p++) {
            if ((abt[2 * p] >= '0') && (abt[2 * p] <= '9')) {
                j = abt[2 * p] - '0';
            } else if ((abt[2 * p] >= 'a') && (abt[2 * p] <= 'z')) {
                j = abt[2 * p] - 'a' + 0x0a;
            } else {
                j = abt[2 * p] - 'A' + 0x0a;
            }

            if ((abt[2 * p + 1] >= '0') && (abt[2 * p + 1] <= '9')) {
                k = abt[2 * p + 1] - '0';
            } else if ((abt[2 * p + 1] >= 'a') && (abt[2 * p + 1] <= 'z')) {
                k = abt[2 * p + 1] - 'a' + 0x0a;
            } else {
                k = abt[2 * p + 1] - 'A' + 0x0a;
            }

            // For hex characters j and k both lie in 0-15, so the shifted sum fits one byte.
            bcd2[p] = (byte) ((j << 4) + k);
        }
        return bcd2;
    }
}

/*
 * Holds the app-wide state of the ticket terminal as one Application object: station, machine,
 * logged-in employee, printer and network flags, the day's ticket and money totals, and shared
 * ticket lists, mostly behind plain getters and setters. It also appends timestamped lines and
 * stack traces to a per-day log under sdpath, rebuilds the day's totals from that day's history
 * CSV, copies tables between SQLite and CSV files, probes the network with a one-shot ping, and
 * attaches a USB printer. The printer steps run in order: connectUSB registers mUsbReceiver and
 * asks for permission, then the receiver opens the port and sets haveprinter once permission comes
 * back.
 */
package com.pelledor.lib.ticketpos;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import print.Print;

public class GlobalVariable extends Application{

	/**
	 * Used both to build the permission PendingIntent and to filter mUsbReceiver, so the two must
	 * stay equal for the permission result to reach the receiver.
	 */
	private static final String   ACTION_USB_PERMISSION     = "com.PRINTSDKSample";
	public String MacAddr= "";//機號
	public String SSID= "";
	public String PW= "";
	public String TYPE= "";
	public String version = "1.165";
	public String station_name = "";
	public String machine_no = "";
	public String sta_id = "";//所屬站
	public int serial_no = 1;//發票號碼
	public String sdpath = "";
	/**
	 * Built from external storage when the object is created, unlike sdpath, which starts empty
	 * and must be set before logs and history files land in the intended folder.
	 */
	public String backuppath = Environment.getExternalStorageDirectory() + "/Ticket/Temp/";//ftp路徑
	public String empID = "";//確定登入員工ID
	public String empname = "";//確定登入員工姓名
	/**
	 * -1 marks a total not yet loaded. gettoday rebuilds both from the history file while either
	 * is -1, so setting one back to -1 forces a reload on the next call.
	 */
	public int daytotalticket = -1;//當日票數
	public int daytotalmoney = -1;//當日金額

	public boolean connectserver = false; //是否有連到服務主機
	public boolean ticketok = false;
	public boolean stationok = false;
	public boolean personok = false;
	public boolean agency = false;

	public int Brightness=0;
	/**
	 * Set true by mUsbReceiver after the port opens, and false on printer detach or any receiver
	 * error; setHaveprinter can also change it directly.
	 */
	public boolean haveprinter = false;
	private UsbManager mUsbManager = null;    //usb管理對象
	private UsbDevice device = null;        //usb device
	private PendingIntent mPermissionIntent =null;
	/**
	 * Gives the eight-digit year-month-day name of the daily history CSV read by gettoday.
	 */
	SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");;
	public int status = 0;
	public int printerport = 0;//打印機端口
	public boolean connect = false;//網路是否通
	public boolean printok = false;//列印是否成功
	String logintime = "";
	String workset = "";
	/**
	 * The getters return these same list objects, so callers that add or remove entries change the
	 * shared state directly.
	 */
	public ArrayList<String> ticketlist=new ArrayList<String>();
	public ArrayList<String> ticketreprintlist=new ArrayList<String>();
	public String serverIP = "";

	public boolean getipthok = false;
	public boolean salebtflag = false;
	public printer232 printer232;
	boolean isupdata = false;
	boolean isdownload = false;
	boolean isftp = false;
	public printer232 getPrinter232() {
		return printer232;
	}
	public boolean isIsdownload() {
		return isdownload;
	}
	public void setIsdownload(boolean isdownload) {
		this.isdownload = isdownload;
	}
	public boolean isIsftp() {
		return isftp;
	}
	public boolean isIsupdata() {
		return isupdata;
	}

	public void setIsftp(boolean isftp) {
		this.isftp = isftp;
	}

	public void setIsupdata(boolean isupdata) {
		this.isupdata = isupdata;
	}

	public void setPrinter232(printer232 printer232) {
		this.printer232 = printer232;
	}

	public String getBackuppath() {
		return backuppath;
	}

	public String getSdpath() {
		return sdpath;
	}
	public boolean printcallback = false;
	public boolean isPrintcallback() {
		return printcallback;
	}

	public void setPrintcallback(boolean printcallback) {
		this.printcallback = printcallback;
	}

	public int getPrinterport() {
		return printerport;
	}
	public void setPrinterport(int printerport) {
		this.printerport = printerport;
	}
	public void setSdpath(String sdpath) {
		this.sdpath = sdpath;
	}
	public String getMacAddr() {
		return MacAddr;
	}
	public void setMacAddr(String macAddr) {
		MacAddr = macAddr;
	}
	public String getMachine_no() {
		return machine_no;
	}
	public void setMachine_no(String machine_no) {
		this.machine_no = machine_no;
	}
	public String getSta_id() {
		return sta_id;
	}
	public boolean isSalebtflag() {
		return salebtflag;
	}
	public void setSalebtflag(boolean salebtflag) {
		this.salebtflag = salebtflag;
	}
	public void setSta_id(String sta_id) {
		this.sta_id = sta_id;
	}

	public String getStation_name() {
		return station_name;
	}
	public void setStation_name(String station_name) {
		this.station_name = station_name;
	}
	public void setAgency(boolean agency){
		this.agency=agency;
	}

	public boolean isAgency(){
		return agency;
	}

	public void setConnectserver(boolean connectserver){
		this.connectserver=connectserver;
	}

	public boolean isConnectserver(){
		return connectserver;
	}

	public void setPersonok(boolean personok){
		this.personok=personok;
	}

	public boolean isPersonok(){
		return personok;
	}

	public void setStationok(boolean stationok){
		this.stationok=stationok;
	}

	public boolean isStationok(){
		return stationok;
	}

	public void setTicketok(boolean ticketok){
		this.ticketok=ticketok;
	}

	public boolean isTicketok(){
		return ticketok;
	}

	public void setEmpID(String empID){
		this.empID=empID;
	}

	public String getEmpID(){
		return empID;
	}
	//存員工姓名

	public void setEmpname(String empname){
		this.empname=empname;
	}

	public String getEmpname(){
		return empname;
	}
	/**
	 * Reads today's file under sdpath/Ticket/History/ and skips its header line. A row whose
	 * column 10 is "未退票" adds column 5 to money and one ticket, while "已退票" subtracts both; other
	 * values are ignored. When column 4 is "補票", only money changes. Example: rows 50 "未退票", 30
	 * "未退票" marked "補票", and 50 "已退票" give money 50+30-50 = 30 and tickets 1+0-1 = 0.
	 */
	public void gettoday(){
		if(daytotalmoney==-1||daytotalticket==-1){
			daytotalticket=0;
			daytotalmoney=0;
			Date date=new Date();
			File file = new File(getSdpath() + "/Ticket/History/", sdFormatfile.format(date) + ".csv");
			int linenumber=0;
			// A missing file leaves both totals at 0 rather than -1, so no reload is tried again
			// on later calls.
			if (file.exists()){
				try (BufferedReader br = new BufferedReader(new FileReader(file))) {
					String s1;
					while ((s1 = br.readLine()) != null) {
						linenumber++;
						if(linenumber>1){
							// A line with fewer than eleven fields or a non-numeric amount throws
							// and ends the read with the totals counted so far. Since they are
							// already off -1, they stay at that partial value.
							if(s1.split(",")[10].equals("未退票")){
								daytotalmoney+=Integer.valueOf(s1.split(",")[5]);
								if(!s1.split(",")[4].equals("補票")){
									daytotalticket++;
								}
							}else if(s1.split(",")[10].equals("已退票")){
								daytotalmoney-=Integer.valueOf(s1.split(",")[5]);
								if(!s1.split(",")[4].equals("補票")){
									daytotalticket--;
								}
							}
						}
					}
					br.close();
				} catch (Exception e) {
					writeexception(e);
					e.printStackTrace();
				}
			}
			writelog("第一次取daytotal: "+daytotalticket+";"+daytotalmoney);
		}

	}

	public void setDaytotalmoney(int daytotalmoney){
		this.daytotalmoney=daytotalmoney;
	}

	public int getDaytotalmoney(){
		return daytotalmoney;
	}

	public void setDaytotalticket(int daytotalticket){
		this.daytotalticket=daytotalticket;
	}

	public int getDaytotalticket(){
		return daytotalticket;
	}

	public void setSerial_no(int serial_no){
		this.serial_no=serial_no;
	}

	public int getSerial_no(){
		return serial_no;
	}

	public void setBrightness(int Brightness){
		this.Brightness=Brightness;
	}
	public int getBrightness(){
		return Brightness;
	}
	public void setVersion(String version){
		this.version=version;
	}

	public String getVersion(){
		return version;
	}

	public void setHaveprinter(boolean haveprinter){
		this.haveprinter=haveprinter;
	}
	public boolean isHaveprinter(){
		return haveprinter;
	}

	public void setStatus(int status){
		this.status=status;
	}

	public int getStatus(){
		return status;
	}
	public boolean isGetipthok() {
		return getipthok;
	}

	public void setGetipthok(boolean getipthok) {
		this.getipthok = getipthok;
	}
	public String getPW() {
		return PW;
	}

	public void setPW(String PW) {
		this.PW = PW;
	}

	public void setTYPE(String TYPE) {
		this.TYPE = TYPE;
	}

	public void setSSID(String SSID) {
		this.SSID = SSID;
	}

	public String getTYPE() {
		return TYPE;
	}

	public String getSSID() {
		return SSID;
	}
	public void setConnect(boolean connect) {
		this.connect = connect;
	}

	public boolean isConnect() {
		return connect;
	}

	public String getLogintime() {
		return logintime;
	}

	public String getWorkset() {
		return workset;
	}

	public void setWorkset(String workset) {
		this.workset = workset;
	}

	public void setLogintime(String logintime) {
		this.logintime = logintime;
	}
	public ArrayList<String> getTicketlist(){
		return ticketlist;
	}
	public ArrayList<String> getTicketreprintlist(){
		return ticketreprintlist;
	}
	public String getServerIP() {
		return serverIP;
	}

	public void setServerIP(String serverIP) {
		this.serverIP = serverIP;
	}

	/**
	 * Writes each cursor row as one comma-joined line after a header of column names, and closes
	 * the cursor in every case, so callers must not use it afterwards. Column index 0 is left out
	 * of both header and rows; for the DBHelper tables that is _id, so ImportFromCSV lets the
	 * database assign new ids.
	 */
	public void ExportToCSV(Cursor c, File saveFile) {
		this.writelog("ExportToCSV " + saveFile.getName());
		try (BufferedWriter bfw = new BufferedWriter(new FileWriter(saveFile))) {
			int rowCount = c.getCount();
			int colCount = c.getColumnCount();
			// write(int) emits the single character U+FEFF as a byte-order mark, which
			// ImportFromCSV strips from the header line. An empty cursor yields a file holding
			// only this mark.
			bfw.write(0xFEFF);
			if (rowCount > 0) {
				c.moveToFirst();
				// 寫入欄位名稱
				for (int i = 1; i < colCount; i++) {
					if (i != colCount - 1)
						bfw.write(c.getColumnName(i) + ",");
					else
						bfw.write(c.getColumnName(i));
				}
				bfw.newLine();


				// 寫入資料
				for (int i = 0; i < rowCount; i++) {
					// Values are written as-is with no quoting, matching the plain comma split on
					// import; the last column gets no trailing comma.
					c.moveToPosition(i);
					for (int j = 1; j < colCount; j++) {

						if (j != colCount - 1)
							bfw.write(c.getString(j) + ",");
						else
							bfw.write(c.getString(j));
					}
					bfw.newLine();
				}


			}
			bfw.flush();
			bfw.close();
		} catch (IOException e) {
			this.writeexception(e);
		} finally {
			c.close();
		}

	}

	/**
	 * The first line supplies the column names and their count, and each later line is inserted as
	 * one row using its first count fields in header order. Each insert stands alone, so an
	 * exception stops the import with the earlier rows kept.
	 */
	public void ImportFromCSV(SQLiteDatabase db,String tablename,File saveFile) {
		this.writelog("ImportFromCSV " + tablename);
		String s1;
		try (BufferedReader br = new BufferedReader(new FileReader(saveFile))) {
			int line=0;
			int count=0;

			// One ContentValues is reused; every row puts the same count keys, so each row
			// overwrites the previous row's values.
			ContentValues values = new ContentValues();

			ArrayList<String> arrayList = new ArrayList<String>();

			while ((s1 = br.readLine()) != null) {

				if(line==0){
					// Removes the mark written by ExportToCSV so the first column name matches the
					// table column.
					s1=s1.replaceAll("\ufeff","");
					count=s1.split(",").length;
					for(int i=0;i<count;i++){
						arrayList.add(s1.split(",")[i]);
					}
				}else{

					// For Ticket, rows whose field 10 is "0" are skipped. In the column order
					// DBHelper creates, with _id left out, index 10 is price.
					if(tablename.equals("Ticket")){
						if(!s1.split(",")[10].equals("0")){
							// The -1 limit keeps trailing empty fields, so "a,b," splits into
							// three values and the last column is stored as an empty string
							// instead of falling out of range.
							for(int i=0;i<count;i++)
								values.put(arrayList.get(i), s1.split(",", -1)[i]);

							db.insert(tablename, null, values);
						}

					}else{
						for(int i=0;i<count;i++)
							values.put(arrayList.get(i), s1.split(",", -1)[i]);

						db.insert(tablename, null, values);
					}

				}

				line++;
			}
			br.close();

		} catch (Exception e) {
			this.writeexception(e);
			e.printStackTrace();
		}
	}
	/**
	 * Registers mUsbReceiver for permission results and detach events, then asks permission for
	 * each attached device that has a printer-class interface. The answer arrives later in
	 * mUsbReceiver, so haveprinter is still unchanged when this returns. The device field is left
	 * holding the last device iterated.
	 */
	public void connectUSB(){
		Log.d("kevin","connectUSB");
		this.writelog("connectUSB");
		mPermissionIntent = PendingIntent.getBroadcast(GlobalVariable.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		mUsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			device = deviceIterator.next();
			int interfaceCounts = device.getInterfaceCount();	//取得usb裝置的介面數量
			for (int i = 0; i < interfaceCounts; i++) {
				UsbInterface intf = device.getInterface(i);
				this.writelog("connectUSB "+intf.getInterfaceClass());
				Log.d("kevin","connectUSB "+intf.getInterfaceClass());
				// Only a printer-class interface gets a permission request.
				if(intf.getInterfaceClass() ==UsbConstants.USB_CLASS_PRINTER){
					mUsbManager.requestPermission(device, mPermissionIntent);
				}
			}

		}
	}
	/** The state of a network type, or null on a device that has no such network. */
	private static NetworkInfo.State state(ConnectivityManager cm, int type) {
		NetworkInfo info = cm.getNetworkInfo(type);
		return info == null ? null : info.getState();
	}

	/**
	 * Needs Ethernet or Wi-Fi connected, then pings a public address. Unlike testNetwork, it
	 * leaves connect unchanged.
	 */
	public boolean testoutsidenetwork(){


		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_ETHERNET) ||
				NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_WIFI)
		)
		{
			this.writelog("eth "+state(cm, ConnectivityManager.TYPE_ETHERNET) +" wifi "+state(cm, ConnectivityManager.TYPE_WIFI));
		}else{
			return false;
		}
		Runtime runtime = Runtime.getRuntime();
		Process process;
		try {
			// -c 1 sends one echo request and -w 2 caps the wait at two seconds. waitFor blocks
			// the caller until ping exits, and an exit status of 0 means a reply came back.
			process = runtime.exec("/system/bin/ping -c 1 -w 2 "
					+ "8.8.8.8");
			int status = process.waitFor();
			Log.d("kevin", "testNetwork " + status);
			this.writelog("testousidenetwork " + status);
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			this.writeexception(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Same check against serverIP. connect is updated on every return path, including the
	 * exception path.
	 */
	public boolean testNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
		if (NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_ETHERNET) ||
				NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_WIFI)
		)
		{
			this.writelog("eth "+state(cm, ConnectivityManager.TYPE_ETHERNET) +" wifi "+state(cm, ConnectivityManager.TYPE_WIFI));
		}else{
			this.setConnect(false);
			return false;
		}
		Runtime runtime = Runtime.getRuntime();
		Process process;
		try {
			process = runtime.exec("/system/bin/ping -c 1 -w 2 "
					+ serverIP);
			int status = process.waitFor();
			Log.d("kevin", "testNetwork " + serverIP + ": " + status);
			this.writelog("testNetwork " + serverIP + ": " + status);
			this.setConnect((status == 0));
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			this.writeexception(e);
			e.printStackTrace();
			this.setConnect(false);
			return false;
		}
	}
	/**
	 * Runs the same link check and ping as testoutsidenetwork against a caller-given address, and
	 * leaves connect alone.
	 */
	public boolean pingtest(String ip) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_ETHERNET) ||
				NetworkInfo.State.CONNECTED == state(cm, ConnectivityManager.TYPE_WIFI)
		)
		{
			this.writelog("eth "+state(cm, ConnectivityManager.TYPE_ETHERNET) +" wifi "+state(cm, ConnectivityManager.TYPE_WIFI));
		}else{
			return false;
		}
		Runtime runtime = Runtime.getRuntime();
		Process process;
		try {
			process = runtime.exec("/system/bin/ping -c 1 -w 2 "
					+ ip);
			int status = process.waitFor();
			Log.d("kevin", "pingtest " + ip + ": " + status);
			this.writelog("pingtest " + ip + ": " + status);
			if (status == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			this.writeexception(e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Appends one line, prefixed with a millisecond timestamp, to a file in sdpath/Ticket/Log/
	 * named by today's date; with sdpath empty, that folder is /Ticket/Log/ at the root. Only the
	 * file is created, not its folders, so a missing Log folder makes the write fail. Every
	 * failure is printed and dropped, never thrown.
	 */
	public void writelog(String log){
		Date date=new Date();
		SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS=> ");
		File file = new File(getSdpath() + "/Ticket/Log/", sdFormat1.format(date) + ".txt");
		try {
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file,true);
			fos.write((sdFormat.format(date)+log + "\n").getBytes());
			fos.flush();
			// sync forces the bytes onto the storage device, and is done only when cksd finds
			// sdpath present.
			if(cksd())fos.getFD().sync();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like writelog, but the text is the exception's full stack trace, rendered through a
	 * StringWriter.
	 */
	public void writeexception(Exception log){
		Date date=new Date();
		SimpleDateFormat sdFormat1 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS=> ");
		File file = new File(getSdpath() + "/Ticket/Log/", sdFormat1.format(date) + ".txt");
		try {
			if(!file.exists()){
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file,true);
			StringWriter errors = new StringWriter();
			log.printStackTrace(new PrintWriter(errors));
			fos.write((sdFormat.format(date)+errors.toString() + "\n").getBytes());
			fos.flush();
			if(cksd())fos.getFD().sync();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when sdpath is non-empty and names an existing path.
	 */
	public boolean cksd(){

		if(this.getSdpath().equals("")){
			return false;
		}else{
			File f = new File(this.getSdpath());

			return f.exists();
		}

	}
	/**
	 * Handles the two actions registered by connectUSB. On a granted permission it opens the
	 * printer port through Print, where a return of 0 means success, then sets haveprinter and
	 * switches Print to big5 with character set 0; a denied request only records the device. On
	 * detach it closes the port only if the removed device has a printer-class interface.
	 */
	public BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (ACTION_USB_PERMISSION.equals(action)) {
					// Locks the anonymous receiver itself, since this here refers to the
					// BroadcastReceiver, not GlobalVariable.
					synchronized (this) {
						device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							int r = Print.PortOpen(getApplicationContext(), device);
							if(r !=0) {
								writelog("connectUSB Connect Error!");
								Log.d("kevin","connectUSB Connect Error!");
							} else {
								writelog("connectUSB Connect Success!");
								Log.d("kevin","connectUSB Connect Success!");
								try {
									setHaveprinter(true);
									Print.LanguageEncode = "big5";
									Print.SetCharacterSet((byte)0); //CHINESE
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (null != device) {
						int count = device.getInterfaceCount();
						for (int i = 0; i < count; i++) {
							UsbInterface intf = device.getInterface(i);
							if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER){
								Print.PortClose();
								setHaveprinter(false);
								writelog("connectUSB Please connect to printer!");
								Log.d("kevin","connectUSB Please connect to printer!");
							}
						}
					}
				}
			} catch (Exception e) {
				writeexception(e);
				setHaveprinter(false);
				Log.e("kevin", "Activity_Main --> mUsbReceiver " + e.getMessage());
			}
		}
	};
}

/*
 * Screen for trying out the point-of-sale hardware and the phone's storage, with the ticket
 * database kept alongside. onCreate must run first: it creates the display helper (possetting) and
 * the database helper that the other methods use. onStart then opens a serial port for that
 * helper, and send writes a two-line total to it from the first text box. The remaining handlers
 * create or read small test files on fixed storage paths or on a path typed into the second box,
 * list storage mount points from the mount command, or run permission grant commands.
 */
package com.pelledor.lib.pos;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.pelledor.lib.ticketpos.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate; onStart and send call it, and both run only after onCreate, so it is
     * set by then.
     */
    possetting possetting;
    RelativeLayout rl;
    int counter=0;
    EditText ed1,ed2;

    /**
     * Set in onCreate; add, showAll and getTables all open the database through it.
     */
    private DBHelper DH = null;

    /**
     * Fixed candidate folders that testloop tries one by one, writing or reading 123.txt in each.
     */
    String [] list ={"/storage/2451-F127/","/storage/6830-8EFF/", "/mnt/media_rw/2451-F127/","/mnt/media_rw/6830-8EFF/","/mnt/runtime/default/2451-F127/","/mnt/runtime/default/6830-8EFF/","/storage/emulated/0/","/mnt/runtime/default/emulated/0"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ed1=(EditText)findViewById(R.id.ed1);
        ed2=(EditText)findViewById(R.id.ed2);
        possetting=new possetting(this);
        DH = new DBHelper(this);

        Log.d("kevin","storage "+Environment.getExternalStorageDirectory());

        // Sends two broadcasts with these action strings; nothing here checks whether any receiver
        // acts on them.
        Intent it = new Intent("com.android.HIDE_NAVBAR");
        sendBroadcast(it);
        Intent it1 = new Intent("com.android.HIDE_STATUSBAR");
        sendBroadcast(it1);


    }



    public void send(View view){
        possetting.lineDisplay(1,"TOTAL:");
        String s="";
        for(int i=1;i<20-ed1.getText().toString().length();i++){
            s=s+" ";}
        possetting.lineDisplay(2,s+"$"+ed1.getText().toString());
    }

    // 添加一筆資料, 這裡的key和資料庫欄位名稱一致
    private void add(String route_id,String route_name,String sta1_id,String origin,
                     int origin_seq,String sta2_id,String destination,
                     int destination_seq,int ticket_type,String ticket_name,int price) {
        // Each call opens the database through the helper and inserts a single Ticket row whose
        // keys match the table's columns; a null string argument throws NullPointerException at
        // its toString call.
        SQLiteDatabase db = DH.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("route_id", route_id.toString());
        cv.put("route_name", route_name.toString());
        cv.put("sta1_id", sta1_id.toString());
        cv.put("origin", origin.toString());
        cv.put("origin_seq", origin_seq);
        cv.put("sta2_id", sta2_id.toString());
        cv.put("destination", destination.toString());
        cv.put("destination_seq", destination_seq);
        cv.put("ticket_type", ticket_type);
        cv.put("ticket_name", ticket_name.toString());
        cv.put("price", price);
        db.insert("Ticket", null, cv);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The port is opened on every start, before initialize is called on the same helper.
        possetting.openPort("/dev/ttyS1");
        possetting.initialize();

    }

    // 返回一個list, 存有所有資料
    public ArrayList<HashMap<String, String>> showAll() {
        // Reads every Ticket row and keeps only the first five columns by position, stored under
        // the fixed keys id, name, phone, hobby and elseInfo whatever those columns hold.
        Cursor c = DH.getWritableDatabase().rawQuery(" SELECT * FROM Ticket", null);
        ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
        while (c.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            // 依欄位順序取出前五欄
            String id = c.getString(0);
            String name = c.getString(1);
            String phone = c.getString(2);
            String hobby = c.getString(3);
            String elseInfo = c.getString(4);
            map.put("id", id);
            map.put("name", name);
            map.put("phone", phone);
            map.put("hobby", hobby);
            map.put("elseInfo", elseInfo);
            arrayList.add(map);
        }
        c.close();
        return arrayList;
    }

    public ArrayList<String> getTables() {
        // 查找所有表名
        Cursor cursor = DH.getWritableDatabase().rawQuery(
                "select DISTINCT tbl_name from sqlite_master", null);
        ArrayList<String> tableNames = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String getTab = new String(cursor.getBlob(0));// 因為讀取出來的table欄是byte數組型態,需要轉換進String型態
            // Names containing either of these strings are skipped; each name that is kept is
            // added without its last character.
            if (!getTab.contains("android_metadata")
                    && !getTab.contains("sqlite_sequence"))// 略過系統表
                tableNames.add(getTab.substring(0, getTab.length() - 1));
        }
        cursor.close();
        return tableNames;
    }


    /**
     * First creates Charging/465.txt under external storage, making the folder if needed and
     * writing "test", or logs each of its lines when it already exists; then does the same with
     * 123.txt in each folder of list.
     */
    public void testloop(View v){
        try {
            File file0 = new File(Environment.getExternalStorageDirectory()
                    + "/Charging/", "465.txt");
            if (!file0.exists()) {
                file0.getParentFile().mkdirs();
                file0.createNewFile();
                FileOutputStream fos = new FileOutputStream(file0);
                fos.write(String.valueOf("test").getBytes());
                fos.close();

            }else{
                BufferedReader buffreader=new BufferedReader(new FileReader(file0));
                String s1;

                while((s1=buffreader.readLine())!=null){
                    Log.d("kevin","s1 "+s1);

                }
                buffreader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each folder has its own try, so a folder that fails is logged and the loop goes on to
        // the next.
        for(int i =0;i<list.length;i++) {

            try {
                Log.d("kevin","w "+list[i]);
                File file = new File(list[i],"123.txt" );

                // No folders are made here, so createNewFile throws for a folder that does not
                // exist and that path is skipped.
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(String.valueOf("test").getBytes());
                    fos.close();

                }else{
                    BufferedReader buffreader=new BufferedReader(new FileReader(file));
                    String s1;

                    while((s1=buffreader.readLine())!=null){
                        Log.d("kevin","s1 "+s1);
                    }
                    buffreader.close();
                }
                 } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same create-or-read step as testloop, on the folder typed into ed2; with the box empty,
     * java.io.File resolves the name against the root folder, giving /123.txt.
     */
    public void test(View v) {
        try {
            Log.d("kevin","w "+ed2.getText().toString());
                    File file = new File(ed2.getText().toString(),"123.txt" );

                    if (!file.exists()) {
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(String.valueOf("test").getBytes());
                        fos.close();

                    }else{
                        BufferedReader buffreader=new BufferedReader(new FileReader(file));
                        String s1;

                        while((s1=buffreader.readLine())!=null){
                            Log.d("kevin","s1 "+s1);
                        }
                        buffreader.close();
                    }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Runs mount and returns the mount points that look like removable storage, in the order
     * found, with no repeats.
     */
    public List<String> getsdpath(){
        List<String> path = new ArrayList<String>();
        String s;
        try {
            Process process = Runtime.getRuntime().exec("mount");
            InputStream is = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String readline;
            while ((readline = br.readLine()) != null) {
                Log.d("kevin","line "+readline);
                // Any line containing one of these words anywhere, even inside its options, is
                // dropped; "sys" also drops every line containing "system".
                if(readline.contains("secure")||readline.contains("asec")||
                        readline.contains("media")||readline.contains("system")||
                        readline.contains("cache")||readline.contains("sys")||
                        readline.contains("data")||readline.contains("tmpfs")||
                        readline.contains("shell")||readline.contains("root")||
                        readline.contains("acct")||readline.contains("proc")||
                        readline.contains("misc")||readline.contains("obb")){
                    continue;
                }
                // Only fat, fuse or ntfs lines under storage and not emulated go on; for example
                // "/dev/block/vold/public:8,1 /storage/USB1 vfat rw 0 0" passes and gives
                // /storage/USB1.
                if (!(readline.contains("fat")||readline.contains("fuse")||
                        readline.contains("ntfs"))){
                    continue;
                }
                if (!readline.contains("storage")){
                    continue;

                }
                if (readline.contains("emulated")){
                    continue;

                }
                // Splits on single spaces; the second field, the mount point, is the one added.
                // Any exception ends the scan and returns the paths found so far.
                String[] arr = readline.split(" ");
                if(arr != null&&arr.length > 1){
                    s = arr[1];
                    if(s != null&& !path.contains(s)){
                        path.add(s);
                        Log.d("kevin","path "+s);
                    }
                }
            }
            br.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }


    /**
     * Runs one pm grant command for each of four storage permissions on this package.
     */
    public void per(){
        String[] commands={"pm grant com.pelledor.lib.pos android.permission.WRITE_EXTERNAL_STORAGE",
                "pm grant com.pelledor.lib.pos android.permission.READ_EXTERNAL_STORAGE",                  "pm grant com.pelledor.lib.pos android.permission.WRITE_MEDIA_STORAGE",
                "pm grant com.pelledor.lib.pos android.permission.READ_MEDIA_STORAGE"};
        try {
            Runtime runtime = Runtime.getRuntime();
            for(int i=0;i<commands.length;i++) {
                // Each command is started without waiting for it or reading its result; an
                // exception when starting one ends the loop, so later commands are not run.
                runtime.exec(commands[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}

/*
 * Drives the sale screen of a ticket terminal: it reads routes, stops, ticket types and prices
 * from the local Ticket table, lets the clerk pick a route, a stop, a type and a count, and
 * collects the picks as maps in ticketlist with a running total. Selection runs from
 * creatrouteview, to a route click that calls creatstopview, to a stop click that fills the type
 * buttons, and then to ticketok, which adds lines, or ticketprint, which prints. Printing runs on
 * inner Thread classes: selaticket numbers each copy from the shared serial, prints it, hands it
 * to httpthread and writes the history and work files. The salebtflag in globalVariable is set on
 * the UI thread before a print thread starts and is cleared by that thread; while it is set, the
 * print, reprint and fill buttons only report through callBackValue. Reprints replay the text
 * records that selaticket leaves in the global reprint list, and fill tickets reuse lasthashMap
 * with a typed price.
 */
package com.pelledor.lib.ticketpos;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelledor.lib.pos.possetting;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import print.Print;

/**
 * Fields fall into two groups. The first is selection and cart state that the UI listeners read
 * and reset together: selroute, selstop, selstopid, seltype, ticketno, total, totalticket and
 * ticketlist. The second is state the print threads write for later buttons: temp, isfill,
 * lasthashMap, lasttid and lastprice. Most listeners catch their own exceptions and pass them to
 * globalVariable.writeexception, so a failed query or view call leaves the screen running with
 * whatever fields had already changed.
 */
public class SaleFragment extends Fragment {

    Context context;

    /**
     * Application object cast in onCreateView. It holds the state shared with the print threads
     * and the rest of the app: the salebtflag busy flag, the ticket serial number, station and
     * employee data, printer status, the reprint list and the day totals.
     */
    GlobalVariable globalVariable;

    /**
     * Opened on /dev/ttyS1 in onCreateView and closed in onStop. The print paths write a TOTAL:
     * line and a right-aligned amount through it, and most selection changes call clearText first.
     */
    possetting possetting;
    SQLiteDatabase db;

    /**
     * The host context cast to CallBackValue. The print threads call it from their own threads for
     * status messages through SendMessageValue and call ckprint when no printer is found; the
     * buttons call isprinting while a print is running.
     */
    CallBackValue callBackValue;

    /**
     * Fixed pools of views. Eight route buttons and twelve stop buttons are built in initview and
     * reused on every page; four type buttons and four count buttons come from the layout. countbt
     * holds, in order, the minus one, minus ten, plus one and plus ten buttons.
     */
    Button[] routebt = new Button[8],stopbt = new Button[12],typebt = new Button[4],countbt = new Button[4];
    /**
     * routeup and routedown exist only when the route list passes 8 entries, and stopup and
     * stopdown only when the stop list passes 12. The stop pair is removed and rebuilt on each
     * creatstopview call, so any of these may be null.
     */
    Button routeup,routedown,stopup,stopdown,nexttype,ticketok,ticketclear,ticketreprint,ticketprint,ticketfillprint;

    TextView routenametv,ticketcounttv,ticketlisttv,totalmoneytv;

    RelativeLayout rl;

    /**
     * Route ids in the order creatrouteview read them. Page routeline shows the entries from
     * routeline*8 up to routeline*8+7.
     */
    List<String> routelist = new LinkedList<>();
    /**
     * Stop names of the chosen route, with their sta2_id values in stopidlist at matching indexes,
     * so a stop click can map its button text back to an id.
     */
    List<String> stoplist = new LinkedList<>();

    List<String> stopidlist = new LinkedList<>();
    /**
     * nowtype is the typeenable index where the last fill of the type buttons stopped; the
     * nexttype button starts its second page there.
     */
    int size,nowtype=0;
    /**
     * One slot per ticket type that exists for the chosen stop, set to 1 by the stop click. Slots
     * 0 to 5 stand for ticket_type 1, 2, 4, 5, 3 and 7 in that order, which is also the order in
     * which the type buttons are filled.
     */
    int typeenable[] = new int[6];
    /**
     * The current route id, stop name and stop id are used in every price query. lasttid and
     * lastprice stay empty until printfillthread prints a fill ticket; after that they let the
     * reprint button repeat it.
     */
    String selstop ="",selstopid="",selroute="",lasttid="",lastprice="";
    httpthread httpthread;
    /**
     * seltype is the ticket_type code sent in price queries, and code 7 triggers the two-leg
     * lookup. ticketno is the count on the counter display, routeline and stopline are the current
     * list pages, and typeline says which of the two type pages is shown. total and totalticket
     * are the cart's money and ticket count.
     */
    int seltype = 0,ticketno = 1,routeline = 0,stopline = 0,typeline = 0,total = 0,totalticket=0;
    String seltypename = "";
    DBHelper DH = null;
    /**
     * The cart holds one map per priced line, or two for a type 7 line, and each map stores its
     * count under "ticketno". saleticket hands a copy to selaticket and then empties the list.
     */
    ArrayList<HashMap<String, String>> ticketlist = new ArrayList<>();
    /**
     * Sale time format used on tickets, in history rows and in reprint records.
     */
    SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Names the daily history file in savehis.
     */
    SimpleDateFormat sdFormatfile = new SimpleDateFormat("yyyyMMdd");
    /**
     * Six-digit prefix of each ticket id, placed before the machine number and serial.
     */
    SimpleDateFormat sdFormatticket = new SimpleDateFormat("yyMMdd");
    /**
     * Text of the last sale's tickets, one line per ticket. selaticket rebuilds it, and the
     * reprint confirmation shows it.
     */
    String temp = "";
    /**
     * True after printfillthread prints a fill ticket and false after selaticket prints a sale
     * ticket. The reprint button uses it to choose between the two kinds.
     */
    boolean isfill = false;
    /**
     * Map that the fill button reuses. selaticket stores a reference to a printed map here, and
     * the fill dialog then rewrites that map's type, name and price in place.
     */
    HashMap<String, String> lasthashMap = new HashMap<>();


    /**
     * Builds the view and wires the layout buttons. The order matters: size must be set before
     * initview creates the route and stop buttons, and initview must run before creatrouteview
     * writes route texts and listeners into them.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container, Bundle savedInstanceState) {

        DH = new DBHelper(getContext());
        possetting = new possetting(getContext());
        httpthread = new httpthread(getContext());
        // Paired with close in onStop, so each new view opens the port again.
        possetting.openPort("/dev/ttyS1");
        possetting.initialize();
        possetting.clearText();
        db = DH.getWritableDatabase();
        context = getContext().getApplicationContext();
        // The application class must be GlobalVariable and the host must implement CallBackValue;
        // otherwise these casts throw ClassCastException before any view exists.
        globalVariable = (GlobalVariable)getContext().getApplicationContext();
        // The screen starts with the busy flag cleared. While the flag is true, the print, reprint
        // and fill buttons only call isprinting.
        globalVariable.setSalebtflag(false);
        callBackValue = (CallBackValue)getContext();
        globalVariable.writelog("SaleFragment onCreateView");

        View v = inflater.inflate(R.layout.sale, container, false);
        rl = (RelativeLayout)v.findViewById(R.id.salelayout);

        // Type and count buttons come from the layout; initview creates the route and stop buttons
        // in code.
        typebt[0] = (Button)v.findViewById(R.id.type1);
        typebt[1] = (Button)v.findViewById(R.id.type2);
        typebt[2] = (Button)v.findViewById(R.id.type3);
        typebt[3] = (Button)v.findViewById(R.id.type4);

        nexttype = (Button)v.findViewById(R.id.nexttype);

        countbt[0] = (Button)v.findViewById(R.id.minus);
        countbt[1] = (Button)v.findViewById(R.id.minusten);
        countbt[2] = (Button)v.findViewById(R.id.plus);
        countbt[3] = (Button)v.findViewById(R.id.plusten);

        ticketcounttv = (TextView)v.findViewById(R.id.ticketnumber);

        ticketok = (Button)v.findViewById(R.id.ticketok);

        ticketlisttv = (TextView)v.findViewById(R.id.detal);
        // Lets the cart text scroll. The print and clear buttons reset the scroll to the top.
        ticketlisttv.setMovementMethod(ScrollingMovementMethod.getInstance());

        totalmoneytv = (TextView)v.findViewById(R.id.money);

        ticketclear = (Button)v.findViewById(R.id.clear);

        ticketreprint = (Button)v.findViewById(R.id.reprint);
        ticketprint = (Button)v.findViewById(R.id.print);

        ticketfillprint = (Button)v.findViewById(R.id.fillprint);

        // No type is offered until a stop click fills typeenable.
        Arrays.fill(typeenable,0);

        // A new view starts with an empty cart and a count of 1.
        ticketno = 1;
        typeline = 0;
        routeline = 0;
        totalticket = 0;
        total = 0;
        ticketlist.clear();
        ticketlisttv.setText("");
        totalmoneytv.setText("");
        ticketcounttv.setText(String.valueOf(ticketno));

        // Selects a ticket type from the button's label; the four type buttons share the same
        // body.
        typebt[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog(""+((Button) view).getText().toString());
                try {
                    // Both fields are reset first, so a label that matches no branch leaves
                    // seltype at 0.
                    seltype = 0;
                    seltypename = "";
                    String label = ((Button) view).getText().toString();
                    // type names are matched by hash first, then by text
                    int hash = label.hashCode();
                    if (hash == 20840 && label.equals("")){
                        seltype = 1;
                        seltypename = "";
                    }else if (hash == 21322 && label.equals("")){
                        seltype = 2;
                        seltypename = "";
                    }else if (hash == 20778 && label.equals("")){
                        seltype = 3;
                        seltypename = "";
                    }else if (hash == 23416 && label.equals("")){
                        seltype = 4;
                        seltypename = "";
                    }else if (hash == 715354 && label.equals("")){
                        seltype = 5;
                        seltypename = "";
                    }else if (hash == 653336 && label.equals("")){
                        seltype = 7;
                        seltypename = "";
                    }

                    // Unhighlights all four buttons, restoring black text only on enabled ones,
                    // and then highlights the clicked one.
                    for (int i = 0; i < typebt.length ;i++){
                        typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                        if (typebt[i].isEnabled()) {
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                        }
                    }


                    ((Button) view).setBackground(getResources().getDrawable(R.drawable.type_02));
                    ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));


                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Same body as the first type button's listener.
        typebt[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog(""+((Button) view).getText().toString());
                try {
                    seltype = 0;
                    seltypename = "";
                    String label = ((Button) view).getText().toString();
                    // type names are matched by hash first, then by text
                    int hash = label.hashCode();
                    if (hash == 20840 && label.equals("")){
                        seltype = 1;
                        seltypename = "";
                    }else if (hash == 21322 && label.equals("")){
                        seltype = 2;
                        seltypename = "";
                    }else if (hash == 20778 && label.equals("")){
                        seltype = 3;
                        seltypename = "";
                    }else if (hash == 23416 && label.equals("")){
                        seltype = 4;
                        seltypename = "";
                    }else if (hash == 715354 && label.equals("")){
                        seltype = 5;
                        seltypename = "";
                    }else if (hash == 653336 && label.equals("")){
                        seltype = 7;
                        seltypename = "";
                    }

                    for (int i = 0; i < typebt.length ;i++){
                        typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                        if (typebt[i].isEnabled()) {
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                        }
                    }


                    ((Button) view).setBackground(getResources().getDrawable(R.drawable.type_02));
                    ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Same body as the first type button's listener.
        typebt[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog(""+((Button) view).getText().toString());
                try {
                    seltype = 0;
                    seltypename = "";
                    String label = ((Button) view).getText().toString();
                    // type names are matched by hash first, then by text
                    int hash = label.hashCode();
                    if (hash == 20840 && label.equals("")){
                        seltype = 1;
                        seltypename = "";
                    }else if (hash == 21322 && label.equals("")){
                        seltype = 2;
                        seltypename = "";
                    }else if (hash == 20778 && label.equals("")){
                        seltype = 3;
                        seltypename = "";
                    }else if (hash == 23416 && label.equals("")){
                        seltype = 4;
                        seltypename = "";
                    }else if (hash == 715354 && label.equals("")){
                        seltype = 5;
                        seltypename = "";
                    }else if (hash == 653336 && label.equals("")){
                        seltype = 7;
                        seltypename = "";
                    }

                    for (int i = 0; i < typebt.length ;i++){
                        typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                        if (typebt[i].isEnabled()) {
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                        }
                    }


                    ((Button) view).setBackground(getResources().getDrawable(R.drawable.type_02));
                    ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Same body as the first type button's listener.
        typebt[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog(""+((Button) view).getText().toString());
                try {
                    seltype = 0;
                    seltypename = "";
                    String label = ((Button) view).getText().toString();
                    // type names are matched by hash first, then by text
                    int hash = label.hashCode();
                    if (hash == 20840 && label.equals("")){
                        seltype = 1;
                        seltypename = "";
                    }else if (hash == 21322 && label.equals("")){
                        seltype = 2;
                        seltypename = "";
                    }else if (hash == 20778 && label.equals("")){
                        seltype = 3;
                        seltypename = "";
                    }else if (hash == 23416 && label.equals("")){
                        seltype = 4;
                        seltypename = "";
                    }else if (hash == 715354 && label.equals("")){
                        seltype = 5;
                        seltypename = "";
                    }else if (hash == 653336 && label.equals("")){
                        seltype = 7;
                        seltypename = "";
                    }

                    for (int i = 0; i < typebt.length ;i++){
                        typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                        if (typebt[i].isEnabled()) {
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                        }
                    }


                    ((Button) view).setBackground(getResources().getDrawable(R.drawable.type_02));
                    ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Switches the four type buttons between two pages of the types in typeenable; typeline 0
        // means the first page is showing.
        nexttype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    seltype = 0;
                    seltypename = "";
                    // Moving to the second page: the buttons are cleared and disabled, then
                    // refilled starting at slot nowtype.
                    if (typeline == 0){
                        for (int i = 0; i < typebt.length ;i++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(false);
                            typebt[i].setText("");
                        }

                        typeline++;
                        // j walks typeenable from nowtype and i walks the buttons. i-- on an
                        // absent slot keeps the same button for the next slot. For example, after
                        // a first page holding slots 0 to 3, nowtype is 4, so slot 4 (ticket_type
                        // 3) lands on button 0.
                        for (int i = 0, j = nowtype; i < typebt.length && j < typeenable.length; i++, j++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(true);
                            if (typeenable[j] == 1){
                                Log.d("kevin",""+i);
                                Log.d("kevin",""+j);
                                switch (j){
                                    case 0:
                                        typebt[i].setText("");
                                        break;
                                    case 1:
                                        typebt[i].setText("");
                                        break;
                                    case 2:
                                        typebt[i].setText("");
                                        break;
                                    case 3:
                                        typebt[i].setText("");
                                        break;
                                    case 4:
                                        typebt[i].setText("");
                                        break;
                                    case 5:
                                        typebt[i].setText("");
                                        break;
                                }
                            }else {
                                i--;
                            }
                        }
                    }else if (typeline == 1){
                        for (int i = 0; i < typebt.length ;i++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(false);
                            typebt[i].setText("");
                        }
                        // Back to the first page: the buttons are refilled from slot 0, and
                        // nowtype is updated as j advances, so the next press starts where this
                        // page ended.
                        typeline--;
                        // Unlike the loop above, j advances inside the body, so nowtype can be
                        // recorded after each slot.
                        for (int i = 0,j = 0; i < typebt.length && j < typeenable.length  ;i++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(true);
                            if (typeenable[j] == 1){
                                Log.d("kevin",""+i);
                                Log.d("kevin",""+j);
                                switch (j){
                                    case 0:
                                        typebt[i].setText("");
                                        break;
                                    case 1:
                                        typebt[i].setText("");
                                        break;
                                    case 2:
                                        typebt[i].setText("");
                                        break;
                                    case 3:
                                        typebt[i].setText("");
                                        break;
                                    case 4:
                                        typebt[i].setText("");
                                        break;
                                    case 5:
                                        typebt[i].setText("");
                                        break;
                                }
                            }else {
                                i--;
                            }
                            j++;
                            nowtype=j;
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
            }
        });

        // Minus one, with 1 as the floor.
        countbt[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    if (ticketno == 1){
                        ticketno = 1;
                    }else {
                        ticketno--;
                    }

                    ticketcounttv.setText(String.valueOf(ticketno));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Minus ten, floored at 1: 15 becomes 5, and 7 becomes 1 instead of -3.
        countbt[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    if ((ticketno-10)<1){
                        ticketno = 1;
                    }else {
                        ticketno=ticketno-10;
                    }
                    ticketcounttv.setText(String.valueOf(ticketno));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Plus one. The count has no upper bound.
        countbt[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    ticketno++;
                    ticketcounttv.setText(String.valueOf(ticketno));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Plus ten, also unbounded.
        countbt[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    ticketno=ticketno+10;

                    ticketcounttv.setText(String.valueOf(ticketno));
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Adds the selected stop, type and count to the cart. Prices come from the Ticket table;
        // the cart text and totals are updated, and one map per leg goes into ticketlist for the
        // next print.
        ticketok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    globalVariable.writelog("seltpye "+seltype);
                    possetting.clearText();
                    HashMap<String, String> hashMap;
                    SQLiteDatabase dbbtn = DH.getWritableDatabase();
                    // Matches the stop by its destination name rather than by selstopid, with the
                    // station id from globalVariable as sta1_id. The values are concatenated into
                    // the SQL text.
                    Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = '" + selroute+"' AND sta1_id= '"+globalVariable.getSta_id() + "' AND destination= '" + selstop + "' AND ticket_type= '" + seltype + "'", null);
                    while (cbtn.moveToNext()) {
                        // Column 11 is read as the price, and columns 2, 13 and 14 below as route
                        // name, matrix route id and remark, so these indexes depend on the table's
                        // column order.
                        int price = cbtn.getInt(11);
                        int price2 = 0;
                        // Type 7 sells both directions. A second query swaps the ends, taking the
                        // selected stop as origin and the station as sta2_id, and its price
                        // becomes price2.
                        if (seltype == 7){
                            Cursor cbtn2 = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = '" + selroute+"' AND sta2_id= '"+globalVariable.getSta_id() + "' AND origin= '" + selstop + "' AND ticket_type= '" + seltype + "'", null);
                            while (cbtn2.moveToNext()) {
                                // If several rows match, the last one's price is kept; if none
                                // matches, price2 stays 0.
                                price2 = cbtn2.getInt(11);
                            }
                            cbtn2.close();
                            // Each type 7 ticket counts as two. For example, 3 tickets at 40 out
                            // and 35 back add 3*(40+35)=225 to total and 6 to totalticket.
                            ticketlisttv.append(seltypename+" * "+ticketno*2+" = "+ticketno*(price+price2)+"");
                            total+=ticketno*(price+price2);
                            totalticket+=ticketno*2;
                        }else {
                            ticketlisttv.append(seltypename+" * "+ticketno+" = "+ticketno*price+"");
                            total+=ticketno*price;
                            totalticket+=ticketno;
                        }

                        globalVariable.writelog("total "+total);
                        globalVariable.writelog("totalticket "+totalticket);
                        totalmoneytv.setText(""+total+"");

                        // Map for the outbound leg. The count is stored once, and selaticket
                        // prints that many copies.
                        hashMap = new HashMap<String,String>();
                        hashMap.put("route_id",selroute);
                        hashMap.put("route_name",cbtn.getString(2));
                        hashMap.put("sta1_id",globalVariable.getSta_id());
                        hashMap.put("origin",globalVariable.getStation_name());
                        hashMap.put("sta2_id",selstopid);
                        hashMap.put("destination",selstop);
                        hashMap.put("ticket_type",String.valueOf(seltype));
                        hashMap.put("ticket_name",seltypename);
                        hashMap.put("ticketno",String.valueOf(ticketno));
                        hashMap.put("price",String.valueOf(price));
                        hashMap.put("id",globalVariable.getEmpID());
                        hashMap.put("name",globalVariable.getEmpname());
                        hashMap.put("machine_no",globalVariable.getMachine_no());
                        hashMap.put("agency",String.valueOf(globalVariable.isAgency()));
                        hashMap.put("matrix_route_id",cbtn.getString(13));
                        hashMap.put("remark",cbtn.getString(14));

                        if (seltype == 7){
                            hashMap.put("direction","");
                        }else {
                            hashMap.put("direction","");
                        }

                        ticketlist.add(hashMap);
                        // Return-leg map for type 7: origin and destination are swapped and the
                        // price is price2, so the cart holds two maps and prints both legs.
                        if (seltype == 7){
                            hashMap = new HashMap<String,String>();
                            hashMap.put("route_id",selroute);
                            hashMap.put("route_name",cbtn.getString(2));
                            hashMap.put("",globalVariable.getSta_id());
                            hashMap.put("destination",globalVariable.getStation_name());
                            hashMap.put("",selstopid);
                            hashMap.put("origin",selstop);
                            hashMap.put("ticket_type",String.valueOf(seltype));
                            hashMap.put("ticket_name",seltypename);
                            hashMap.put("ticketno",String.valueOf(ticketno));
                            hashMap.put("price",String.valueOf(price2));
                            hashMap.put("",globalVariable.getEmpID());
                            hashMap.put("name",globalVariable.getEmpname());
                            hashMap.put("machine_no",globalVariable.getMachine_no());
                            hashMap.put("agency",String.valueOf(globalVariable.isAgency()));
                            hashMap.put("matrix_route_id",cbtn.getString(13));
                            hashMap.put("remark",cbtn.getString(14));
                            hashMap.put("direction","");
                            ticketlist.add(hashMap);
                        }

                        // The count goes back to 1 after each matched row, so the next line starts
                        // fresh. When no row matches, the loop body never runs and the count is
                        // kept.
                        ticketno = 1;
                        ticketcounttv.setText(String.valueOf(ticketno));
                    }

                    cbtn.close();
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Empties the cart and its totals without printing; the counter and the selection stay as
        // they are.
        ticketclear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                try {
                    ticketlisttv.setText("");
                    totalmoneytv.setText("");
                    total = 0;
                    totalticket = 0;
                    ticketlisttv.setScrollY(0);
                    ticketlist.clear();
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        });

        // Reprints the last sale, either as normal tickets after a confirmation or as the last
        // fill ticket directly, and only when no print thread is running.
        ticketreprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                if (!globalVariable.isSalebtflag()){
                    try {
                        Log.d("kevin","getTicketreprintlist "+globalVariable.getTicketreprintlist().isEmpty());

                        // The most recent print thread sets isfill, so the reprint follows
                        // whichever kind was printed last.
                        if (!isfill){
                            if (!globalVariable.getTicketreprintlist().isEmpty()){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle("");
                                // The dialog shows temp, the per-ticket summary of the last sale.
                                builder.setMessage("\u662f\u5426\u91cd\u65b0\u51fa\u7968\n"+temp);
                                builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        globalVariable.writelog("\u6309\u91cd\u65b0\u51fa\u7968 \u53d6\u6d88");
                                        dialog.dismiss();
                                    }
                                });
                                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        globalVariable.writelog("\u6309\u91cd\u65b0\u51fa\u7968 \u78ba\u5b9a");
                                        // The flag is set on the UI thread before the thread
                                        // starts, so a second press before the thread runs already
                                        // sees it. reprintthread clears it when done.
                                        globalVariable.setSalebtflag(true);
                                        // The thread receives the global reprint list itself and
                                        // reprints as many records as that list holds when it
                                        // runs.
                                        reprintthread reprintthread = new reprintthread(globalVariable.getTicketreprintlist());
                                        reprintthread.start();
                                        dialog.dismiss();
                                    }
                                });
                                // Not cancellable, so the dialog closes only through its two
                                // buttons.
                                builder.setCancelable(false);
                                builder.create().show();
                            }
                        }else {
                            // lasttid is empty until a fill ticket has been printed, so the press
                            // does nothing before that.
                            if (!lasttid.equals("")){
                                globalVariable.setSalebtflag(true);
                                reprintfillthread reprintfillthread = new reprintfillthread(lasttid, lastprice);
                                reprintfillthread.start();
                            }
                        }


                    }catch (Exception e){
                        // Any exception here releases the flag, so the buttons do not stay locked.
                        globalVariable.setSalebtflag(false);
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }else {
                    // A print is still running, so the host is only told and the press is logged.
                    callBackValue.isprinting();
                    globalVariable.writelog("\u91cd\u65b0\u51fa\u7968\u6d41\u7a0b\u9032\u884c\u4e2d");
                }
            }
        });

        // Prints the cart when it has lines. With an empty cart, it sells the currently selected
        // stop, type and count at once.
        ticketprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog(""+globalVariable.isSalebtflag());

                Log.d("kevin", "ticketprint"+globalVariable.isSalebtflag());
                if (!globalVariable.isSalebtflag()) {
                    globalVariable.writelog("\u51fa\u7968\u6d41\u7a0b\u958b\u59cb");
                    try {
                        if (!ticketlist.isEmpty()) {
                            // Locks the buttons until selaticket finishes and clears the flag.
                            globalVariable.setSalebtflag(true);
                            globalVariable.writelog("");
                            possetting.clearText();
                            possetting.lineDisplay(1, "TOTAL:");
                            String fullspace = "";
                            // Pads the amount to 20 characters including the $ sign. The loop adds
                            // 19 minus the digit count in spaces, so 150 gets 16 spaces and "$150"
                            // ends the line.
                            for (int i = 1; i < 20 - String.valueOf(total).length(); i++) {
                                fullspace += " ";
                            }
                            possetting.lineDisplay(2, fullspace + "$" + String.valueOf(total));
                            globalVariable.writelog(totalticket + " $ " + total);
                            // saleticket copies ticketlist into the thread and then empties it, so
                            // the reset below does not touch what is being printed.
                            saleticket();
                            ticketlisttv.setText("");
                            totalmoneytv.setText("");
                            globalVariable.writelog("+$" + total);
                            globalVariable.writelog("" + totalticket);
                            // The cart totals and the counter reset right away. The type buttons
                            // lose their highlight but stay enabled for the same stop.
                            total = 0;
                            totalticket = 0;
                            ticketno = 1;
                            ticketcounttv.setText(String.valueOf(ticketno));
                            for (int i = 0; i < typebt.length; i++) {
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                if (typebt[i].isEnabled()) {
                                    typebt[i].setTextColor(Color.parseColor("#000000"));
                                }
                            }
                            ticketlisttv.setScrollY(0);
                        } else {
                            // Direct sale path: ticketlist is empty, so each matching row builds
                            // its maps and is printed on its own.
                            globalVariable.writelog("");
                            Log.d("kevin", "");
                            HashMap<String, String> hashMap;
                            SQLiteDatabase dbbtn = DH.getWritableDatabase();
                            // This query matches the stop by selstopid, unlike ticketok, which
                            // uses the stop name.
                            Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = '" + selroute + "' AND sta1_id= '" + globalVariable.getSta_id() + "' AND sta2_id= '" + selstopid + "' AND ticket_type= '" + seltype + "'", null);
                            int price2 = 0;
                            // The flag is set only when a price row exists; with no row, nothing
                            // prints and the buttons stay free.
                            if (cbtn.getCount() == 0){
                                globalVariable.setSalebtflag(false);
                            }else {
                                globalVariable.setSalebtflag(true);
                            }
                            while (cbtn.moveToNext()) {
                                int price = cbtn.getInt(11);
                                globalVariable.writelog("$ " + price);
                                hashMap = new HashMap<String, String>();
                                hashMap.put("route_id", selroute);
                                hashMap.put("route_name", cbtn.getString(2));
                                hashMap.put("sta1_id", globalVariable.getSta_id());
                                hashMap.put("origin", globalVariable.getStation_name());
                                hashMap.put("sta2_id", selstopid);
                                hashMap.put("destination", selstop);
                                hashMap.put("ticket_type", String.valueOf(seltype));
                                hashMap.put("ticket_name", seltypename);
                                hashMap.put("ticketno", String.valueOf(ticketno));
                                hashMap.put("price", String.valueOf(price));
                                hashMap.put("id", globalVariable.getEmpID());
                                hashMap.put("name", globalVariable.getEmpname());
                                hashMap.put("machine_no", globalVariable.getMachine_no());
                                hashMap.put("agency", String.valueOf(globalVariable.isAgency()));
                                hashMap.put("matrix_route_id", cbtn.getString(13));
                                hashMap.put("remark", cbtn.getString(14));

                                if (seltype == 7) {
                                    hashMap.put("direction", "");
                                } else {
                                    hashMap.put("direction", "");
                                }

                                ticketlist.add(hashMap);
                                if (seltype == 7) {
                                    // Return-leg price with the ends swapped: the last matching
                                    // row wins, and it stays 0 if none matches.
                                    Cursor cbtn2 = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = '" + selroute + "' AND sta2_id= '" + globalVariable.getSta_id() + "' AND sta1_id= '" + selstopid + "' AND ticket_type= '" + seltype + "'", null);
                                    while (cbtn2.moveToNext()) {
                                        price2 = cbtn2.getInt(11);
                                    }
                                    cbtn2.close();
                                    hashMap = new HashMap<String, String>();
                                    hashMap.put("route_id", selroute);
                                    hashMap.put("route_name", cbtn.getString(2));
                                    hashMap.put("", globalVariable.getSta_id());
                                    hashMap.put("destination", globalVariable.getStation_name());
                                    hashMap.put("", selstopid);
                                    hashMap.put("origin", selstop);
                                    hashMap.put("ticket_type", String.valueOf(seltype));
                                    hashMap.put("ticket_name", seltypename);
                                    hashMap.put("ticketno", String.valueOf(ticketno));
                                    hashMap.put("price", String.valueOf(price2));
                                    hashMap.put("", globalVariable.getEmpID());
                                    hashMap.put("name", globalVariable.getEmpname());
                                    hashMap.put("machine_no", globalVariable.getMachine_no());
                                    hashMap.put("agency", String.valueOf(globalVariable.isAgency()));
                                    hashMap.put("matrix_route_id", cbtn.getString(13));
                                    hashMap.put("remark", cbtn.getString(14));
                                    hashMap.put("direction", "");
                                    ticketlist.add(hashMap);
                                }
                                // The amount shown covers this row only: count times price, or
                                // count times both legs for type 7, padded to 20 characters as in
                                // the cart path.
                                possetting.clearText();
                                possetting.lineDisplay(1, "TOTAL:");

                                String fullspace = "";

                                if (seltype == 7) {
                                    for (int i = 1; i < 20 - String.valueOf(ticketno * (price + price2)).length(); i++) {
                                        fullspace += " ";
                                    }

                                    possetting.lineDisplay(2, fullspace + "$" + String.valueOf(ticketno * (price + price2)));
                                    globalVariable.writelog(ticketno * 2 + " $ " + ticketno * (price + price2));
                                } else {
                                    for (int i = 1; i < 20 - String.valueOf(ticketno * price).length(); i++) {
                                        fullspace += " ";
                                    }
                                    possetting.lineDisplay(2, fullspace + "$" + String.valueOf(ticketno * price));
                                    globalVariable.writelog(ticketno + " $ " + ticketno * price);
                                }

                                // Called once per matched row. The thread copies the maps added
                                // for this row and the call empties ticketlist again, so each row
                                // prints separately.
                                saleticket();

                                if (seltype == 7){
                                    globalVariable.writelog("+$" + ticketno * (price+price2));
                                    globalVariable.writelog("" + ticketno * 2);
                                }else {
                                    globalVariable.writelog("+$" + ticketno * price);
                                    globalVariable.writelog("" + ticketno);
                                }
                            }
                            cbtn.close();
                            // The counter returns to 1 whether or not a row matched.
                            ticketno = 1;
                            ticketcounttv.setText(String.valueOf(ticketno));
                        }
                    } catch (Exception e) {
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }else {
                    callBackValue.isprinting();
                    globalVariable.writelog("\u51fa\u7968\u6d41\u7a0b\u9032\u884c\u4e2d");
                }
            }
        });

        // Sells a fill ticket at a typed price, based on the last printed map. It is allowed only
        // when no print is running and the reprint list is not empty.
        ticketfillprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                globalVariable.writelog("");
                Log.d("kevin","getTicketreprintlist "+globalVariable.getTicketreprintlist().isEmpty());
                if (!globalVariable.isSalebtflag()){
                    try {
                        if (!globalVariable.getTicketreprintlist().isEmpty()){
                            Log.d("kevin",""+globalVariable.getTicketreprintlist().isEmpty());
                            final AlertDialog.Builder pricebuilder = new AlertDialog.Builder(getContext());
                            pricebuilder.setTitle("");
                            // The message shows the route id of lasthashMap, which comes from the
                            // last sale.
                            pricebuilder.setMessage(""+lasthashMap.get("route_id")+"");
                            final EditText editText = new EditText(getContext());
                            // Limits the keyboard to digits. printfillthread still parses the text
                            // with Integer.valueOf, which throws on values beyond the int range.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            pricebuilder.setView(editText);
                            pricebuilder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty price only triggers fillnoprice; the dialog closes
                                    // in both cases.
                                    if (!editText.getText().toString().equals("")){
                                        globalVariable.writelog("$ "+editText.getText().toString());
                                        // lasthashMap is changed in place: the type becomes 6 and
                                        // the typed price replaces the old one, so a later fill
                                        // starts from these values.
                                        lasthashMap.put("ticket_type","6");
                                        lasthashMap.put("ticket_name","");
                                        lasthashMap.put("price",editText.getText().toString());
                                        possetting.clearText();
                                        possetting.lineDisplay(1,"TOTAL:");
                                        String fullspace = "";
                                        // Uses the same 20-character right alignment as the sale
                                        // total, based on the length of the typed text.
                                        for (int i = 1;i < 20-editText.getText().toString().length();i++){
                                            fullspace +=" ";
                                        }
                                        possetting.lineDisplay(2,fullspace+"$"+editText.getText().toString());
                                        globalVariable.setSalebtflag(true);
                                        // The thread gets this same map object.
                                        printfillthread printfillthread = new printfillthread(lasthashMap);
                                        printfillthread.start();
                                    }else {
                                        callBackValue.fillnoprice();
                                    }

                                    dialog.dismiss();
                                }
                            });

                            pricebuilder.setNegativeButton("", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });

                            // Not cancellable; only the two buttons close it.
                            pricebuilder.setCancelable(false);
                            pricebuilder.create().show();
                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }else {
                    callBackValue.isprinting();
                    globalVariable.writelog("\u51fa\u7968\u6d41\u7a0b\u9032\u884c\u4e2d");
                }


            }
        });

        // Density times 160 is passed to the LayoutParams constructors, for example 240 on a
        // 1.5-density screen. Each view then overwrites width and height with fixed pixel values.
        size = (int) (getResources().getDisplayMetrics().density * 160);
        // initview creates the route and stop buttons that creatrouteview fills, so it must run
        // first.
        initview();
        creatrouteview();
        return v;
    }

    /**
     * Closes the display port and drops the unprinted cart and the selection. Page positions and
     * button texts are not reset here.
     */
    @Override
    public void onStop() {
        super.onStop();
        try{
            possetting.clearText();
            possetting.close();
        }catch (Exception e){
            e.printStackTrace();
            globalVariable.writeexception(e);
        }
        ticketlist.clear();
        selroute="";
        selstop="";
        seltype=0;
        seltypename="";
        selstopid="";
    }

    /**
     * Loads the routes served from this station, shows the first page of up to eight and adds page
     * buttons when there are more.
     */
    public void creatrouteview(){

        // Cleared so that a second call does not append duplicates.
        if (!routelist.isEmpty()) {
            routelist.clear();
        }
        // Returns one row per route_id among tickets leaving this station, ordered by remark.
        // Column 1 is kept as the route id shown on the button.
        Cursor c = db.rawQuery(" SELECT * FROM Ticket where sta1_id= ? group by route_id ORDER BY remark", new String[]{String.valueOf(globalVariable.getSta_id())});

        Log.d("kevin","SaleFragment onCreateView "+ c.getCount());
        while (c.moveToNext()){
            Log.d("kevin","SaleFragment "+c.getString(1));
            routelist.add(c.getString(1));
        }

        c.close();
        // Paging buttons appear only for nine or more routes. They sit to the right of the
        // four-column grid at fixed pixel positions.
        if (routelist.size()>8){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 1;
            lp.leftMargin = 681;
            lp.width = 91;
            lp.height = 75;
            routeup = new Button(getContext());
            routeup.setBackground(getResources().getDrawable(R.drawable.routeup));
            routeup.setLayoutParams(lp);
            rl.addView(routeup);

            // Previous route page: clears the stop list, type slots, selection and counter, then
            // shows the eight routes of the new page.
            routeup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog("");
                    try {
                        if (routeline > 0){
                            if (!stoplist.isEmpty()) {
                                stoplist.clear();
                                stopidlist.clear();
                            }
                            Arrays.fill(typeenable,0);
                            if (stopup != null){
                                rl.removeView(stopup);
                            }

                            if (stopdown != null) {
                                rl.removeView(stopdown);
                            }

                            routeline--;
                            for (int i = 0;i<8;i++){
                                routebt[i].setText("");
                                routebt[i].setBackground(getResources().getDrawable(R.drawable.route));
                                routebt[i].setTextColor(Color.parseColor("#000000"));
                            }


                            for (int i = 0 ;i < stopbt.length ;i++){
                                stopbt[i].setText("");
                                stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
                                stopbt[i].setTextColor(Color.parseColor("#000000"));
                            }
                            selroute = "";
                            selstop = "";
                            seltype = 0;
                            ticketno = 1;
                            typeline = 0;
                            routenametv.setText("");

                            ticketcounttv.setText(String.valueOf(ticketno));
                            nexttype.setBackground(getResources().getDrawable(R.drawable.type));

                            for (int i = 0;i< typebt.length;i++){
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                typebt[i].setTextColor(Color.parseColor("#000000"));
                                typebt[i].setEnabled(false);
                                typebt[i].setText("");
                            }

                            // Stops at eight buttons or at the end of the list. With 19 routes,
                            // page 2 shows indexes 16 to 18 and leaves buttons 3 to 7 blank.
                            for (int i = 0;i<routelist.size() && i != 8 && (routeline*8)+i != routelist.size();i++){
                                routebt[i].setText(routelist.get((routeline*8)+i));
                            }
                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });

            lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 76;
            lp.leftMargin = 681;
            lp.width = 91;
            lp.height = 75;
            routedown = new Button(getContext());
            routedown.setBackground(getResources().getDrawable(R.drawable.routedown));
            routedown.setLayoutParams(lp);
            rl.addView(routedown);

            // Next route page, with the same resets as routeup.
            routedown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog("");
                    try{
                        // Moves on only if a route exists past this page. With 19 routes, 19 > 16
                        // allows the move from page 1 to page 2, but 19 > 24 fails, so page 2 is
                        // the last.
                        if (routelist.size() > ((routeline+1)*8)){
                            if (!stoplist.isEmpty()) {
                                stoplist.clear();
                                stopidlist.clear();
                            }
                            Arrays.fill(typeenable,0);
                            if (stopup != null){
                                rl.removeView(stopup);
                            }

                            if (stopdown != null) {
                                rl.removeView(stopdown);
                            }
                            routeline++;

                            for (int i = 0;i<8;i++){
                                routebt[i].setText("");
                                routebt[i].setBackground(getResources().getDrawable(R.drawable.route));
                                routebt[i].setTextColor(Color.parseColor("#000000"));
                            }
                            for (int i = 0;i < stopbt.length ;i++){
                                stopbt[i].setText("");
                                stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
                                stopbt[i].setTextColor(Color.parseColor("#000000"));
                            }

                            selroute = "";
                            selstop = "";
                            seltype = 0;
                            ticketno = 1;
                            typeline = 0;
                            routenametv.setText("");

                            ticketcounttv.setText(String.valueOf(ticketno));
                            nexttype.setBackground(getResources().getDrawable(R.drawable.type));
                            for (int i = 0;i< typebt.length;i++){
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                typebt[i].setTextColor(Color.parseColor("#000000"));
                                typebt[i].setEnabled(false);
                                typebt[i].setText("");
                            }

                            for (int i = 0;i<routelist.size() && i != 8 && (routeline*8)+i != routelist.size();i++){
                                routebt[i].setText(routelist.get((routeline*8)+i));
                            }

                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }

                }
            });
        }

        // Sets the first page's texts and click listeners. Paging only rewrites the texts, so each
        // listener reads the route from its button's current text.
        for (int i = 0;i<routelist.size() && i != 8;i++){

            routebt[i].setText(routelist.get(i));

            routebt[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog(""+((Button)view).getText());
                    try {
                        // A blank button, past the end of the last page, is ignored.
                        if (!((Button)view).getText().toString().equals("")){
                            // A new route drops the type slots, the selected stop and type, and
                            // the counter.
                            Arrays.fill(typeenable,0);
                            possetting.clearText();
                            selroute = "";
                            selstop = "";
                            seltype = 0;
                            ticketno = 1;
                            typeline = 0;

                            ticketcounttv.setText(String.valueOf(ticketno));
                            nexttype.setBackground(getResources().getDrawable(R.drawable.type));
                            for (int i = 0;i< typebt.length;i++){
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                typebt[i].setTextColor(Color.parseColor("#000000"));
                                typebt[i].setEnabled(false);
                                typebt[i].setText("");
                            }
                            for (int i = 0;i < routebt.length;i++){
                                routebt[i].setBackground(getResources().getDrawable(R.drawable.route));
                                routebt[i].setTextColor(Color.parseColor("#000000"));
                            }

                            ((Button) view).setBackground(getResources().getDrawable(R.drawable.route_02));
                            ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));
                            SQLiteDatabase dbbtn = DH.getWritableDatabase();
                            // Looks up the clicked route by id. The loop sets the name bar,
                            // selroute and the stop buttons from the matching row.
                            Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = ? group by route_id ", new String[]{((Button) view).getText().toString()});

                            while (cbtn.moveToNext()) {
                                routenametv.setText(cbtn.getString(2));
                                selroute = cbtn.getString(1);
                                // Rebuilds the stop list and its paging for this route and
                                // station.
                                creatstopview(selroute, globalVariable.getSta_id());
                            }

                            cbtn.close();

                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });

        }

    }
    /**
     * Creates the route grid, the route name bar and the stop grid at fixed pixel positions, and
     * disables the type buttons until a stop is chosen.
     */
    public void initview(){

        for (int i = 0;i < 8;i++){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            // Two rows of four: button 5 gets top 75 and left 170.
            lp.topMargin = (i / 4)*75;
            lp.leftMargin = (i % 4)*170;
            lp.width = 172;
            lp.height = 77;
            routebt[i] = new Button(getContext());
            routebt[i].setBackground(getResources().getDrawable(R.drawable.route));
            routebt[i].setLayoutParams(lp);
            routebt[i].setTextSize(30);
            rl.addView(routebt[i]);
        }

        // The name bar sits under the route grid, at top 151 and full width.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = 151;
        lp.leftMargin = 0;
        lp.width = 773;
        lp.height = 88;
        routenametv = new TextView(getContext());
        routenametv.setGravity(Gravity.CENTER_VERTICAL);
        routenametv.setBackground(getResources().getDrawable(R.drawable.show_route));
        routenametv.setTextColor(Color.parseColor("#000000"));
        routenametv.setLayoutParams(lp);
        routenametv.setTextSize(40);

        rl.addView(routenametv);

        for (int i = 0;i < 12;i++){
            RelativeLayout.LayoutParams lpstop = new RelativeLayout.LayoutParams(size, size);
            // Three rows of four under the name bar: stop 9 gets top 2*115+239=469 and left 170.
            lpstop.topMargin = (i / 4)*115+239;
            lpstop.leftMargin = (i % 4)*170;
            lpstop.width = 172;
            lpstop.height = 116;
            stopbt[i] = new Button(getContext());
            stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
            stopbt[i].setLayoutParams(lpstop);
            stopbt[i].setTextSize(30);
            stopbt[i].setAllCaps(false);
            rl.addView(stopbt[i]);
        }

        for (int i = 0; i < typebt.length ;i++){
            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
            typebt[i].setTextColor(Color.parseColor("#000000"));
            typebt[i].setEnabled(false);
            typebt[i].setText("");
        }

    }

    /**
     * Loads the stops reachable from sta1_id on route_id into stoplist and stopidlist, shows the
     * first twelve and rebuilds the stop paging buttons.
     */
    public void creatstopview(String route_id,String sta1_id){

        SQLiteDatabase dbbtn = DH.getWritableDatabase();
        // Returns one row per sta2_id and destination pair, ordered by destination_seq read as a
        // number so that 10 sorts after 9. The values are concatenated into the SQL text.
        Cursor cbtn = dbbtn.rawQuery(" SELECT DISTINCT(sta2_id),destination FROM Ticket  WHERE route_id = '" + route_id + "' AND sta1_id= '" + sta1_id + "'  ORDER BY cast(destination_seq as int)", null);

        // All twelve buttons are blanked first, so a shorter list leaves no old names behind.
        for (int i =0;i<stopbt.length;i++){
            stopbt[i].setText("");
            stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
            stopbt[i].setTextColor(Color.parseColor("#000000"));
        }

        if (!stoplist.isEmpty()) {
            stoplist.clear();
            stopidlist.clear();
        }

        while (cbtn.moveToNext()){
            stoplist.add(cbtn.getString(1));
            stopidlist.add(cbtn.getString(0));
        }
        cbtn.close();
        // A new route starts on the first stop page.
        stopline = 0;
        // Paging buttons from the previous route are removed from the layout before new ones may
        // be added, so they never pile up.
        if (stopup != null){
            rl.removeView(stopup);
        }

        if (stopdown != null) {
            rl.removeView(stopdown);
        }

        // Paging appears from 13 stops on, to the right of the stop grid near its top.
        if (stoplist.size()>12){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 239;
            lp.leftMargin = 681;
            lp.width = 91;
            lp.height = 75;

            stopup = new Button(getContext());
            stopup.setBackground(getResources().getDrawable(R.drawable.stopup));
            stopup.setLayoutParams(lp);
            rl.addView(stopup);

            // Previous stop page. The stop choice, type and counter are reset even when already on
            // the first page.
            stopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog("");
                    possetting.clearText();
                    selstop = "";
                    seltype = 0;
                    ticketno = 1;
                    typeline = 0;
                    ticketcounttv.setText(String.valueOf(ticketno));
                    Arrays.fill(typeenable,0);

                    nexttype.setBackground(getResources().getDrawable(R.drawable.type));
                    try {
                        for (int i = 0; i < typebt.length ;i++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(false);
                            typebt[i].setText("");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    try{
                        if (stopline > 0){
                            stopline--;
                            for (int i = 0;i < 12;i++){
                                stopbt[i].setText("");
                                stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
                                stopbt[i].setTextColor(Color.parseColor("#000000"));
                            }
                            // Stops at twelve buttons or at the end of the list, as the route
                            // paging does.
                            for (int i = 0;i < stoplist.size() && i != 12 && (stopline*12)+i != stoplist.size();i++){
                                stopbt[i].setText(stoplist.get((stopline*12)+i));
                            }
                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });

            lp = new RelativeLayout.LayoutParams(size, size);
            lp.topMargin = 314;
            lp.leftMargin = 681;
            lp.width = 91;
            lp.height = 75;

            stopdown = new Button(getContext());
            stopdown.setBackground(getResources().getDrawable(R.drawable.stopdown));
            stopdown.setLayoutParams(lp);
            rl.addView(stopdown);

            // Next stop page, with the same resets as stopup.
            stopdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog("");
                    possetting.clearText();
                    selstop = "";
                    selstopid = "";
                    seltype = 0;
                    ticketno = 1;
                    typeline = 0;

                    ticketcounttv.setText(String.valueOf(ticketno));
                    Arrays.fill(typeenable,0);

                    nexttype.setBackground(getResources().getDrawable(R.drawable.type));
                    try {
                        for (int i = 0; i < typebt.length ;i++){
                            typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                            typebt[i].setTextColor(Color.parseColor("#000000"));
                            typebt[i].setEnabled(false);
                            typebt[i].setText("");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                    try {
                        // With 30 stops, the move from page 0 to 1 is allowed because 30 > 12, and
                        // from page 1 to 2 because 30 > 24, which shows stops 24 to 29. Page 2
                        // goes no further.
                        if (stoplist.size() > ((stopline + 1) * 12)){
                            stopline++;
                            for (int i = 0;i < 12;i++){
                                stopbt[i].setText("");
                                stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
                                stopbt[i].setTextColor(Color.parseColor("#000000"));
                            }
                            for (int i = 0;i < stoplist.size() && i != 12 && (stopline*12)+i != stoplist.size();i++){
                                stopbt[i].setText(stoplist.get((stopline*12)+i));
                            }
                        }
                    } catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        // First page of stops, with their click listeners.
        for (int i = 0;i< stoplist.size() && i != 12;i++){
            stopbt[i].setText(stoplist.get(i));

            // Choosing a stop fills typeenable from the price rows, enables the type buttons and
            // preselects the first one.
            stopbt[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    globalVariable.writelog(""+((Button) view).getText());
                    try{
                        // Slots are cleared before the query, so types of an earlier stop do not
                        // remain.
                        Arrays.fill(typeenable,0);
                        possetting.clearText();

                        if (!((Button)view).getText().toString().equals("")){
                            selstop = "";
                            selstopid = "";
                            // seltype starts as 1 after a stop click.
                            seltype = 1;
                            ticketno = 1;
                            typeline = 0;
                            seltypename = "";

                            ticketcounttv.setText(String.valueOf(ticketno));

                            for (int i = 0;i < typebt.length;i++){
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                typebt[i].setTextColor(Color.parseColor("#000000"));
                                typebt[i].setEnabled(false);
                                typebt[i].setText("");
                            }
                            for (int i = 0;i < stopbt.length;i++){
                                stopbt[i].setBackground(getResources().getDrawable(R.drawable.stop));
                                stopbt[i].setTextColor(Color.parseColor("#000000"));
                            }

                            ((Button) view).setBackground(getResources().getDrawable(R.drawable.stop_02));
                            ((Button) view).setTextColor(Color.parseColor("#FFFFFF"));
                            selstop = ((Button) view).getText().toString();
                            // The id is found from the stop name's index in stoplist. If two stops
                            // share a name, indexOf returns the first, so both map to its id.
                            selstopid = stopidlist.get(stoplist.indexOf(selstop));
                            globalVariable.writelog("selstopid:"+selstopid);

                            int count = 0;
                            SQLiteDatabase dbbtn = DH.getWritableDatabase();
                            // Returns all price rows for this stop, ordered by ticket_type as a
                            // number.
                            Cursor cbtn = dbbtn.rawQuery(" SELECT * FROM Ticket  WHERE route_id = '" + selroute+"' AND sta1_id= '"+globalVariable.getSta_id() + "' AND sta2_id= '" + selstopid + "'  ORDER BY cast(ticket_type as int)", null);

                            while (cbtn.moveToNext()){
                                count++;
                                // Column 9 is read as the type code; codes other than 1, 2, 3, 4,
                                // 5 and 7 set no slot.
                                switch (cbtn.getString(9)){
                                    case "1":
                                        typeenable[0] = 1;
                                        break;
                                    case "2":
                                        typeenable[1] =1;
                                        break;
                                    case "4":
                                        typeenable[2] =1;
                                        break;
                                    case "5":
                                        typeenable[3] =1;
                                        break;
                                    case "3":
                                        typeenable[4] =1;
                                        break;
                                    case "7":
                                        typeenable[5] =1;
                                        break;
                                }

                            }
                            cbtn.close();

                            // The next-page button is enabled when more than four rows were found.
                            // The count is of rows, not of distinct slots.
                            if (count > 4){
                                nexttype.setEnabled(true);
                                nexttype.setBackground(getResources().getDrawable(R.drawable.typenext));
                            }else {
                                nexttype.setEnabled(false);
                                nexttype.setBackground(getResources().getDrawable(R.drawable.type));
                            }

                            // Fills the buttons from the enabled slots. For types 1, 2, 3 and 7,
                            // slots 0, 1, 4 and 5 land on buttons 0 to 3 and nowtype ends at 6.
                            // For five types, the loop stops after four buttons with nowtype at 4.
                            for (int i = 0,j = 0; i < typebt.length && j < typeenable.length  ;i++){
                                typebt[i].setBackground(getResources().getDrawable(R.drawable.type));
                                typebt[i].setTextColor(Color.parseColor("#000000"));
                                typebt[i].setEnabled(true);
                                if (typeenable[j] == 1){
                                    Log.d("kevin",""+i);
                                    Log.d("kevin",""+j);
                                    switch (j){
                                        case 0:
                                            typebt[i].setText("");
                                            break;
                                        case 1:
                                            typebt[i].setText("");
                                            break;
                                        case 2:
                                            typebt[i].setText("");
                                            break;
                                        case 3:
                                            typebt[i].setText("");
                                            break;
                                        case 4:
                                            typebt[i].setText("");
                                            break;
                                        case 5:
                                            typebt[i].setText("");
                                            break;
                                    }
                                }else {
                                    i--;
                                }
                                j++;
                                nowtype=j;
                            }

                            // Button 0 is shown as selected.
                            typebt[0].setBackground(getResources().getDrawable(R.drawable.type_02));
                            typebt[0].setTextColor(Color.parseColor("#FFFFFF"));
                        }
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Starts a selaticket thread for the current cart and empties ticketlist for new lines.
     */
    public void saleticket(){
        Log.d("kevin", "saleticket");
        // The copy is taken when the thread object is constructed here on the UI thread, before
        // the clear below. Clearing first would hand the thread an empty list, which it skips.
        selaticket selaticket = new selaticket();
        selaticket.start();
        // the thread prints its own copy
        ticketlist.clear();

        globalVariable.writelog("selaticket thread start");
    }

    /**
     * Appends one sale row to the day's CSV under the history folder, creating the file with a
     * header line on first use. Errors are only logged.
     */
    public void savehis(String ticket_id,HashMap<String ,String> data,String ticket_time) {
        try{
            Date date = new Date();
            // One file per day, named by sdFormatfile from the current time rather than from
            // ticket_time.
            File file = new File(globalVariable.getSdpath()+"/Ticket/History/", sdFormatfile.format(date) + ".csv");
            if(!file.exists())
            {
                // createNewFile throws when the History folder is missing. The exception is caught
                // below and no row is written.
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(new byte[]{});
                fos.write(
                        "票號,路線編號,上車站,下車站,票種,票價,售票時間,售票員,售票機機號,售票站,未/已退票\n".getBytes());
                fos.getFD().sync();
                fos.close();
            }
            FileOutputStream fos = new FileOutputStream(file, true);
            // Fields follow the header order: ticket id, route id, origin, destination, ticket
            // name with the remark appended directly, price, sale time, seller name, machine
            // number, station name and the refund status.
            fos.write((ticket_id+","+
                    data.get("route_id")+","+
                    data.get("origin")+","+
                    data.get("destination")+","+
                    data.get("ticket_name")+
                    data.get("remark")+","+
                    data.get("price")+","+
                    ticket_time+","+
                    data.get("name")+","+
                    data.get("machine_no")+","+
                    globalVariable.getStation_name()+
                    (Boolean.parseBoolean(data.get("agency"))? "":"")+
                    ",未退票\n").getBytes());
            fos.flush();
            // sync forces the row to the storage device before the method returns.
            fos.getFD().sync();
            fos.close();
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Records a sold ticket for the shift twice: once in globalVariable's ticket list and once as
     * a line appended to the seller's work file.
     */
    public void savework(HashMap<String ,String> data){

        // This check sits outside the try, so a map without destination or matrix_route_id throws
        // NullPointerException to the caller. In selaticket, that ends the whole print loop.
        if (data.get("destination").equals("")){
            globalVariable.getTicketlist().add(data.get("matrix_route_id")+";"+data.get("route_name")+""+data.get("ticket_name")+";"+data.get("price"));
        }else {
            // For matrix_route_id 9010 the line starts with route_id; otherwise it starts with
            // matrix_route_id. Fields are joined by ;.
            if (data.get("matrix_route_id").equals("9010")){
                globalVariable.getTicketlist().add(data.get("route_id")+";"+data.get("route_name")+";"+data.get("ticket_name")+";"+data.get("price"));
            }else {
                globalVariable.getTicketlist().add(data.get("matrix_route_id")+";"+data.get("route_name")+";"+data.get("ticket_name")+";"+data.get("price"));
            }
        }

        // One file per employee id, appended to across sales.
        File file = new File(globalVariable.getSdpath()+ "/Ticket/Work/", (globalVariable.getEmpID()+".txt"));

        try{
            FileOutputStream fos = new FileOutputStream(file, true);


            // Writes the same text as the in-memory entry, followed by a newline.
            if (data.get("destination").equals("")){
                fos.write((data.get("matrix_route_id")+";"+data.get("route_name")+""+data.get("ticket_name")+";"+data.get("price")+"\n").getBytes());
            }else {
                if (data.get("matrix_route_id").equals("9010")){
                    fos.write((data.get("route_id")+";"+data.get("route_name")+";"+data.get("ticket_name")+";"+data.get("price")+"\n").getBytes());
                }else {
                    fos.write((data.get("matrix_route_id")+";"+data.get("route_name")+";"+data.get("ticket_name")+";"+data.get("price")+"\n").getBytes());
                }
            }

            fos.flush();
            fos.getFD().sync();
            fos.close();

        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }

    }

    /**
     * Sends one sale ticket to the printer through Print and ends with a paper cut. Exceptions are
     * logged and swallowed, so selaticket still counts the ticket.
     */
    public void printticket(String ticket_id,HashMap<String ,String> data,String ticket_time){
        try{
            Print.PrintText("",1,2,17);

            Print.PrintText(ticket_time,0,1,17);

            Print.PrintText(data.get("machine_no")+"                "+data.get("id"),0,0,0);

            // The id is split after six characters, so 12345678901237 prints as 123456-78901237.
            // Ids shorter than six characters throw.
            Print.PrintText(ticket_id.substring(0,6)+"-"+ticket_id.substring(6,ticket_id.length()),0,0,0);

            if (!data.get("ticket_name").equals("") && !data.get("ticket_name").equals("")){
                Print.PrintText(data.get("ticket_name"),0,10,17);
            }else {
                Print.PrintText(data.get("ticket_name")+"",0,10,17);
            }


            if (!data.get("ticket_name").equals("")){
                Print.PrintText(""+data.get("origin")+" -> "+data.get("destination"),0,0,17);
            }

            if (!data.get("remark").equals("null")){
                Print.WriteData(new byte[]{});
                Print.PrintText("["+data.get("remark")+"]",0,1,17);
            }else {
                Print.PrintText("\n");
            }


            Print.WriteData(new byte[]{});
            Print.PrintText(""+data.get("price")+""+data.get("direction")+"]",1,1,17);

            if (!data.get("ticket_name").equals("")){
                // The barcode content is the ticket id with the price appended: 12345678901237 and
                // 40 give 1234567890123740.
                Print.PrintBarCode(69,ticket_id+data.get("price"),1,80,0,1);

                if (!data.get("ticket_name").equals("")){
                    Print.WriteData(new byte[]{});
                    Print.PrintText("\u9650\u7576\u65e5\u4f7f\u7528\u903e\u671f\u4f5c\u5ee2\n",1,1,17);
                    Print.PrintText("");
                    Print.WriteData(new byte[]{});
                    Print.PrintText("",0,1,17);
                }

            }else {
                Print.PrintText("\n\n");
            }


            if (!data.get("ticket_name").equals("")){
                Print.PrintText(ticket_time,0,0,0);
            }

            if (!data.get("ticket_name").equals("")){

                if (!data.get("ticket_name").equals("")){
                    Print.PrintText(ticket_id.substring(0,6)+"-"+ticket_id.substring(6,ticket_id.length()),0,0,0);
                    Print.WriteData(new byte[]{});
                    Print.PrintText(""+data.get("origin")+" - "+data.get("destination"),1,1,17);
                    Print.WriteData(new byte[]{});
                    if (!data.get("remark").equals("null")){
                        Print.PrintText(""+data.get("ticket_name")+"  "+data.get("price")+""+data.get("remark")+"]",1,1,17);
                    }else {
                        Print.PrintText(""+data.get("ticket_name")+"  "+data.get("price")+"",1,1,17);
                    }
                }
            }
            Print.CutPaper(1,2);

        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Prints each reprint record again with the current time on top and the original sale time
     * lower down, pausing 500 ms between tickets.
     */
    public void reprintticket(ArrayList<String > datalist){
        try{
            if (!datalist.isEmpty()){
                // the first failing ticket stops the whole reprint
                for (int i=0;i<datalist.size();i++){
                    callBackValue.SendMessageValue("\u91cd\u65b0\u5217\u5370\u7968\u5238\u4e2d");
                    // Records come from selaticket with these fields: 0 sale time, 1 machine
                    // number, 2 employee id, 3 ticket id, 4 ticket name, 5 origin, 6 destination,
                    // 7 price, 8 direction, 9 remark. split drops trailing empty fields, so a
                    // record that ends in empty values yields a shorter array.
                    String[] data = datalist.get(i).split(";");
                    Print.PrintText("",1,2,17);
                    Date date = new Date();
                    // The top time is the reprint time, not the original sale time.
                    Print.PrintText(sdFormat.format(date),0,1,17);
                    Print.PrintText(data[1]+"                "+data[2],0,0,0);
                    Print.PrintText(data[3].substring(0,6)+"-"+data[3].substring(6,data[3].length()),0,0,0);

                    if (!data[4].equals("") && !data[4].equals("")){
                        Print.PrintText(data[4],0,10,17);
                    }else {
                        Print.PrintText(data[4]+"",0,10,17);
                    }


                    if (!data[4].equals("")){
                        Print.PrintText(""+data[5]+" -> "+data[6],0,0,17);
                    }

                    if (!data[9].equals("null")){
                        Print.WriteData(new byte[]{});
                        Print.PrintText("["+data[9]+"]",0,1,17);
                    }else {
                        Print.PrintText("\n");
                    }


                    Print.WriteData(new byte[]{});
                    Print.PrintText(""+data[7]+""+data[8]+"]",1,1,17);

                    if (!data[4].equals("")){
                        // Same barcode as the original ticket: ticket id followed by price.
                        Print.PrintBarCode(69,data[3]+data[7],1,80,0,1);

                        if (!data[4].equals("")){
                            Print.WriteData(new byte[]{});
                            Print.PrintText("*\u9650\u7576\u65e5\u4f7f\u7528\u903e\u671f\u4f5c\u5ee2*\n",1,1,17);
                            Print.PrintText("");
                            Print.WriteData(new byte[]{});
                            Print.PrintText("",0,1,17);
                        }

                    }else {
                        Print.PrintText("\n\n");
                    }


                    if (!data[4].equals("")){
                        // The lower section carries the original sale time.
                        Print.PrintText(data[0],0,0,0);
                    }

                    if (!data[4].equals("")){

                        if (!data[4].equals("")){
                            Print.PrintText(data[3].substring(0,6)+"-"+data[3].substring(6,data[3].length()),0,0,0);
                            Print.WriteData(new byte[]{});
                            Print.PrintText(""+data[5]+" - "+data[6],1,1,17);
                            Print.WriteData(new byte[]{});
                            if (!data[9].equals("null")){
                                Print.PrintText(""+data[4]+"  "+data[7]+""+data[9]+"]",1,1,17);
                            }else {
                                Print.PrintText(""+data[4]+"  "+data[7]+"",1,1,17);
                            }
                        }
                    }

                    Print.CutPaper(1,2);
                    try {
                        // Half a second passes before the next record.
                        Thread.sleep(500);
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariable.writeexception(e);
                    }
                }
            }
        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Prints a fill ticket: the time, machine and employee, the split ticket id and the typed
     * price, then cuts. Errors are only logged.
     */
    public void printfillticket(String datetime,String machine_no,String empid,String ticketid,String price){
        try{
            Print.PrintText("",1,2,17);

            Print.PrintText(datetime,0,1,17);

            Print.PrintText(machine_no+"                "+empid,0,0,0);

            Print.PrintText(ticketid.substring(0,6)+"-"+ticketid.substring(6,ticketid.length()),0,0,0);

            Print.PrintText("",0,10,17);

            Print.WriteData(new byte[]{});
            Print.PrintText(""+price+"",1,1,17);

            Print.WriteData(new byte[]{});
            Print.PrintText("\n\n"+datetime,0,0,0);
            Print.CutPaper(1,2);

        }catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }

    /**
     * Computes a check digit from the first 13 digits of a ticket id, with weights alternating 2
     * and 1. A two-digit product counts as its digit sum by subtracting 9. For 1234567890123 the
     * terms are 2,2,6,4,1,6,5,8,9,0,2,2,6, which sum to 53, so the digit is 10-3=7. A non-digit or
     * a short id throws.
     */
    public String cksum(String id){
        int[] weight = {2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};

        String[] s = id.split("");

        int temp = 0;

        for (int i = 0 ; i < 13 ; i++){

            if (Integer.parseInt(s[i]) * weight[i] > 9){
                temp += (Integer.parseInt(s[i]) * weight[i]) - 9;
            }else {
                temp += Integer.parseInt(s[i]) * weight[i];
            }
        }

        // A sum ending in 0 gives 0 rather than 10, so the result is always a single digit.
        if (temp % 10 > 0){
            return String.valueOf(10-(temp % 10));
        }else {
            return "0";
        }

    }

    /**
     * Reprints the last fill ticket on its own thread with the stored id and price and the current
     * time, then releases the busy flag.
     */
    public class reprintfillthread extends Thread{

        String ticketId;
        String price;

        public reprintfillthread(String ticketid,String price) {
            super();
            this.ticketId = ticketid;
            this.price = price;
        }

        @Override
        public void run() {
            super.run();
            try{
                Date date = new Date();

                int count = 0;

                // On port 1, if no printer is marked present, connectUSB is called and
                // isHaveprinter is polled. On any other port, the printer is asked for a status
                // and any reply bytes count as present.
                if (globalVariable.getPrinterport() == 1){
                    if (!globalVariable.isHaveprinter()){
                        globalVariable.connectUSB();
                        globalVariable.writelog("\u552e\u7968\u5370\u8868\u6a5f\u51fa\u554f\u984c");
                        // Polls four times, 100 ms apart: count rises from 1 to 4 on misses, and
                        // the loop ends once it passes 3, about 400 ms in all.
                        do{
                            if (globalVariable.isHaveprinter()){
                                break;
                            }else {
                                count++;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }while (count <=3);

                        if (count > 3) {
                            globalVariable.writelog("");
                        }
                    }
                }else {
                    byte[] status = Print.GetRealTimeStatus((byte) 1);
                    if (status.length > 0) {
                        globalVariable.setHaveprinter(true);
                    }else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("");
                        Log.d("kevin","");
                    }
                }

                if (globalVariable.isHaveprinter()){

                    callBackValue.SendMessageValue("");
                    printfillticket(sdFormat.format(date),globalVariable.getMachine_no(),globalVariable.getEmpID(),ticketId,price);
                    callBackValue.SendMessageValue("");
                }else {
                    // ckprint is called only while printcallback is false, and the flag is set
                    // right after, so repeated misses do not repeat the prompt.
                    if (!globalVariable.isPrintcallback()){
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }

                // Released on both the normal path and the exception path, so the buttons unlock.
                globalVariable.setSalebtflag(false);
            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
                globalVariable.setSalebtflag(false);
            }
        }
    }

    /**
     * Prints a fill ticket for the map from the fill dialog. It numbers the ticket from the shared
     * serial, saves the serial and prints. It then adds the price to the day money and records the
     * sale for upload, history and the work file.
     */
    public class printfillthread extends Thread{

        HashMap<String ,String> ticketInfo;

        public printfillthread(HashMap<String ,String> hashMap) {
            super();
            this.ticketInfo = hashMap;
        }

        @Override
        public void run() {
            super.run();
            try{
                int count = 0;

                if (globalVariable.getPrinterport() == 1){
                    if (!globalVariable.isHaveprinter()){
                        globalVariable.connectUSB();
                        globalVariable.writelog("\u552e\u7968\u5370\u8868\u6a5f\u51fa\u554f\u984c");
                        do{
                            if (globalVariable.isHaveprinter()){
                                break;
                            }else {
                                count++;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }while (count <=3);

                        if (count > 3) {
                            globalVariable.writelog("");
                        }
                    }
                }else {
                    byte[] status = Print.GetRealTimeStatus((byte) 1);
                    if (status.length > 0) {
                        globalVariable.setHaveprinter(true);
                    }else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("");
                        Log.d("kevin","");
                    }
                }

                if (globalVariable.isHaveprinter()){
                    // Marks the last print as a fill ticket, so the reprint button repeats this
                    // one.
                    isfill = true;
                    callBackValue.SendMessageValue("");
                    Date date = new Date();
                    // The id is the yyMMdd date, the machine number and the serial padded to four
                    // digits (7 becomes 0007), followed by the cksum digit.
                    String ticketid = sdFormatticket.format(date)+globalVariable.getMachine_no()+String.format("%04d",globalVariable.getSerial_no());
                    ticketid+=cksum(ticketid);

                    // The serial runs from 1 to 9999: at 9999 it is set to 0 and then incremented
                    // to 1.
                    if (globalVariable.getSerial_no() == 9999){
                        globalVariable.setSerial_no(0);
                    }
                    globalVariable.setSerial_no(globalVariable.getSerial_no() + 1);

                    try{
                        // deviceinfo.txt is rewritten whole with semicolon-separated device
                        // fields, so the advanced serial is on disk before printing.
                        File deviceinfo = new File(Environment.getExternalStorageDirectory() + "/Ticket/","deviceinfo.txt");
                        FileOutputStream fos = new FileOutputStream(deviceinfo);

                        fos.write((globalVariable.getMachine_no()+";"+globalVariable.getSta_id()+";"+globalVariable.getStation_name()+";"+globalVariable.isAgency()+";"+globalVariable.getSerial_no()+";"+globalVariable.getBrightness()+";"+globalVariable.getServerIP()).getBytes());
                        fos.flush();
                        fos.getFD().sync();
                        fos.close();
                    }catch (Exception e){
                        globalVariable.writeexception(e);
                        e.printStackTrace();
                    }

                    printfillticket(sdFormat.format(date),globalVariable.getMachine_no(),globalVariable.getEmpID(),ticketid,ticketInfo.get("price"));

                    // The typed price is added to the day money; fill tickets do not change the
                    // day ticket count.
                    globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney()+Integer.valueOf(ticketInfo.get("price")));

                    // Kept for reprintfillthread.
                    lasttid = ticketid;
                    lastprice = ticketInfo.get("price");

                    // Unlike selaticket, this path calls ticketinsert without checking isConnect.
                    httpthread.ticketinsert(ticketid,ticketInfo,globalVariable.getSta_id(),sdFormat.format(date));
                    savehis(ticketid,ticketInfo,sdFormat.format(date));
                    savework(ticketInfo);
                    callBackValue.SendMessageValue("");

                }else {
                    if (!globalVariable.isPrintcallback()){
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }
                globalVariable.setSalebtflag(false);

            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
                globalVariable.setSalebtflag(false);

            }
        }
    }

    /**
     * Checks for a printer as the other threads do and reprints the given records if one is
     * present. It then always releases the flag and sends a final message.
     */
    public class reprintthread extends Thread{

        ArrayList<String> list ;

        public reprintthread(ArrayList<String> datalist) {
            super();
            list = datalist;
        }

        @Override
        public void run() {
            super.run();
            try{
                int count = 0;

                if (globalVariable.getPrinterport() == 1){
                    if (!globalVariable.isHaveprinter()){
                        globalVariable.connectUSB();
                        globalVariable.writelog("\u552e\u7968\u5370\u8868\u6a5f\u51fa\u554f\u984c");
                        do{
                            if (globalVariable.isHaveprinter()){
                                break;
                            }else {
                                count++;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }while (count <=3);

                        if (count > 3) {
                            globalVariable.writelog("");
                        }
                    }
                }else {
                    byte[] status = Print.GetRealTimeStatus((byte) 1);
                    if (status.length > 0) {
                        globalVariable.setHaveprinter(true);
                    }else {
                        globalVariable.setHaveprinter(false);
                        globalVariable.writelog("");
                        Log.d("kevin","");
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
            }


            // Runs even when the printer check threw, using whatever value isHaveprinter holds.
            try {
                if (globalVariable.isHaveprinter()){
                    reprintticket(list);
                }else {
                    if (!globalVariable.isPrintcallback()){
                        callBackValue.ckprint();
                        globalVariable.setPrintcallback(true);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
            }

            // Outside both try blocks, so the flag is released even when reprinting threw.
            globalVariable.setSalebtflag(false);
            callBackValue.SendMessageValue("");
        }
    }

    /**
     * Prints every copy of every cart map. For each copy it builds a numbered id, checks the
     * printer, prints and records the ticket, and adds to the day totals.
     */
    public class selaticket extends Thread{
        // the list as it was when printing began, so that the screen may add to or clear its own
        final ArrayList<HashMap<String, String>> ticketlist = new ArrayList<>(SaleFragment.this.ticketlist);

        @Override
        public void run() {
            super.run();

            try{

                // An empty snapshot prints nothing and only releases the flag.
                if (!ticketlist.isEmpty()){
                    temp = "";
                    // The reprint list and the summary are restarted here, so they cover only this
                    // sale.
                    globalVariable.getTicketreprintlist().clear();

                    HashMap<String ,String> hashmap;
                    Date date;
                    String ticket_id;
                    int ticketnum;

                    for(int k = 0; k<ticketlist.size() ;k++){

                        hashmap = ticketlist.get(k);
                        // The map's count is printed as that many separate tickets, each with its
                        // own id.
                        ticketnum = Integer.valueOf(hashmap.get("ticketno"));
                        for (int i = 0; i < ticketnum ; i++){
                            // Each copy takes its own time, used in the id prefix, on the ticket
                            // and in every record.
                            date = new Date();
                            // The id uses the serial before it is advanced. If the printer is
                            // missing, the serial is not advanced, so the next copy reuses the
                            // number.
                            ticket_id = sdFormatticket.format(date)+hashmap.get("machine_no")+String.format("%04d",globalVariable.getSerial_no());

                            ticket_id+=cksum(ticket_id);

                            int count = 0;
                            if (globalVariable.getPrinterport() == 1){
                                if (!globalVariable.isHaveprinter()){
                                    globalVariable.connectUSB();
                                    globalVariable.writelog("\u552e\u7968\u5370\u8868\u6a5f\u51fa\u554f\u984c");
                                    do{
                                        if (globalVariable.isHaveprinter()){
                                            break;
                                        }else {
                                            count++;
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }while (count <=3);

                                    if (count > 3) {
                                        globalVariable.writelog("");
                                    }
                                }
                            }else {
                                byte[] status = Print.GetRealTimeStatus((byte) 1);
                                if (status.length > 0) {
                                    globalVariable.setHaveprinter(true);
                                }else {
                                    globalVariable.setHaveprinter(false);
                                    globalVariable.writelog("");
                                    Log.d("kevin","");
                                }
                            }
                            if (globalVariable.isHaveprinter()){
                                // printed once the printer is known to be there, so that every
                                // printed ticket is counted and its number used once
                                printticket(ticket_id,hashmap,sdFormat.format(date));
                                // Marks the last print as a sale ticket for the reprint button.
                                isfill = false;

                                // Only maps with a non-empty direction become the base for later
                                // fill tickets.
                                if (!hashmap.get("direction").equals("")){
                                    lasthashMap = hashmap;
                                }

                                callBackValue.SendMessageValue("");
                                Log.d("kevin","print");

                                // Wraps as in printfillthread: 9999 goes to 0 and then to 1.
                                if (globalVariable.getSerial_no() == 9999){
                                    globalVariable.setSerial_no(0);
                                }
                                globalVariable.setSerial_no(globalVariable.getSerial_no() + 1);

                                // Saves the new serial after each printed ticket.
                                try{
                                    File deviceinfo = new File(Environment.getExternalStorageDirectory() + "/Ticket/","deviceinfo.txt");
                                    FileOutputStream fos = new FileOutputStream(deviceinfo);

                                    fos.write((globalVariable.getMachine_no()+";"+globalVariable.getSta_id()+";"+globalVariable.getStation_name()+";"+globalVariable.isAgency()+";"+globalVariable.getSerial_no()+";"+globalVariable.getBrightness()+";"+globalVariable.getServerIP()).getBytes());
                                    fos.flush();
                                    fos.getFD().sync();
                                    fos.close();

                                }catch (Exception e){
                                    globalVariable.writeexception(e);
                                    e.printStackTrace();
                                }

                                // When connected, calls ticketinsert; otherwise calls
                                // saveinsertunupload. Both receive the id, the map, the station
                                // and the sale time.
                                if (globalVariable.isConnect()){
                                    httpthread.ticketinsert(ticket_id,hashmap,globalVariable.getSta_id(),sdFormat.format(date));
                                }else {
                                    httpthread.saveinsertunupload(ticket_id,hashmap,globalVariable.getSta_id(),sdFormat.format(date));
                                }

                                // Builds the record that reprintticket reads, with fields joined
                                // by ; in the order it indexes them.
                                globalVariable.getTicketreprintlist().add(sdFormat.format(date)+";"+hashmap.get("machine_no")+";"+hashmap.get("id")+";"+ticket_id+";"+hashmap.get("ticket_name")+";"+hashmap.get("origin")+";"+hashmap.get("destination")+";"+hashmap.get("price")+";"+hashmap.get("direction")+";"+hashmap.get("remark"));

                                // Adds a line for the reprint dialog; the remark is included
                                // unless it is the text null.
                                if (!hashmap.get("remark").equals("null")){
                                    temp+=ticket_id+" "+hashmap.get("route_id")+" "+hashmap.get("origin")+" "+hashmap.get("destination")+" "+hashmap.get("ticket_name")+" "+hashmap.get("remark")+" "+hashmap.get("price")+"\n";
                                }else {
                                    temp+=ticket_id+" "+hashmap.get("route_id")+" "+hashmap.get("origin")+" "+hashmap.get("destination")+" "+hashmap.get("ticket_name")+" "+hashmap.get("price")+"\n";
                                }

                                savehis(ticket_id,hashmap,sdFormat.format(date));
                                savework(hashmap);

                                globalVariable.writelog("selaticket+$"+hashmap.get("price"));
                                // Each printed copy adds its map's price and one ticket to the day
                                // totals. For example, a cart of 2 copies at 40 plus a type 7 pair
                                // at 40 and 35 prints 4 tickets and adds 155 to the money and 4 to
                                // the ticket count.
                                globalVariable.setDaytotalmoney(globalVariable.getDaytotalmoney()+Integer.valueOf(hashmap.get("price")));
                                globalVariable.setDaytotalticket(globalVariable.getDaytotalticket()+1);


                                callBackValue.SendMessageValue("");
                            }else {
                                // No printer: this copy is skipped with a one-time prompt, and the
                                // loop moves on to the next copy, checking the printer again.
                                if (!globalVariable.isPrintcallback()){
                                    callBackValue.ckprint();
                                    globalVariable.setPrintcallback(true);
                                }
                            }
                        }

                        // The 100 ms pause comes after each map, not after each copy.
                        try {
                            Thread.sleep(100);
                        }catch (Exception e){
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }

                    }
                    // Empties only the thread's copy; saleticket had already cleared the
                    // fragment's list.
                    ticketlist.clear();
                }
                // Released whether or not any ticket printed; the catch releases it as well.
                globalVariable.setSalebtflag(false);
            }catch (Exception e){
                e.printStackTrace();
                globalVariable.setSalebtflag(false);
                globalVariable.writeexception(e);
            }

        }
    }

    /**
     * Clears the busy flag 1.5 seconds after the thread starts.
     */
    public class saleflagth extends Thread{
        @Override
        public void run() {
            super.run();
            try{
                sleep(1500);
                globalVariable.setSalebtflag(false);
            }catch (Exception e){
                e.printStackTrace();
                globalVariable.writeexception(e);
            }

        }
    }




}

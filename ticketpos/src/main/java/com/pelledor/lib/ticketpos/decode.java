/*
 * Rebuilds 46-byte frames from a byte stream and turns them into ticket fields. dataReceive
 * collects incoming bytes in list and appends each frame whose checksum adds up to datalist. A
 * caller then passes a frame to decode, which sets type from byte 43 and fills the string fields
 * that the getters return. Fields persist between decode calls, so each getter gives the latest
 * frame that set it. bytesHex formats frames for the log, and bcd2Str reads the three-byte station
 * codes.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;

import java.util.ArrayList;

public class decode {
    /**
     * Accepted frames, oldest first; nothing in this class removes them.
     */
    public ArrayList<byte[]> datalist = new ArrayList<byte[]>();
    /**
     * Bytes of the frame being assembled; kept across dataReceive calls so a frame may span
     * several reads.
     */
    public ArrayList<Byte> list = new ArrayList<Byte>();
    /**
     * True when the next byte starts a new frame.
     */
    public  boolean dataflag=true;
    GlobalVariable globalVariable;
    /**
     * Stays -1 until decode sees a frame whose byte 43 is 0 or 1.
     */
    int type = -1;
    String ticket_id;
    String sale_time;
    String seller_id;
    String machine_no;
    String sta1_id;
    String sta2_id;
    String ticket_type;
    String price;
    String route_id;
    String sta_id;
    boolean agency;


    /**
     * Every field starts as an empty string, so the getters never return null before the first
     * decode.
     */
    public decode(Context context){
        ticket_id="";
        sale_time="";
        seller_id="";
        machine_no="";
        sta1_id="";
        sta2_id="";
        ticket_type="";
        price="";
        route_id="";
        sta_id="";
        agency=false;
        globalVariable = (GlobalVariable) context.getApplicationContext();

    }
    /**
     * Reads only the first bytes entries of buffer. There is no start marker, so frame alignment
     * comes from the checksum alone.
     */
    public void dataReceive(byte[] buffer,int bytes){

        try {
            for (int i=0;i<bytes;i++){
                if(dataflag) {
                    dataflag = false;
                    list.clear();
                    list.add(buffer[i]);
                }
                else{
                    if(!list.isEmpty()){
                        list.add(buffer[i]);

                        // The frame is tested at 46 bytes; the list never grows past that, since a
                        // failed test drops one byte first.
                        if(list.size()==46){
                            if(CheckChecksum(list)) {
                                datalist.add(get(list));
                                list.clear();
                                dataflag = true;
                            }
                            else{
                                globalVariable.writelog("error decode data:"+bytesHex(get(list),list.size()));
                                // resynchronises one byte on: the next frame may start in the rest
                                list.remove(0);
                            }

                        }
                    }
                }
            }
        }
        catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }
    }
    /**
     * Copies the boxed bytes into a new array of the same length.
     */
    private byte[] get(ArrayList<Byte> list){
        byte[] temp = new byte[list.size()];
        try {
            for (int i = 0; i < list.size(); i++) {
                temp[i] = list.get(i);
            }
        }
        catch (Exception e){

        }
        return temp;
    }
    /**
     * Adds every byte except the last two as unsigned values, then adds the last two read
     * little-endian (second-to-last low, last high); the frame is valid only when the total is
     * exactly 0x10000. For example, if the first 44 bytes sum to 0x1234 the trailer must be
     * 0xEDCC, sent as CC then ED. Any exception counts as invalid.
     */
    private boolean CheckChecksum(ArrayList<Byte> list) {
        int sum = 0;
        int t;
        try {
            for (int i = 0; i < list.size() - 2; i++) {
                t = list.get(i) & 0xff;
                sum += t;
            }
            int temp = (list.get(list.size() - 1) & 0xff) * 256 + (list.get(list.size() - 2) & 0xff);
            sum += temp;
            if (sum == 0x10000)
                return true;
        }
        catch (Exception e){
            globalVariable.writeexception(e);
            return false;
        }
        return false;
    }
    /**
     * If byte 43 is neither 0 nor 1, only type changes. An exception part way through leaves the
     * earlier fields updated and the later ones unchanged.
     */
    public void decode(byte[] data){
        datatype(data);
        try {
            if (type == 1) {
                // Bytes 0..5 form a little-endian 48-bit number; the 256L factors keep the sum in
                // long so it cannot overflow int. For example, 01 02 00 00 00 00 gives 513.
                ticket_id=String.valueOf((data[5]&0xff)*256L*256L*256L*256L*256L+(data[4]&0xff)*256L*256L*256L*256L+(data[3]&0xff)*256L*256L*256L+(data[2]&0xff)*256L*256L+(data[1]&0xff)*256L+(data[0]&0xff));
                byte[] temparray=new byte[6];
                for(int i=0;i<temparray.length;i++)
                    temparray[i]=data[i+6];
                // Bytes 6..11 here, and 27..36 for seller_id, are BIG5 text with every dash
                // removed.
                route_id = new String(temparray,"BIG5");
                route_id=route_id.replaceAll("-","");
                sta1_id=bcd2Str(data[12],data[13],data[14]);
                sta2_id=bcd2Str(data[15],data[16],data[17]);
                ticket_type=String.valueOf(data[18]&0xff);
                // Price is bytes 19..20 little-endian, so 2C 01 gives 300.
                price=String.valueOf((data[20]&0xff)*256+(data[19]&0xff));
                sale_time=String.valueOf((data[26]&0xff)*256L*256L*256L*256L*256L+(data[25]&0xff)*256L*256L*256L*256L+(data[24]&0xff)*256L*256L*256L+(data[23]&0xff)*256L*256L+(data[22]&0xff)*256L+(data[21]&0xff));
                // The decimal digits of bytes 21..26 are read as yyyyMMddHHmmss and joined with -,
                // a space and :; a value with fewer than 14 digits throws, and the exception is
                // caught below.
                sale_time=sale_time.substring(0,4)+"-"+sale_time.substring(4,6)+"-"+sale_time.substring(6,8)+" "+sale_time.substring(8,10)+":"+sale_time.substring(10,12)+":"+sale_time.substring(12,14);
                temparray=new byte[10];
                for(int i=0;i<temparray.length;i++)
                    temparray[i]=data[i+27];
                seller_id = new String(temparray,"BIG5");
                seller_id=seller_id.replaceAll("-","");
                // Bytes 37..38 little-endian, zero-padded to at least three digits, so 5 gives
                // 005.
                machine_no=String.format("%03d",(data[38]&0xff)*256+(data[37]&0xff));
                sta_id=bcd2Str(data[39],data[40],data[41]);
                if((data[42]&0xff)==1)
                    agency=true;
                else
                    agency=false;
            }
            else if (type == 0){
                ticket_id=String.valueOf((data[5]&0xff)*256L*256L*256L*256L*256L+(data[4]&0xff)*256L*256L*256L*256L+(data[3]&0xff)*256L*256L*256L+(data[2]&0xff)*256L*256L+(data[1]&0xff)*256L+(data[0]&0xff));
                price=String.valueOf((data[20]&0xff)*256+(data[19]&0xff));
                sale_time=String.valueOf((data[26]&0xff)*256L*256L*256L*256L*256L+(data[25]&0xff)*256L*256L*256L*256L+(data[24]&0xff)*256L*256L*256L+(data[23]&0xff)*256L*256L+(data[22]&0xff)*256L+(data[21]&0xff));
                sale_time=sale_time.substring(0,4)+"-"+sale_time.substring(4,6)+"-"+sale_time.substring(6,8)+" "+sale_time.substring(8,10)+":"+sale_time.substring(10,12)+":"+sale_time.substring(12,14);
                byte[] temparray=new byte[10];
                for(int i=0;i<temparray.length;i++)
                    temparray[i]=data[i+27];
                seller_id = new String(temparray,"BIG5");
                seller_id=seller_id.replaceAll("-","");
                machine_no=String.format("%03d",(data[38]&0xff)*256+(data[37]&0xff));
                sta_id=bcd2Str(data[39],data[40],data[41]);
                if((data[42]&0xff)==1)
                    agency=true;
                else
                    agency=false;
            }
        }
        catch (Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }

    }
    public void datatype(byte[] data){
        // Reset first so that an unknown type byte never keeps the previous frame's type.
        type = -1;
        if (data[43] == 0x01)
            type = 1;
        else if (data[43] == 0x00)
            type = 0;

    }
    public int getType(){
        return type;
    }
    public String getPrice() {
        return price;
    }
    public String getRoute_id(){
        return route_id;
    }
    public String getSale_time() {
        return sale_time;
    }
    public String getSeller_id(){
        return seller_id;
    }
    public String getSta1_id() {
        return sta1_id;
    }
    public String getSta2_id(){return sta2_id;}
    public String getTicket_id() {
        return ticket_id;
    }
    public String getTicket_type(){return ticket_type;}
    public String getMachine_no() {
        return machine_no;
    }
    public String getSta_id(){return sta_id;}
    public boolean isAgency(){return agency;}
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Formats the first len bytes as uppercase hex pairs separated by single spaces, so 0A FF
     * gives "0A FF"; len must be at least 1 and at most bytes.length.
     */
    public static String bytesHex(byte[] bytes, int len) {
        char[] chars = new char[len * 2];
        int u;
        for (int j = 0; j < len; j++) {
            u = bytes[j] & 0xff;
            chars[j * 2] = hexArray[u >>> 4];
            chars[j * 2 + 1] = hexArray[u & 0x0f];
        }
        String str = "";
        for (int i = 0; i < chars.length - 2; i += 2) {
            str = str + new String(chars, i, 2) + " ";
        }
        str = str + new String(chars, chars.length - 2, 2);
        return str;
    }
    // Each nibble as a hex digit; the filler nibbles (f) that str2Bcd pads with are dropped.
    public static String bcd2Str(byte a,byte b,byte c) {
        StringBuffer temp = new StringBuffer(6);
        temp.append(Character.forDigit((a & 0xf0) >>> 4, 16));
        temp.append(Character.forDigit(a & 0x0f, 16));
        temp.append(Character.forDigit((b & 0xf0) >>> 4, 16));
        temp.append(Character.forDigit(b & 0x0f, 16));
        temp.append(Character.forDigit((c & 0xf0) >>> 4, 16));
        temp.append(Character.forDigit(c & 0x0f, 16));
        // Character.forDigit returns lowercase letters, so the replace catches every f; for
        // example 12 34 5F gives 12345.
        return temp.toString().replaceAll("f","");
    }
}

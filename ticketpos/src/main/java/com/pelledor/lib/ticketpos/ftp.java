/*
 * Packs older log files from a directory into a dated zip, uploads it over FTP into a TTS, LOG,
 * machine number and year-month folder chain, and prunes local history and log folders by age.
 * ftplog starts ftpthread. Its run calls zipfile only while globalVariable.isConnect() is true,
 * then always calls ckhis and cklog. zipfile builds the archive and hands it to connectftp. The
 * two share isupdatedzip: zipfile clears it before the upload, connectftp sets it again only when
 * the remote listing shows a same-named file of equal size, and zipfile deletes the source logs
 * only while it is true. Errors are written through globalVariable rather than thrown.
 */
package com.pelledor.lib.ticketpos;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class ftp {
    /**
     * Application object taken from the context, used for logging, the storage path, the
     * connectivity check and the finished-upload flag.
     */
    GlobalVariable globalVariable;
    /**
     * Kept across calls on this instance; while it is true, zipfile deletes the older log files
     * after its zip step.
     */
    boolean isupdatedzip = true;
    public ftp(Context appContext){
        this.globalVariable = (GlobalVariable) appContext.getApplicationContext();
    }

    //上傳檔案
    public boolean connectftp(File zipfile,String machine_no){
        // Becomes true once login succeeds and the whole upload block finishes without an
        // exception, whether or not storeFile or the size check succeeded.
        boolean flag = false;
        FTPClient ftpClient = new FTPClient();
        FileInputStream fis = null;
        Date date = new Date();
        // yyyyMM yields one remote folder per calendar month.
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMM");
        try{
            ftpClient.connect("ftp.ticketpos.example", FTP.DEFAULT_PORT);
            boolean loginResult = ftpClient.login("FTP_USER","FTP_PASSWORD");
            Log.d("ticketpos","FTP loginResult:" + loginResult);
            int returnCode = ftpClient.getReplyCode();
            Log.d("ticketpos","FTP returnCode:" + returnCode);
            Log.d("ticketpos", "FTPReply isPositiveCompletion:" + FTPReply.isPositiveCompletion(returnCode));
            // Both the login result and a positive reply code are needed before any directory
            // work; otherwise flag stays false and only the finally block runs.
            if(loginResult && FTPReply.isPositiveCompletion(returnCode)){
                // Starts from the root so the folder chain below does not depend on the login's
                // home directory.
                ftpClient.changeWorkingDirectory("/");
                // Any reply other than FILE_ACTION_OK is taken to mean the folder is missing, so
                // it is created and then entered; the same step repeats for LOG, machine_no and
                // the month folder, in that order.
                if(ftpClient.cwd("TTS")==FTPReply.FILE_ACTION_OK){//檢查資料夾是否存在
                    ftpClient.changeWorkingDirectory("TTS");
                    Log.d("ticketpos","changeWorkingDirectory-TTS");
                }else{
                    ftpClient.makeDirectory("TTS");//創建資料夾
                    Log.d("ticketpos","makeDirectory-TTS");
                    ftpClient.changeWorkingDirectory("TTS");
                }
                if(ftpClient.cwd("LOG")==FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory("LOG");
                    Log.d("ticketpos","changeWorkingDirectory-LOG");
                }else{
                    ftpClient.makeDirectory("LOG");
                    Log.d("ticketpos","makeDirectory-LOG");
                    ftpClient.changeWorkingDirectory("LOG");
                }
                if(ftpClient.cwd(machine_no)==FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(machine_no);
                    Log.d("ticketpos","changeWorkingDirectory-"+machine_no);
                }else{
                    ftpClient.makeDirectory(machine_no);
                    Log.d("ticketpos","makeDirectory-"+machine_no);
                    ftpClient.changeWorkingDirectory(machine_no);
                }

                // All four format calls use the one date captured at the start, so they give the
                // same month name.
                if(ftpClient.cwd(dateformat.format(date))==FTPReply.FILE_ACTION_OK){
                    ftpClient.changeWorkingDirectory(dateformat.format(date));
                    Log.d("ticketpos","changeWorkingDirectory-"+dateformat.format(date));
                }else{
                    ftpClient.makeDirectory(dateformat.format(date));
                    Log.d("ticketpos","makeDirectory-"+dateformat.format(date));
                    ftpClient.changeWorkingDirectory(dateformat.format(date));
                }
                // Records the remote working directory and the zip name in the local log so the
                // upload target can be checked afterwards.
                globalVariable.writelog("ftp path "+ftpClient.printWorkingDirectory());
                globalVariable.writelog("zipfile "+zipfile.getName());
                // Passive mode, UTF-8 control encoding and binary type are all set before
                // storeFile; binary type keeps the zip bytes unaltered.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setControlEncoding("UTF-8");
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                fis = new FileInputStream(zipfile);
                // The remote file takes the local zip's own name, which zipfile builds as
                // machine_no_yyyyMMdd.zip.
                Log.d("ticketpos","updata: "+ftpClient.storeFile(zipfile.getName(),fis));
                Log.d("ticketpos","FTPReply isPositiveCompletion:" + ftpClient.getReplyCode());
                // Upload check: scans the current remote listing and sets isupdatedzip only when a
                // file with the zip's name also has its exact byte length; a missing file or a
                // size mismatch leaves it false.
                FTPFile[] filearray =  ftpClient.listFiles();
                for(int i =0;i<filearray.length;i++){
                    if(filearray[i].getName().equals(zipfile.getName())){
                        if(filearray[i].getSize()==zipfile.length()){
                            globalVariable.writelog("ftp ok");
                            isupdatedzip = true;
                        }
                    }
                }
                Log.d("ticketpos","zipfile delete");
                globalVariable.writelog("zipfile delete");
                // The local zip is deleted whether or not the size check passed; in the failed
                // case the source logs survive because zipfile checks isupdatedzip.
                zipfile.delete();
                flag = true;
            }
        }catch(Exception e){
            globalVariable.writeexception(e);
            e.printStackTrace();
        }finally {
            // Runs after every path, including a failed login; an IOException while closing is
            // only logged and does not change the returned flag.
            try{
                if(fis != null){
                    fis.close();
                }
                ftpClient.disconnect();
            }catch (IOException e){
                globalVariable.writeexception(e);
                Log.d("ticketpos","FTPUploadFile disconnect Single File error:"+e);
            }
        }
        return flag;
    }

    //壓縮今天以外的檔案並上傳
    public void zipfile(final String path,String machine_no){
        // Lists path, sorts the entries newest first, zips every file whose name lacks today's
        // yyyy-MM-dd date, and uploads the zip. Today's file is never archived or deleted.
        Date date = new Date();
        // formatfile names the zip, while formatdate is the text searched for in each log file
        // name.
        final SimpleDateFormat formatfile = new SimpleDateFormat("yyyyMMdd");
        final SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");

        try {
            File filelist = new File(path);
            File[] file = filelist.listFiles();
            // Newest first: when o1 was modified later the difference is positive and -1 is
            // returned, e.g. 2000 - 1000 gives -1.
            Arrays.sort(file, new Comparator<File>() {// 檔案排序
            @Override
            public boolean equals(Object obj) {
                return true;
            }
            @Override
            public int compare(File o1, File o2) {
                long lastModified = o1.lastModified() - o2.lastModified();
                if (lastModified > 0) {
                    return -1;
                } else if (lastModified == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

            // With zero or one entries no zip is built or uploaded, and isupdatedzip keeps
            // whatever value it already had.
            if(file.length>1){
                // The zip goes under the storage path's Ticket folder, e.g. machine_no A01 gives
                // A01_ followed by today's yyyyMMdd and .zip.
                File zipfile = new File(globalVariable.getSdpath() + "/Ticket/" +machine_no+"_"+ formatfile.format(date) + ".zip");

                try {
                    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipfile));//開啟壓縮檔

                    for (int i = 0; i < file.length; i++) {
                        // contains checks the whole name, so a file with today's yyyy-MM-dd
                        // anywhere in its name is left out.
                        if(!file[i].getName().contains(formatdate.format(date))){//過濾檔名是不是今天的日期
                            FileInputStream input = new FileInputStream(file[i]);
                            zipOut.putNextEntry(new ZipEntry(file[i].getName()));
                            // Copies through a 1 KB buffer until read returns -1 at end of file.
                            byte[] buf = new byte[1024];
                            int temp;
                            while ((temp = input.read(buf)) != -1) {
                                zipOut.write(buf, 0, temp);
                            }
                            input.close();
                            zipOut.closeEntry();
                        } }
                    zipOut.close();

                }catch (Exception e){//壓縮失敗，記錄例外
                    e.printStackTrace();
                    globalVariable.writeexception(e);
                }
                // An empty zip is deleted without upload; otherwise isupdatedzip is cleared first,
                // so only a size-checked upload in connectftp can set it back to true.
                if(zipfile.length()>0)
                {isupdatedzip = false;
                    connectftp(zipfile,machine_no);
                }else{
                    zipfile.delete();
                }

            }
            // Deletes with the same today filter used while zipping, so the files removed are the
            // ones that went into the archive, then marks the run done through setIsftp(true).
            if(isupdatedzip){//上傳成功才刪除今天以外的log，否則保留等待下次上傳
                for(int k=0;k<file.length;k++){
                    if(!file[k].getName().contains(formatdate.format(date))){
                        globalVariable.writelog("delete log file:"+file[k].getName());
                        file[k].delete();
                    }
                }
                globalVariable.setIsftp(true);
            }
        }catch (Exception e){
            // Any exception while listing, sorting or deleting is logged and ends the method,
            // skipping any later deletes.
            globalVariable.writeexception(e);
            e.printStackTrace();
        }


    }

    /**
     * Runs the zip, upload and prune sequence on a new thread so the caller does not wait on file
     * or network I/O.
     */
    public void ftplog(String path,String machine_no){
        ftpthread ftpthread = new ftpthread(path,machine_no);
        ftpthread.start();
    }

    /**
     * Carries the log directory and machine number into run, which uses the outer instance's
     * globalVariable and methods.
     */
    public class ftpthread extends Thread{
        public String machineno="";
        public String path = "";
        public ftpthread(String path,String machine_no){
            machineno = machine_no;
            this.path = path;
        }
        @Override
        public void run(){
            super.run();
            try {
                // The upload step needs a connection, but both prune steps run either way.
                if (globalVariable.isConnect()) {
                    zipfile(path,machineno);
                }
                ckhis();
                cklog();
            } catch (Exception e) {
                globalVariable.writeexception(e);
                e.printStackTrace();
            }
        }
    }

    //刪除六個月以前的歷史記錄
    public void ckhis(){
        // Deletes files in Ticket/History whose name up to the first dot parses as yyyyMMdd and is
        // not later than six months ago. Names that fail to parse throw, are logged, and the file
        // is kept.
        File[] file = new File(globalVariable.getSdpath()+"/Ticket/History/").listFiles();
        Date date = new Date();
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyyMMdd");
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        // The cutoff keeps the current time of day, while parsed names fall at midnight, so a file
        // dated exactly on the cutoff day is not after it and gets deleted.
        currentDate.add(Calendar.MONTH, -6);
        Date dateBefore = currentDate.getTime();

        if(file.length>0){
            for(int i=0;i<file.length;i++){
                try{
                    // split on the dot drops the extension, e.g. the part before .txt is parsed as
                    // the date.
                    if(!dateBefore.before(formatdate.parse(file[i].getName().split("\\.")[0]))){
                        globalVariable.writelog("delete history file:"+file[i].getName());
                        try{
                            file[i].delete();
                        }catch (Exception e){
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        }
    }

    //刪除一個月以前的log
    public void cklog(){
        // Same pruning as ckhis, but for Ticket/Log with yyyy-MM-dd names and a one-month cutoff.
        File[] file = new File(globalVariable.getSdpath()+"/Ticket/Log/").listFiles();
        Date date = new Date();
        SimpleDateFormat formatdate = new SimpleDateFormat("yyyy-MM-dd");
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        // One calendar month back from now; names at or before this moment are removed.
        currentDate.add(Calendar.MONTH, -1);
        Date dateBefore = currentDate.getTime();
        if(file.length>0){
            for(int i=0;i<file.length;i++){
                try{
                    if(!dateBefore.before(formatdate.parse(file[i].getName().split("\\.")[0]))){
                        globalVariable.writelog("delete log file:"+file[i].getName());
                        try{
                            file[i].delete();
                        }catch (Exception e){
                            e.printStackTrace();
                            globalVariable.writeexception(e);
                        }
                    }
                }catch (Exception e){
                    globalVariable.writeexception(e);
                    e.printStackTrace();
                }
            }
        }
    }
}

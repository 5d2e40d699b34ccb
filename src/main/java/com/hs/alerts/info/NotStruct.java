/*
 * Holds one binary notification loaded from a .not file, together with the hosts it is addressed
 * to. setSendData reads the file into sendData and takes the notify type from the file name.
 * parseUserList must be called after it: it fills userHostList either from a companion .usr file
 * resolved through the DAO, or from a host header at the front of sendData, which it then strips.
 * Failures are not thrown to the caller but are recorded in hasSendData and hasUserList.
 */
package com.hs.alerts.info;

import com.hs.alerts.dao.GWServiceDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Notification Stream 정보를 담는 Class
 * 
 */
public class NotStruct extends AlertStruct {   
    
    private static final String ALL_USER = "AllUser";
    
    /**
     * Both flags start true and are cleared only by the catch blocks of setSendData and
     * parseUserList.
     */
    private boolean hasSendData = true;
    
    private boolean hasUserList = true;
    
    private byte[] sendData;

    public boolean isHasSendData() {
        return this.hasSendData;
    }

    public boolean isHasUserList() {
        return this.hasUserList;
    }
    
    public byte[] getSendData() {
        return sendData;
    }

    /**
     * The buffer is one byte longer than the file, so a 100-byte file gives a 101-byte array with
     * bytes 0-99 filled and a trailing 0. When the file is missing, nothing changes and
     * hasSendData stays true. A file name shorter than 16 characters makes substring throw after
     * the bytes are read, and the catch then clears hasSendData.
     */
    public void setSendData(File notFile) {
        FileInputStream fis = null;
        
        try {
            if (notFile.exists()) {
                this.sendData = new byte[(int) notFile.length() + 1];
                fis = new FileInputStream(notFile);
                fis.read(this.sendData, 0, (int) notFile.length());    
                
                // the notify type is taken from characters 14-15 of the file name
                this.setNotifyType(notFile.getName().substring(14, 16));
            }
        } catch (Exception e) {
            this.hasSendData = false;
            log.debug(e.toString() + "Can't Read Stream");
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {

                }
        }
    }
    
    /**
     * Walks sendData as length-prefixed records, each a length byte followed by that many UTF-8
     * bytes, and logs each one: the bytes 3,'a','b','c',2,'x','y' log "abc" then "xy". It stops at
     * the end of the buffer, or at the first record whose length is negative or runs past the end.
     */
    private void parseHeader(){
        String data = null;
        int pos = 0, size = 0;
        byte[] dummy = null;

        while(pos < this.sendData.length){
            try {
                size = this.sendData[pos];
                dummy = new byte[size];                
                System.arraycopy(this.sendData, pos + 1, dummy, 0, size);
                data = new String(dummy, "UTF-8");
                log.debug("data : " + data);
                pos += size;
                pos += 1;
            } catch (Exception e) {
                log.error(e);
                break;
            }
        }
    }
    
    public void parseUserList(GWServiceDAO dao, String notFilePath) {    
        
        File userFile = null;       
        
        try {
            // For notFilePath "/d/hr/a1.not" the user file is "/d/hr/a1.not.usr". userHostList is
            // replaced, not appended to, on each call.
            userFile = new File(notFilePath + ".usr");
            this.userHostList = new ArrayList<String>();
            
            if (userFile.exists()) {
                setUserHostList(dao, userFile);
            } else {
                // no user file: the host is read from the data header and the header is stripped
                int start_loc = this.sendData[0];
                // Byte 0 gives start_loc, byte start_loc+1 gives the host length, and the host
                // follows. With sendData[0]=4 and sendData[5]=9, the host is bytes 6-14 and
                // skipSize is 4+9+2=15.
                int size = this.sendData[start_loc + 1];
                String host = new String(this.sendData, start_loc + 2, size);
                this.userHostList.add(host);
                
                int skipSize = start_loc + size + 2;
                // The copy keeps everything from skipSize onward and is one byte longer than that,
                // which adds another trailing 0.
                byte[] dummy = new byte[this.sendData.length - skipSize + 1];
                System.arraycopy(this.sendData, skipSize, dummy, 0, 
                        this.sendData.length - skipSize);
                this.sendData = dummy;
            }
            
            if (this.userHostList.size() > 0) {
                log.debug("userHostList.size() : " + this.userHostList.size());
                this.hasUserList = true;
            }
            
            // Deletion is attempted here and again in finally, so the .usr file is also removed
            // when parsing fails.
            userFile.delete();
            
        } catch (Exception e) {
            // Index errors from a short or missing header, DAO errors and read errors all end
            // here, and they only clear hasUserList.
            this.hasUserList = false;
        } finally {
            if(userFile.exists())
                userFile.delete();
        }
    }
    
    /**
     * Each entry holds at most 64 bytes, the size of bytData; a larger or negative length byte
     * makes read throw, and that exception is rethrown. The bytes 3,'k','i','m',3,'l','e','e' give
     * the ids "kim" and "lee", which are resolved in a single getUserIdHosts call at the end.
     */
    private void setUserHostList(GWServiceDAO dao, File userFile) throws Exception{
        
        FileInputStream fis = null;
        List<String> userIds = new ArrayList<String>();    
        byte[] bytData = new byte[64];
        
        int nReadCnt = 0;
        
        try {
            fis = new FileInputStream(userFile);
            
            String userId;
            
            // each entry is a length byte followed by the user id
            do{               
                nReadCnt = fis.read(bytData, 0, 1);
                
                if(nReadCnt == -1)
                    break;
                
                // A zero length reads nothing, so no id is added and the loop moves on to the next
                // length byte.
                nReadCnt = fis.read(bytData, 0, bytData[0]);
                
                if(nReadCnt == -1)
                    break;
                
                if(nReadCnt > 0){
                    userId = new String(bytData, 0, nReadCnt);
                    log.debug("user_id : " + userId);
                    
                    // Matches when the id holds "AllUser" anywhere, e.g. "AllUser". Then every
                    // host is added and the rest of the file is not read.
                    if(userId.indexOf(ALL_USER) >= 0){
                        log.debug("add in all user");
                        this.userHostList.addAll(dao.getAllUserIdHosts());
                        return;
                    } else {
                        userIds.add(userId);
                    }
                }                
            }while(nReadCnt != -1);
            
            if(this.userHostList.size() == 0){
                if(userIds.size() > 0){
                    this.userHostList.addAll(dao.getUserIdHosts(userIds));
                }
            }        
            
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException eeio) {
                }
            }
        }
    }
}

/*
 * Processes pending binary notifications for one application folder on a low-priority thread.
 * sendNotification first consumes the snap folder: each snap file names a work file of the same
 * name in the monitored folder, and those ending in ".not" are collected while every snap file is
 * deleted. Each collected work file is then loaded into a NotStruct, whose hosts are resolved
 * through gwdao, and handed to a NotTransport that is started. A file that fails is passed to the
 * error folder, and deletion of the work file is attempted either way.
 */
package com.hs.alerts.gathering.not;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.info.NotStruct;
import com.hs.alerts.transport.NotTransport;
import com.hs.alerts.util.NotifyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads notification files of one application and sends them.
 */
public class NotExecutor implements Runnable {
    
    private final Logger log = Logger.getLogger("com.hs.alerts");
    
    private GWServiceDAO gwdao;
    
    private String monitoringPath;
    
    private String errorPath;
    
    public NotExecutor(GWServiceDAO gwdao, String monitoringPath) {
        this.gwdao = gwdao;
        this.monitoringPath = monitoringPath;
        this.errorPath = this.monitoringPath + "/error";        
    }
    
    /**
     * Every exception from sendNotification stops here, so the executor thread ends normally; only
     * a fixed message is logged.
     */
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        try {
            sendNotification();
        } catch (Exception e) {            
            log.error("Send Notify Failed");
        } 
    }
    
    private void sendNotification() throws Exception{
        
        // Get Snap File
        File snapFolder = new File(this.monitoringPath + "/snap");
        File[] snapFiles = snapFolder.listFiles();
        
        File snapFile = null, workFile = null;
        List<String> workList = new ArrayList<String>();
        
        // Collect the work files named by the snap files; every snap file is removed.
        for (int i = 0; i < snapFiles.length; i++) {
            snapFile = snapFiles[i];
            // For snap file "snap/a1.not" the work file is "<monitoringPath>/a1.not".
            workFile = new File(this.monitoringPath + "/" + snapFile.getName());            
            
            if(workFile.exists() && workFile.getName().endsWith(".not")){
                workList.add(workFile.getAbsolutePath());
                snapFile.delete();
            } else {
                snapFile.delete();
            }           
        }

        workFile = null;
        NotStruct ns = null;
        NotTransport nt = null;
        
        for (int i = 0; i < workList.size(); i++) {
            
            try{            
                // Set Notify Data Object
                workFile = new File(workList.get(i));
                // setSendData must run before parseUserList, because parseUserList reads the host
                // header from the loaded bytes when no .usr file exists and then strips it.
                ns = new NotStruct();
                ns.setSendData(workFile);
                ns.parseUserList(gwdao, workFile.getAbsolutePath());
            
                // Default id : 0 , group or user
                // Send Flag
                nt = new NotTransport();
                // The payload is read from ns after parseUserList has run, so it is the buffer
                // with any host header already removed.
                nt.setSendData(ns.getUserHostList(), ns.getNotifyType(), 0, ns.getSendData());
                
                if (log.isDebugEnabled()) {
                    log.debug("------------------------------------------------");
                    log.debug("getDate : " + ns.getDate());
                    log.debug("getFlag : " + ns.getFlag());
                    log.debug("getHost : " + ns.getHost());
                    log.debug("getNotifyType : " + ns.getNotifyType());
                    log.debug("getReceiver : " + ns.getReceiver());
                    log.debug("getReceiverId : " + ns.getReceiverId());
                    log.debug("getSendData : " + ns.getSendData());
                    log.debug("getSender : " + ns.getSender());
                    log.debug("getSenderId : " + ns.getSenderId());
                    log.debug("getSubject : " + ns.getSubject());
                }
              
                nt.start();
            } catch (Exception e) {
                log.error("NotExecutor : error : ", e);
                NotifyUtil.moveWorkFileToError(workFile, this.errorPath);
            } finally {
                // Deletion is attempted after success and failure alike, so a failed file is kept
                // only through moveWorkFileToError, not by leaving the work file in place.
                workFile.delete();
            }
        }
        
    }
}

/*
 * Processes pending XML notifications for one application folder on a low-priority thread.
 * sendNotification picks snap files in the folder through IntraFilter and derives each work file
 * by dropping the first character of the snap name. It keeps the work files that exist and do not
 * start with "_", and deletes every snap file. Each work file is parsed into a DOM element:
 * szReceiverID is turned into a host list by getHostList, and szNotifyType selects the transport
 * from NotifyClientTransportFactory, which then receives the element and the hosts and is started.
 * Failed files go to the error folder, and deletion of each work file is attempted afterwards.
 */
package com.hs.alerts.gathering.xml;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.transport.NotifyClientTransport;
import com.hs.alerts.transport.NotifyClientTransportFactory;
import com.hs.alerts.util.IntraFilter;
import com.hs.alerts.util.NotifyUtil;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Reads XML notification files of one application and sends them.
 */
public class XmlExecutor implements Runnable {
    
    private final Logger log = Logger.getLogger("com.hs.alerts");
    
    private GWServiceDAO gwdao;
    
    private String monitoringPath;
    
    private String errorPath;
    
    public XmlExecutor(GWServiceDAO gwdao, String monitoringPath) {
        this.gwdao = gwdao;
        this.monitoringPath = monitoringPath;
        this.errorPath = this.monitoringPath + "/error";        
    }
    
    /**
     * Exceptions from sendNotification end here with a fixed log message, so the thread finishes
     * normally.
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
            File snapFolder = new File(this.monitoringPath);
            
            File[] snapFiles = snapFolder.listFiles(new IntraFilter(2, "_", 10)); 
            File snapFile = null, workFile = null;
            List<String> workList = new ArrayList<String>();
            
            // A snap file is the work file name with a leading character; collect the work files.
            for (int i = 0; i < snapFiles.length; i++) {
                snapFile = snapFiles[i];
                
                try{
                    // For snap file "xmsg01.xml" the work file is "<monitoringPath>/msg01.xml".
                    workFile = new File(this.monitoringPath + "/" + 
                            snapFile.getName().substring(1, snapFile.getName().length()));                
                    
                    // A work file whose own name starts with "_" is not sent, yet its snap file is
                    // still deleted below.
                    if (workFile.exists() && !workFile.getName().startsWith("_")){
                            workList.add(workFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                    log.error("XmlExecutor : sendNotification error : ", e);
                }
                // This sits outside the try, so the snap file is deleted even when deriving its
                // work file failed.
                snapFile.delete();
            }
            
            // With nothing collected, the method returns before a parser is created.
            if(workList.size() == 0) return;
            
            workFile = null; 
            FileInputStream fis = null;
            BufferedInputStream bis = null;
                    
            Element el = null;
            NotifyClientTransport nct = null;
            // One parser serves every file; each document element is fully used before the next
            // parse call.
            Parser parser = new ParserImpl();
            List<String> hosts = null;
            
            for(int i = 0; i < workList.size(); i++){                
                try {
                    workFile = new File(workList.get(i));
                    fis = new FileInputStream(workFile);
                    bis = new BufferedInputStream(fis);
                    
                    try {
                        parser.parse(bis);
                    } finally {
                        // Closing the buffered stream also closes fis. It runs even when parsing
                        // throws, before the outer catch hands the file to moveWorkFileToError.
                        bis.close();
                    }
                    el = parser.getDocumentElement();
                    
                    // hosts is null when szReceiverID holds no ids between its semicolons, and it
                    // is passed on to the transport as is.
                    hosts = getHostList(NotifyUtil.getElementChildString(el, "szReceiverID"));
                    
                    nct = NotifyClientTransportFactory.getTransport(
                            NotifyUtil.getElementChildString(el, "szNotifyType"));
                    nct.setSendData(el, hosts);
                    nct.start();
                    
                } catch (Exception e) {
                    log.error("XmlExecutor : error : ", e);
                    NotifyUtil.moveWorkFileToError(workFile, this.errorPath);
                } finally {
                    // Deletion is attempted after success and failure alike, so each work file is
                    // handled once from this folder.
                    workFile.delete();
                } 
            }
        }
        
        private List<String> getHostList(String receiverIds){
        
            List<String> userIds = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(receiverIds, ";");
            
            while(st.hasMoreElements()){
                userIds.add((String)st.nextElement());
            }
                    
            if(userIds.size() > 0){
                if(receiverIds.indexOf("@") > 0){
                    return gwdao.getEmailHosts(userIds);
                } else {
                    return gwdao.getUserIdHosts(userIds);
                }
            }
            
            return null;
            
        }
}

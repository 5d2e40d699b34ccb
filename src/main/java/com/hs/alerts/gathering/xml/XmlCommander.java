/*
 * Runs on a timer and, for each configured application folder under mainPath, hands an XmlExecutor
 * to the task executor when NotifyUtil.existAlertSnapFile reports snap files in that folder itself
 * rather than in a snap subfolder. All four setters must be called before the first run.
 */
package com.hs.alerts.gathering.xml;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.util.NotifyUtil;

import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

/**
 * Checks each application folder for snap files and starts an XmlExecutor for it.
 */
public class XmlCommander extends TimerTask {
    
    private final Logger log = Logger.getLogger(getClass());
    
    private GWServiceDAO gwdao;
    
    private List<String> applications;
    
    private TaskExecutor taskExecutor;
    
    private String mainPath;
    
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setGwdao(GWServiceDAO gwdao) {
        this.gwdao = gwdao;
    }

    public void setApplications(List<String> applications) {
        this.applications = applications;
    }

    public void setMainPath(String mainPath) {
        this.mainPath = mainPath;
    }

    public void run() {
        
        String alertPath = null;
        
        // For mainPath "/data" and application "hr", the folder checked and later monitored is
        // "/data/hr".
        for (int i = 0; i < this.applications.size(); i++) {
            alertPath = mainPath + "/" + applications.get(i);
            
            // A failure for one application is logged inside the loop, so the remaining
            // applications are still checked.
            try {
                if (NotifyUtil.existAlertSnapFile(alertPath)) {
                    log.debug("running alert : " + alertPath);
                    this.taskExecutor.execute(new XmlExecutor(gwdao, alertPath));
                }
            } catch (Exception e) {
                log.error(alertPath + " Thread down : \n", e);
            }
        }
    }   
}

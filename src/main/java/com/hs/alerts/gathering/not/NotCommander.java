/*
 * Runs on a timer and, for each configured application folder under mainPath, hands a NotExecutor
 * to the task executor when NotifyUtil.existNotify reports pending notifications in that folder's
 * snap subfolder. All four setters must be called before the first run, because run dereferences
 * applications and taskExecutor and passes gwdao and mainPath on to each NotExecutor.
 */
package com.hs.alerts.gathering.not;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.util.NotifyUtil;

import java.util.List;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

/**
 * Checks each application's snap folder and starts a NotExecutor for it.
 */
public class NotCommander extends TimerTask {
    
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
        
        // For mainPath "/data" and application "hr", alertPath is "/data/hr" and the folder
        // checked is "/data/hr/snap".
        for (int i = 0; i < this.applications.size(); i++) {
            alertPath = mainPath + "/" + applications.get(i);
            
            // The try sits inside the loop, so a failing check or submit for one application is
            // logged and the remaining applications are still visited.
            try {
                if (NotifyUtil.existNotify(alertPath + "/snap")) {
                    log.debug("running alert : " + alertPath);
                    this.taskExecutor.execute(new NotExecutor(gwdao, alertPath));
                }
            } catch (Exception e) {
                log.error(alertPath + " Thread down : \n", e);
            }
        }
    }
}

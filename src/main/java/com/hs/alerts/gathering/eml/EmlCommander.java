/*
 * Runs as a timer task that, when NotifyUtil reports snapshot files under mainPath/snap, hands a
 * new EmlExecutor to the task executor so that mail processing happens off the timer thread. All
 * four setters must be called before the first run.
 */
package com.hs.alerts.gathering.eml;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.util.NotifyUtil;

import java.util.TimerTask;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.log4j.Logger;
import org.springframework.core.task.TaskExecutor;

public class EmlCommander extends TimerTask {
	private final Logger log = Logger.getLogger(getClass());	
	private GWServiceDAO gwdao;
	private TaskExecutor taskExecutor;
	private String mainPath;
	private CacheManager cacheManager = null;
    private Cache cache = null;
	
	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	public void setGwdao(GWServiceDAO gwdao) {
		this.gwdao = gwdao;
	}	
	
	public void setMainPath(String path) {
		this.mainPath = path;
	}
	
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
		// Only the first manager supplies the "emlCache" cache; later calls keep the cache already
		// held.
		if (cache == null){
        	cache = cacheManager.getCache("emlCache");
        }
	}

	@Override
	public void run(){
		String alertPath = null;
		
		try{
			if(NotifyUtil.existEmlSnapFile(mainPath+"/snap")) {
				taskExecutor.execute(new EmlExecutor(gwdao, cache, mainPath));  			
			}
		}catch(Exception e){
			log.error(alertPath + " Thread down : \n", e);
		}
	}
}

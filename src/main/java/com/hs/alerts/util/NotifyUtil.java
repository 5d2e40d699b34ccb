package com.hs.alerts.util;

import com.hs.frmwk.xml.dom.Element;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 멀티턴파일 관리시 사용되는 Util
 */
public class NotifyUtil {
	private static Logger log = Logger.getLogger(NotifyUtil.class);

	/**
	 * Notify 가 존재하는지 조사
	 * @param szDataFilePath	알림화일 경로
	 * @return	true:invoke / false:not invoke
	 * @throws Exception
	 */
	public static boolean existNotify(String szDataFilePath) throws Exception 
	{
		// Returns true if any file ends in ".not", or if any other file is older than 10 seconds.
		String[] szListTxt =  null;
		// 파일관리 디텍토리에서 화일을 가져옴
		try {
			File fileData = new File(szDataFilePath);
			
			// 화일 디텍토리에 쓸 수 없다면 만들어 준다.
			if(!fileData.canWrite()){
				mkdirPath(fileData);
			}
			
			// 디랙토리에 notify 알림이 없으면 false 리턴
			IntraFilter fileFilter = new IntraFilter(1, "not",10);
			szListTxt = fileData.list(fileFilter);
			// list returns null when the path is not a directory or cannot be read.
			if(szListTxt == null || szListTxt.length <= 0){
				return false;			
			}else{
				return true;			
			}
		} catch (Exception e) {
			throw e;
		} 
	}
	
	/**
	 * 파일 기준으로 알림 스냅샷 파일이 존재하는지 조사
	 * @param szSnapFilePath
	 * @return	true:notify invoke / false:notify not invoke
	 * @throws Exception
	 */
	public static boolean existAlertSnapFile(String szSnapFilePath) throws Exception 
	{
		String[] szListTxt =  null;
		// 파일관리 디렉토리에서 화일을 가져옴
		try {
			File fileData = new File(szSnapFilePath);
			
			// 화일 디텍토리에 쓸 수 없다면 만들어 준다.
			if(!fileData.canWrite()){
				mkdirPath(fileData);
			}
			
			// 디랙토리에 Snap File 없으면 false 리턴
			IntraFilter fileFilter = new IntraFilter(2, "_",10);
			szListTxt = fileData.list(fileFilter);
			if(szListTxt == null || szListTxt.length <= 0){
				return false;			
			}else{
				return true;			
			}
		} catch (Exception e) {
			throw e;
		} 
	}

	/**
	 * 파일 기준으로 알림 스냅샷 파일이 존재하는지 조사
	 * @param szSnapFilePath
	 * @return	true:notify invoke / false:notify not invoke
	 * @throws Exception
	 */
	public static boolean existEmlSnapFile(String szSnapFilePath) throws Exception 
	{
		String[] szListTxt =  null;
		// 파일관리 디렉토리에서 화일을 가져옴
		try {
			File fileData = new File(szSnapFilePath);
			
			// 화일 디텍토리에 쓸 수 없다면 만들어 준다.
			if(!fileData.canWrite()){
				mkdirPath(fileData);
			}

			// Matches names starting with "deli" in any case.
			IntraFilter fileFilter = new IntraFilter(2, "deli",10);
			szListTxt = fileData.list(fileFilter);
			if(szListTxt == null || szListTxt.length <= 0){
				return false;			
			}else{
				return true;			
			}
		} catch (Exception e) {
			throw e;
		} 
	}
	
	/**
	 * 파일 경로를 만든다.
	 * @param fileP
	 * @throws Exception
	 */
	private static void mkdirPath(File fileP) throws Exception{
		// 화일 디텍토리 만들기
		if(fileP.mkdirs()){
			;
		}else {
			String szError = "Can't Make Directory : " + fileP.getAbsolutePath();
			log.debug(szError);
			throw new Exception(szError);
		}
	}

	/**
	 * XML 에서 지정한 Tag 의 String 값을 가져온다.
	 * @param elRoot	xml root node
	 * @param key		tag name(root node 밑 한단계)
	 * @return Tag String Value
	 */
	public static String getElementChildString(Element elRoot, String key) {
		// elRoot must not be null; a missing child gives an empty string.
		Element el = elRoot.getChild(key);
		String szResult = "";
		
		if (el != null) {
			szResult = el.getText();
		}
		return szResult;
	}
	
	public static void moveWorkFileToError(File workFile, String path) {
		File errorFile = new File(path);

		if (!errorFile.exists()) errorFile.mkdirs();
		
		errorFile = new File(path + "/" + workFile.getName());
		// If the rename fails the file stays in place, and the failure is logged.
		if (!workFile.renameTo(errorFile)) log.error("Can't move " + workFile + " to " + path);
	}
}

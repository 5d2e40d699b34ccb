/*
 * Turns newly delivered mail into UDP notifications sent to the recipients' client machines.
 * sendNotification pairs each marker in monitoringPath/snap with a same-named work file and parses
 * the same-named message from the sibling tmp folder. It then builds an EmlAlertStruct with
 * createAlertStruct, finds recipient hosts through GWServiceDAO, and sends one packet per host
 * with sendNotify. The shared cache records user-and-message pairs already notified, so repeats
 * are skipped while an entry stays cached. Header values pass through prepareString, which
 * normalises charset names and decodes MIME encoded words.
 */
package com.hs.alerts.gathering.eml;

import com.hs.alerts.dao.GWServiceDAO;
import com.hs.alerts.info.EmlAlertStruct;
import com.hs.alerts.info.User;
import com.hs.alerts.util.NotifyUtil;
import com.hs.alerts.util.PackDataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class EmlExecutor implements Runnable {

	private final Logger log = Logger.getLogger(getClass());	
	/**
	 * UDP port on each recipient's client that receives the packet.
	 */
	private final int port = 7333;		
	/**
	 * Width of the ASCII header that createSendData puts before the payload.
	 */
	private final int headerSize = 10;
	private final String notifyType = "02";	///notify type eml = 02
	private final String msgType = "0";
	static final String GROUPWARE_MAILER = "handy-groupware";
	
	private GWServiceDAO gwdao;	
	private Cache cache = null;
	private String monitoringPath;
	private String emlPath;
	private String errorPath;
	
	public EmlExecutor(GWServiceDAO gwdao, Cache cache, String monitoringPath) {
		this.gwdao = gwdao;
		this.cache = cache;
		this.monitoringPath = monitoringPath;
		// emlPath is a sibling tmp folder: for monitoringPath "/data/alert" it is "/data/tmp", and
		// errorPath is "/data/alert/error". The path must contain a '/'.
		emlPath = monitoringPath.substring(0, monitoringPath.lastIndexOf("/")) + "/tmp";
		errorPath = monitoringPath+"/error";
	}	
		
	public void run() {
		// Runs the batch at minimum thread priority; an exception from sendNotification ends the
		// batch and is only logged.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try{
			sendNotification();
		}catch(Exception e){
			log.error("Send Notify Failed:", e);
		}			
	}
		
	private void sendNotification() throws Exception {
		File snapFolder = new File(monitoringPath + "/snap");
		// listFiles returns null when the snap folder does not exist; the length access below then
		// throws to run.
		File[] snapFiles = snapFolder.listFiles();
		File snapFile = null;
		File workFile = null;
		File emlFile = null;
		List<String> workList = new ArrayList<String>();
		
		// Each snap file is a marker that is deleted either way; only a marker with a same-named
		// file in monitoringPath queues that file for processing.
		for (int i = 0; i < snapFiles.length; i++) {			
			snapFile = snapFiles[i];					    		
    		workFile = new File(monitoringPath+"/"+snapFile.getName());
			if(workFile.exists()){ //작업 파일이 있을 경우
				workList.add(workFile.getAbsolutePath());
				snapFile.delete();
			}else{ 
				snapFile.delete();
			}
		}
		
		workFile = null;
		MimeMessage msg = null;
		BufferedInputStream bis = null;
		FileInputStream fis = null;
		List<User> hosts = null;
		EmlAlertStruct eas = null;

		// Session built from system properties, used here only to parse the stored messages.
		if (workList.size() > 0) {			
			Properties props = System.getProperties();
			Session session = Session.getInstance(props, null);			
			for (int i = 0; i < workList.size(); i++) {
				try {
					workFile = new File(workList.get(i));
					// The message itself lives in emlPath under the work file's name.
					emlFile = new File(emlPath+"/"+workFile.getName());
		            fis = new FileInputStream(emlFile);
		            bis = new BufferedInputStream(fis);
		            msg = new MimeMessage(session, bis);
		            if (msg == null) { 
						throw new Exception("MimeMessage Create Failed");
		            }
		                
		            eas = createAlertStruct(msg);
		            hosts = getUserHostList(eas, workFile);
		            // continue still passes through finally, so the work and message files are
		            // deleted even when no host matched. A null host list throws here and takes
		            // the error path.
		            if(hosts.size() == 0) continue;
		            
	            	sendNotify(eas, hosts);	        						
				} catch(Exception e) {		
					log.error("EmlExecutor: ", e);
					// The error path hands the work file to NotifyUtil for errorPath before
					// finally runs.
					NotifyUtil.moveWorkFileToError(workFile, errorPath);
					continue;
				} finally {
					// Closing or deleting can fail when a stream was never opened; that exception
					// is swallowed so the loop moves on to the next file.
					try {
						msg = null;
						fis.close();
						bis.close();
						workFile.delete();
						emlFile.delete();							
					} catch (Exception e) {}
				}
			}
		}		
	}
	
	private void sendNotify(EmlAlertStruct eas, List<User> hosts){
		DatagramPacket output = null;
		DatagramSocket socket= null;
		InetAddress server = null;		
		User host = null;
		Element sentHost = null;		
		String sentKey = null;
		byte[] sendData = null;
		int i=0;
		
		try{						
			for (i = 0; i < hosts.size(); i++) {
				try {
					host = hosts.get(i);
					//중복된 host는 다시 보내지않는다.
					sentKey = host.getId() + "-" + eas.getMessageId();
					sentHost = cache.get(sentKey);
					if(sentHost != null) {
						continue;
					} else if(eas.getMessageId() != null) {
						sentHost = new Element(sentKey, null);
						cache.put(sentHost);	
					}
					
					// Each host gets its own socket, which finally closes after the single
					// datagram goes out.
					socket = new DatagramSocket();														
					sendData = createSendData(eas, host);
					server = InetAddress.getByName(host.getClientIP());
					
					output = new DatagramPacket(sendData, sendData.length, server, port);
					socket.send(output);
					
					log.debug(Integer.toHexString(this.hashCode()) + " - " + eas.getMessageId() + "-" + host.getClientIP() + "-" + host.getId() + ": "+ eas.getSubject());
					
				}catch(Exception sendErr) {
					log.error("sendNotify " + host.getClientIP() + ": ", sendErr);
					// A failed send removes the key so that a later run can notify this user
					// again.
					cache.remove(sentKey);
					if(socket != null) {
						socket.close();
						socket = null;
						socket = new DatagramSocket();
					}
				} finally {
					if(socket != null) {
		                socket.close();			               		
		            }
				}				            			
			}
			Thread.yield();
		}catch(Exception e){
			log.error("sendNotify: ", e);
		}
	}
	
	/**
	 * The payload holds, in this order: notify type, message type, sender, subject, message id,
	 * sent date, view link data, receiver name and priority.
	 */
	private byte[] createSendData(EmlAlertStruct eas, User receiver) {
		byte[] sendData = null;
		String cvUrl = null;
		ByteArrayOutputStream baos = null;
		try { 		
			baos = new ByteArrayOutputStream();
			
			PackDataUtil.packDataWrite(baos, notifyType, PackDataUtil.szIOEncType, true);	//노티 타입
			PackDataUtil.packDataWrite(baos, msgType, PackDataUtil.szIOEncType, true);  	  //메세지 타입 
			PackDataUtil.packDataWrite(baos, eas.getSender(), PackDataUtil.szIOEncType, true);
			PackDataUtil.packDataWrite(baos, eas.getSubject(), PackDataUtil.szIOEncType, true);
			PackDataUtil.packDataWrite(baos, eas.getMessageId(), PackDataUtil.szIOEncType, true);
			PackDataUtil.packDataWrite(baos, new SimpleDateFormat("yyyy.MM.dd HH:mm").format(eas.getDate()), PackDataUtil.szIOEncType, true);
						
			//clicknView Url
			cvUrl = "/wma/fld.do?acton=viewmsgid&popup=true&path=INBOX&msgid=" + eas.getMessageId() + "&key=" + receiver.getKey();
			
			PackDataUtil.packDataWriteCVData(baos, PackDataUtil.getClicknViewData("002", cvUrl), PackDataUtil.szIOEncType, true);			
						
			PackDataUtil.packDataWrite(baos, receiver.getName(), PackDataUtil.szIOEncType, true);
			PackDataUtil.packDataWrite(baos, new Integer(eas.isHighPriority()).toString(), PackDataUtil.szIOEncType, true);
			
			// Header layout is the payload length in decimal followed by notifyType, left-padded
			// with '0' to 10 bytes: a 245-byte payload gives "24502", so the header is
			// "0000024502".
			sendData = new byte[baos.toByteArray().length+headerSize];
			
			String typeASize = new String(Integer.toString(sendData.length - headerSize)+notifyType);
			byte[] type = new byte[headerSize];
						
			for(int i=0; i<type.length; i++){
				type[i] = '0';
			}
			
			int j = headerSize-typeASize.length();
			
			for(int i=0; i<typeASize.length(); i++){
				type[j+i] = (byte)typeASize.charAt(i);
			}		
			
			try{
				System.arraycopy(type, 0, sendData, 0, type.length);
				System.arraycopy(baos.toByteArray(), 0, sendData, type.length, baos.toByteArray().length);
			}catch(Exception e){
				log.error(e);
			}
		} catch (Exception e) {
			log.error("setSendData Failed: ", e);
		}

		return sendData;
	}
	
	private EmlAlertStruct createAlertStruct(MimeMessage msg) {
		EmlAlertStruct eas = null;
		User senderInfo = null;
		
		try {
			eas = new EmlAlertStruct();		
			
			// Only mail stamped with the groupware X-Mailer value gets a database sender lookup,
			// keyed by the X-From-ID header and the first From address.
			if(GROUPWARE_MAILER.equals(getHeaderString(msg, "X-Mailer"))) {
				eas.setHandyGroupwareMailer(true);
				
				try{
					Address[] sender = msg.getFrom();
					if (sender != null) {
						String senderEmail  =  ((InternetAddress) sender[0]).getAddress();
						senderInfo = gwdao.getSenderInfo(getHeaderString(msg, "X-From-ID"), senderEmail);			
					}
				} catch(Exception e) {}
				
				// A sender that is found shows as "name(position) department"; otherwise the
				// decoded From header is used below.
				if(senderInfo != null) {
					eas.setSenderId(senderInfo.getId());
					eas.setSender(senderInfo.getName() + "(" +senderInfo.getPosName() + ") " + senderInfo.getDeptName());
				}
				
			}
			
			if(eas.getSender() == null)
				eas.setSender(getAddressHeader(msg, "From"));
							
			eas.setDate(msg.getSentDate());								
			eas.setSubject(getHeaderString(msg, "Subject"));
			// Angle brackets are stripped, so "<abc@host>" becomes "abc@host". A null Message-ID
			// throws here, and the partly filled struct is still returned after logging.
			eas.setMessageId(msg.getMessageID().replaceAll("<|>", ""));
			eas.setFlag(getHeaderString(msg, "X-Priority"));
		} catch (Exception e){
			log.error("Can't Create AlertStruct: ", e);
		} 
		return eas;
	}
	
	private List<User> getUserHostList(EmlAlertStruct eas, File workFile){
		List<User> hosts = null;
		String[] emailList = null;
		
		try {
			// Groupware mail is resolved first by message id; when that gives null or no rows, the
			// addresses listed in the work file are used instead. Any exception returns null.
			if(eas.isHandyGroupwareMailer()){
				hosts = gwdao.getRecipientHosts(eas.getMessageId());	
				if(hosts != null && hosts.size() > 0){
					return hosts;					
				}
			} 							
			
			emailList = getRecipients(workFile);
			hosts = gwdao.getRecipientHosts(emailList);
		
		} catch(Exception e) {
			log.error("getUserHostList : ", e);
			return null;
		}
		
		return hosts;
	}
	
	private String[] getRecipients(File workFile) {
		BufferedReader br = null;
		FileReader fr = null;
		
		try {
			StringBuffer fileData = new StringBuffer();			
			fr = new FileReader(workFile);
			br = new BufferedReader(fr);
			char[] buf = new char[1024];
			int numRead = 0;
			
			while((numRead = br.read(buf)) != -1){
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}			
			br.close();			
			return fileData.toString().split("[\\s|\\t|\\n]");	
		} catch(Exception e){
			e.printStackTrace();
		}finally{
		
			try{
				br.close();
			}catch(IOException ignored){}
		}
		return null;
	}	

	private String getAddressHeader(MimeMessage msg, String name) throws Exception {
		
		// Multiple headers of this name are joined with commas, and quotes are removed before
		// decoding.
		String s = msg.getHeader(name,",");
		
		if (s == null) return null;
		
		s = replaceSubEncodingStr(s);
		s = s.replaceAll("\"", "");
		return prepareString(s);
	}
		
	/**
	 * A missing header or any error gives "", and only the first occurrence is used.
	 */
	private String getHeaderString(MimeMessage msg, String headerName){

        String[] hdr = null;
		
		try {
			hdr = msg.getHeader(headerName);
			if (hdr == null) return "";			
			return prepareString(hdr[0]);
		} catch (Exception e) {
			return "";
		}
	}	
	
	private String prepareString(String str) {		
		if (str == null) return ""; 
		
		str       = replaceSubEncodingStr(str);
		// Text before the first encoded word is kept as is and the rest is MIME-decoded; a decoded
		// result ending in ',' or ';' loses that last character.
		int startPoint = str.indexOf("=?");   //encoding start point
		
		if (startPoint >= 0) {
			String prefix = str.substring(0,startPoint);			
			str = str.substring(startPoint);			
			try {				
				String decodeText = prefix + MimeUtility.decodeText(str); 
				
				//인코딩 주소 중 끝에 콤마나 세미콜론이 붙을 경우 삭제	
				int len = decodeText.length() - 1;
				char ch = decodeText.charAt(len);
				
				return (',' == ch || ';' == ch) ? decodeText.substring(0, len) : decodeText;		
			} catch (UnsupportedEncodingException e) {
			}
		}				
		// Without encoded words, the text is re-encoded with the charset chosen by getEncodingType
		// and read back with the platform default charset.
		String encodingType = this.getEncodingType(str);			
		try {			
			return new String(str.getBytes(encodingType)); 							
		} catch (UnsupportedEncodingException e) {
			log.error("WmaUtil.prepareString new string error");
			return str;
		}		
	}	
	
	/**
	 * Tries ISO-8859-1, EUC-KR and KSC5601 in order and picks the first whose bytes, read back
	 * with the platform default charset, contain a Hangul syllable; ISO-8859-1 is also the
	 * fallback.
	 */
	private String getEncodingType(String source) {
		try{
			if (this.checkHangul(new String(source.getBytes("ISO-8859-1")))){
				return "ISO-8859-1";
			}else if (this.checkHangul(new String(source.getBytes("EUC-KR")))){
				return "EUC-KR";
			}else if(this.checkHangul(new String(source.getBytes("KSC5601")))){
				return "KSC5601";
			} else return "ISO-8859-1";			
		}catch(UnsupportedEncodingException ue){
			log.error("Unsupported Encoding Type");
			return "ISO-8859-1";
		}					
	}
	
	private String replaceSubEncodingStr(String str){
		//비표준 charset 명칭 보정
		if(str.indexOf("IBM-euc") > 0){	
			str = str.replaceAll("IBM-euc", "euc-");
		} else if(str.indexOf("ks_c_5601-1987") > 0){
			str = str.replaceAll("ks_c_5601-1987", "euc-kr");
		} else if(str.indexOf("ks_c_5601") > 0){
			str = str.replaceAll("ks_c_5601", "euc-kr");
		} else if(str.indexOf("iso-2022-kr") > 0){
			str = str.replaceAll("iso-2022-kr", "euc-kr");	
		}
		// For example "...?==?..." becomes "...?= =?...", so MimeUtility sees two separate words.
		if(str.indexOf("?==?") > 0){	//붙어있는 인코딩 단어 분리
			str = replace(str, "?==?", "?= =?");	
			return str;
		} 	
		return str;		
	}
	
	/**
	 * Literal replace-all without regex: replace("a?==?b?==?c", "?==?", "?= =?") gives "a?= =?b?=
	 * =?c", and with no match the source comes back unchanged.
	 */
	private String replace(String source, String find, String replace) {		
		int offset = source.indexOf(find);
		
		if (-1 != offset){			
			int findLen = find.length();
			int start = 0;
			StringBuffer sb = new StringBuffer();
			
			while (offset != -1) {
				sb.append(source.substring(start, offset));
				sb.append(replace);
				start = offset + findLen;
				offset = source.indexOf(find, start);
			}
			
			sb.append(source.substring(start));			
			return sb.toString();
			
		} else return source;		
	}
	
	/**
	 * Returns true at the first character found in the Hangul syllables block and false when none
	 * is found.
	 */
	private boolean checkHangul(String s){
		//char array가 가(AC00)~힣(D7A3)안에 있는지 파악
		char[] arr = s.toCharArray();
		
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] >= 44032 	&& arr[i] <= 55203) {
				return true;
			}
		}
		return false;
	}
		
	private final String messengerBodyString = "<table width='330' height='210' border='0' cellpadding='0' cellspacing='0' class='table_bg01'>\n"
        + "	<tr>\n"
        + "		<td align='center' valign='top'>\n"
        + "			<table width='290' height='50' border='0' cellpadding='0' cellspacing='0'>\n"
        + "				<tr>\n"
        + "					<td align='center' class='%s'>\n"
        + "						<img src='Resource/img/${skinColor}/NOTICE_ICO.PNG' width='40' height='50' align='absmiddle'>\n"
        + "						<span id='notifyType' value='2'>새 편지가 도착했습니다.</span>\n"
        + "					</td>\n"
        + "				</tr>\n"
        + "			</table>\n"
        + "			<table width='300' border='0' cellspacing='0' cellpadding='0'>\n"
        + "				<tr>\n"
        + "					<td class='ctitle'>\n"
        + "						<img src='Resource/img/BULLET_ARROW.GIF' width='3' height='5' hspace='3' align='absmiddle'>\n"
        + "						<span id='notifyEmergencyType' value='%s'>제목</span>\n"
        + "					</td>\n"
        + "					<td class='ctext'>\n"
        + "						<span id='notifySubject' class='ctextEllipsis'>%s</span>\n"
        + "					</td>\n"
        + "				</tr> \n"
        + "				<tr> \n"
        + "					<td class='ctitle'>\n"
        + "						<img src='Resource/img/BULLET_ARROW.GIF' width='3' height='5' hspace='3' align='absmiddle'>보낸사람\n"
        + "					</td>\n"
        + "					<td class='ctext'>\n"
        + "						<span id='notifySender'>%s</span>\n"
        + "					</td>\n"
        + "				</tr>\n"
        + "				<tr> \n"
        + "					<td class='ctitle'>\n"
        + "						<img src='Resource/img/BULLET_ARROW.GIF' width='3' height='5' hspace='3' align='absmiddle'>도착일시\n"
        + "					</td>\n"
        + "					<td class='ctext'>\n"
        + "						<span id='notifyDate'>%s</span>\n"
        + "					</td>\n"
        + "				</tr>\n"
        + "				<tr> \n"
        + "					<td colspan='2' align='right'>\n"
        + "						<a href='#' onFocus='this.blur()' onclick='return run();'><img src='Resource/img/${locale}/BTN_B_VIEW.GIF' width='49' height='23' hspace='2' vspace='5' border='0'></a>\n"
        + "						<a href='#' onFocus='this.blur()' onclick='return ForceClose();'><img src='Resource/img/${locale}/BTN_B_CONFIRM.GIF' width='49' height='23' vspace='5' border='0'></a>\n"
        + "					</td>\n"
        + "				</tr>\n"
        + "			</table>\n"
        + "		</td>\n"
        + "	</tr>\n"
        + "</table>";
	
	private final String messengerXmlString = "<message\n"
        + "	from='%s'\n"
        + "	to='%s'\n"
        + "	type='%s'\n"
        + "	id='handy:gw:message'>\n"
        + "	<title><![CDATA[%s]]></title>\n"
        + "	<subject><![CDATA[%s]]></subject>\n"
        + "	<body><![CDATA[%s]]></body>\n"
        + "	<link><![CDATA[%s]]></link>\n"
        + "	<senderName><![CDATA[%s]]></senderName>\n"
        + "	<sendTime>%s</sendTime>\n"
        + "	<emergencyType>%s</emergencyType>\n"
        + "	<notifyType>2</notifyType>\n"
        + "</message>\n";
}

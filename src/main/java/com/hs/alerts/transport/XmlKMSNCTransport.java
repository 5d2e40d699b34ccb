/*
 * Builds the KMS notice datagram, sharing notify type "10" and message type "10" with the common
 * alert. It carries two multi-line text blocks: one with board name, time and body, and one with
 * icon, subject and sender. Time, a click&view block keyed "010" with szUrl, and a flag follow.
 * The body is then prefixed with the 10-byte length-and-type header for the inherited run to send.
 */
package com.hs.alerts.transport;

import com.hs.alerts.util.NotifyUtil;
import com.hs.alerts.util.PackDataUtil;
import com.hs.frmwk.xml.dom.Element;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * KMS 공지알림에 사용됨.
 */
public class XmlKMSNCTransport extends NotifyClientTransport {

    private final String notifyType = "10";

    @Override
    public void setSendData (Element el, List<String> hosts) {                        
        
        setHosts(hosts);
        
        ByteArrayOutputStream baos = null;
        StringBuilder sb = null;
        try {
            baos = new ByteArrayOutputStream();

            PackDataUtil.packDataWrite(baos, notifyType,                                                        IOEncType, true);    // notifyType
            PackDataUtil.packDataWrite(baos, "10",                                                              IOEncType, true);    // msgType

            sb = new StringBuilder();
            // Lines are joined with "\n", and the TEXT4 line has none after it, so the body ends
            // the block as is.
            sb.append("TEXT2:").append(NotifyUtil.getElementChildString(el, "szBBSName")).append("\n");
            sb.append("TEXT3:").append(NotifyUtil.getElementChildString(el, "tTime")).append("\n");
            sb.append("TEXT4:").append(NotifyUtil.getElementChildString(el, "szBody"));
            // 게시판 본문 Message Data 영역
            PackDataUtil.packDataWrite(baos, sb.toString(), IOEncType, true);
            
            sb = new StringBuilder();
            String aviFile = NotifyUtil.getElementChildString(el, "szIcon");
            // Only an empty string takes the default icon; a whitespace-only value is kept.
            if (aviFile.length() == 0) aviFile = "BBSAVI.AVI";
            sb.append("ICON:").append(aviFile).append("\n");
            sb.append("HEADER:").append(NotifyUtil.getElementChildString(el, "szSubject")).append("\n");
            sb.append("TEXT1:").append(NotifyUtil.getElementChildString(el, "szSenderName")).append("\n");
            PackDataUtil.packDataWrite(baos, sb.toString(), IOEncType, true);
            // The time value is written a second time here as its own field, after the TEXT3 copy.
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "tTime"), IOEncType, true);
            // Unlike the board alert, no zero byte follows the click&view data.
            PackDataUtil.packDataWriteCVData(baos, PackDataUtil.getClicknViewData("010", NotifyUtil.getElementChildString(el, "szUrl")), IOEncType, true);
            String data = NotifyUtil.getElementChildString(el, "nFlag");
            // A blank flag is written as "2". Otherwise the value is parsed, so non-numeric or
            // padded text throws and the outer catch leaves sendData unset.
            if (data.trim().length() > 0) {
                PackDataUtil.packDataWrite(baos, new Integer(data).toString(),                                  IOEncType, true);
            }  else {
            	PackDataUtil.packDataWrite(baos, new Integer("2").toString(),           IOEncType, true);  // 기본값
            }
            
            sendData   = new byte[baos.toByteArray().length + headerSize];
            // A 120-byte body gives "12010", stored as "0000012010".
            String typeASize = new String(Integer.toString(sendData.length - headerSize) + notifyType);
            
            byte[] type = new byte[headerSize];
            for (int i=0; i<type.length; i++) 
                type[i] = 0x30;
            
            int j=headerSize-typeASize.length();
            for (int i=0; i<typeASize.length(); i++) {
                type[j+i] = (byte)typeASize.charAt(i);
            }
                
            try {
                System.arraycopy(type,                0, sendData, 0,            type.length);
                System.arraycopy(baos.toByteArray(),  0, sendData, type.length,  baos.toByteArray().length); 
            } catch (Exception e) {
                log.error(e);
            }

        } catch (Exception e) {
            log.error("setSendData Failed : ", e);
        }
    }        
}

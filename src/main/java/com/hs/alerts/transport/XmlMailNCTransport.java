/*
 * Builds the mail alert datagram. Notify type "02", message type "2", sender, subject, a fixed
 * "00000" field, time, a click&view block keyed "00202" with szUrl, receiver and flag are written
 * through PackDataUtil in that order. The body is then prefixed with the 10-byte header of its
 * length and notify type, and the inherited run sends it.
 */
package com.hs.alerts.transport;

import com.hs.alerts.util.NotifyUtil;
import com.hs.alerts.util.PackDataUtil;
import com.hs.frmwk.xml.dom.Element;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class XmlMailNCTransport extends NotifyClientTransport {

    private final String notifyType = "02";
    private final String msgType    = "2";

    @Override
    public void setSendData (Element el, List<String> hosts) {                        
        
        setHosts(hosts);
        
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            PackDataUtil.packDataWrite(baos, notifyType,                                                        IOEncType, true);    // notifyType
            PackDataUtil.packDataWrite(baos, msgType,                                                           IOEncType, true);    // msgType
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szSenderName"),              IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szSubject"),                 IOEncType, true);
            // Written as the same literal in every mail datagram, not read from the element.
            PackDataUtil.packDataWrite(baos, "00000",                                                           IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "tTime"),                     IOEncType, true);
            PackDataUtil.packDataWriteCVData(baos, PackDataUtil.getClicknViewData("00202", NotifyUtil.getElementChildString(el, "szUrl")), IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szReceiverName"),            IOEncType, true);
            // There is no blank fallback here. An empty or non-numeric nFlag throws, the outer
            // catch logs it, and sendData keeps its old value, null on a new instance, so nothing
            // is sent.
            PackDataUtil.packDataWrite(baos, new Integer(NotifyUtil.getElementChildString(el, "nFlag")).toString(), IOEncType, true);
            
            sendData   = new byte[baos.toByteArray().length + headerSize];
            // An 85-byte body gives "8502", stored as "0000008502".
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

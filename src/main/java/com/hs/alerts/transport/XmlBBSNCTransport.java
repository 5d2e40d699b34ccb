/*
 * Builds the board alert datagram from an XML element. Each child value is written through
 * PackDataUtil in a fixed order, and a click&view block keyed "001" carries szUrl. The body is
 * then prefixed with the 10-byte header of body length and notify type "01". Once sendData is set,
 * the inherited run sends it.
 */
package com.hs.alerts.transport;

import com.hs.alerts.util.NotifyUtil;
import com.hs.alerts.util.PackDataUtil;
import com.hs.frmwk.xml.dom.Element;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class XmlBBSNCTransport extends NotifyClientTransport {

    private final String notifyType = "01";
    private final String msgType    = "1";

    @Override
    public void setSendData (Element el, List<String> hosts) {                        
        
        setHosts(hosts);
        
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            PackDataUtil.packDataWrite(baos, notifyType,                                                        IOEncType, true);    // notifyType
            PackDataUtil.packDataWrite(baos, msgType,                                                           IOEncType, true);    // msgType
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szSenderName"),              IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szBBSName"),                 IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szSubject"),                 IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szBBS_ID"),                  IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "tTime"),                     IOEncType, true);
            PackDataUtil.packDataWriteCVData(baos, PackDataUtil.getClicknViewData("001", NotifyUtil.getElementChildString(el, "szUrl")), IOEncType, true);
            baos.write(0x0);  // end click&view
            String data = NotifyUtil.getElementChildString(el, "nFlag");
            // A blank flag becomes one zero byte; otherwise it is parsed, so "007" is written as
            // "7". The check trims but the parse does not, so " 7" or any text throws. The outer
            // catch then leaves sendData as it was, null on a new instance, and run sends nothing.
            if (data.trim().length() > 0) {
                PackDataUtil.packDataWrite(baos, new Integer(data).toString(),                                  IOEncType, true);
            }  else {
                baos.write(0x0);  // flag
            }
            
            sendData   = new byte[baos.toByteArray().length + headerSize];
            // For a 57-byte body this is "5701", padded in the header to "0000005701".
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
                // toByteArray returns a new copy on each call, so the body is copied again by
                // every call here and above.
                System.arraycopy(baos.toByteArray(),  0, sendData, type.length,  baos.toByteArray().length); 
            } catch (Exception e) {
                log.error(e);
            }

        } catch (Exception e) {
            log.error("setSendData Failed : ", e);
        }
    }        
}

/*
 * Builds the common alert datagram: notify type "10", message type "10", sender, one text field
 * and time are written through PackDataUtil. The result is then prefixed with the 10-byte header
 * of body length and notify type. No click&view block or flag is written. The inherited run sends
 * the result.
 */
package com.hs.alerts.transport;

import com.hs.alerts.util.NotifyUtil;
import com.hs.alerts.util.PackDataUtil;
import com.hs.frmwk.xml.dom.Element;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class XmlCommonNCTransport extends NotifyClientTransport {

    private final String notifyType = "10";

    @Override
    public void setSendData (Element el, List<String> hosts) {                        
        
        setHosts(hosts);
        
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();

            PackDataUtil.packDataWrite(baos, notifyType,                                              IOEncType, true);    // notifyType
            PackDataUtil.packDataWrite(baos, "10",                                                    IOEncType, true);    // msgType
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "szSenderName"),    IOEncType, true);
            String data = NotifyUtil.getElementChildString(el, "szBody");
            // A whitespace-only body also counts as blank and is replaced by the subject, which is
            // written even if it is blank too.
            if (data.trim().length() == 0)
                data = NotifyUtil.getElementChildString(el, "szSubject");
            PackDataUtil.packDataWrite(baos, data,                                                    IOEncType, true);
            PackDataUtil.packDataWrite(baos, NotifyUtil.getElementChildString(el, "tTime"),           IOEncType, true);
            
            sendData   = new byte[baos.toByteArray().length + headerSize];
            // A 40-byte body gives "4010", stored as "0000004010"; with a two-digit type the
            // length can use at most eight header chars.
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
            // Any failure while packing leaves sendData as it was, null on a new instance, so run
            // sends nothing.
            log.error("setSendData Failed : ", e);
        }
    }        
}

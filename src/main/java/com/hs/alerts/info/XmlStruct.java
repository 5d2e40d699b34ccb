/*
 * Copies the text of known child elements of an XML notification element into the inherited
 * AlertStruct fields, and turns the tTime text into a Date. Any failure is logged and rethrown, so
 * fields set before the failing step keep their new values.
 */
package com.hs.alerts.info;

import com.hs.frmwk.xml.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class XmlStruct extends AlertStruct {
    
    /**
     * tTime must match this pattern, with a four-digit year, dots and 24-hour time. A missing
     * tTime yields "", which makes parse throw.
     */
    static final String DATE_FORMAT = "yyyy.MM.dd HH:mm";
    
    public void setXmlData(Element el) throws Exception{
        
        try{
            this.setSenderId(getChildString(el, "szUserID"));
            this.setSender(getChildString(el, "szSenderName"));
            
            // The client IP is appended to any existing list instead of replacing it, so calling
            // this twice leaves two entries.
            if(this.getUserHostList() == null){
                this.setUserHostList(new ArrayList<String>());
            }
            this.getUserHostList().add(getChildString(el, "szClientIP"));
            
            this.setNotifyType(getChildString(el, "szMsgType"));
            this.setSubject(getChildString(el, "szSubject"));
            this.setClickNView(getChildString(el, "szUrl"));
            this.setReceiver(getChildString(el, "szReceiverName"));
            this.setReceiverId(getChildString(el, "szReceiverID"));
            this.setEmergencyType(getChildString(el, "szEmergencyType"));
            this.setFlag(getChildString(el, "nFlag"));
            
            // A new formatter is created on each call, since one SimpleDateFormat instance must
            // not be used by several threads at once.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            this.setDate(sdf.parse(getChildString(el, "tTime")));
            
            if (log.isDebugEnabled()) {
                log.debug("------------------------------------------------");
                log.debug("Sender : " + this.getSenderId());
                log.debug("SenderId : " + this.getSender());
                log.debug("NotifyType : " + this.getNotifyType());
                log.debug("Subject : " + this.getSubject());
                log.debug("ClickNView : " + this.getClickNView());
                log.debug("receiver : " + this.getReceiver());
                log.debug("receiverId : " + this.getReceiverId());
                log.debug("EmergencyType : " + this.getEmergencyType());
                log.debug("Flag : " + this.getFlag());
                log.debug("Date : " + this.getDate());
            }
        } catch (Exception e) {
            log.error("XmlStruct : error : ", e);
            throw e;
        } 
    }
    
    /**
     * Returns "" for a missing child, so in that case the setters receive an empty string rather
     * than null.
     */
    private String getChildString(Element el, String childName){
        
        Element child = el.getChild(childName);
        
        if(child != null)
         return child.getText();
        
        return "";
    }

}

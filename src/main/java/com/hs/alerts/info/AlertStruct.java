/*
 * Holds the fields every kind of alert shares, as plain properties that callers fill through
 * setters and read through getters. No method checks or converts a value. The only derived value
 * is the host text for logging, which comes from the host list.
 */
package com.hs.alerts.info;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Alert 공통 정보를 담는 부모 Class
 * 
 */
public class AlertStruct {
    
    /**
     * The logger is made per instance from the runtime class, so each subclass logs under its own
     * class name rather than this one.
     */
    protected Logger log = Logger.getLogger(getClass());
    
    String sender;
    
    String senderId;
    
    String subject;
    
    Date date;
    
    String flag;
    
    String notifyType;
    
    String receiver;
    
    String receiverId;
    
    String clickNView;
    
    String emergencyType;
    
    /**
     * Hosts of the receiving users, one entry per host to send to. It stays null until a setter or
     * subclass fills it.
     */
    List<String> userHostList;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getClickNView() {
        return clickNView;
    }

    public void setClickNView(String clickNView) {
        this.clickNView = clickNView;
    }

    public String getEmergencyType() {
        return emergencyType;
    }

    public void setEmergencyType(String emergencyType) {
        this.emergencyType = emergencyType;
    }

    public List<String> getUserHostList() {
        return userHostList;
    }

    public void setUserHostList(List<String> userHostList) {
        this.userHostList = userHostList;
    }

    /**
     * The receivers' hosts, for logging.
     */
    public String getHost() {
        return String.valueOf(userHostList);
    }
}

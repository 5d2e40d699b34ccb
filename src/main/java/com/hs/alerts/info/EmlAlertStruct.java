/*
 * Extends AlertStruct with a message id and a mailer flag, and maps the inherited flag field to a
 * send priority.
 */
package com.hs.alerts.info;

/**
 * 
 * 부모 Alert 정보를 갖고 있는 Class
 * 
 */
public class EmlAlertStruct extends AlertStruct {
    
    String messageId;
    
    boolean isHandyGroupwareMailer;
    
    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    /**
     * Returns 1 when flag contains "high" in any case or contains "1", and 0 otherwise, so only 0
     * or 1 is returned: "High" gives 1, "11" gives 1, "3" gives 0 and null gives 0.
     */
    public int isHighPriority(){ 
        
        /*
        <!-- X-Priority 값에 따라 메일전송에 다른값을 적용
        0 : NORMAL
        1 : HIGH
        2 : LOW -->
        */
        
        if( flag == null){
            return 0;
        }
        
        if(flag.toLowerCase().indexOf("high") >= 0){
            return 1;
        } else if (flag.indexOf("1") >= 0) {
            return 1;
        } 
        
        return 0;
    }

    public boolean isHandyGroupwareMailer() {
        return isHandyGroupwareMailer;
    }

    public void setHandyGroupwareMailer(boolean isHandyGroupwareMailer) {
        this.isHandyGroupwareMailer = isHandyGroupwareMailer;
    }
}

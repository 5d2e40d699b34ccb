/*
 * Picks a new transport for a numeric alert type code, or returns null for any code without a
 * case.
 */
package com.hs.alerts.transport;

public class NotifyClientTransportFactory {

    public static NotifyClientTransport getTransport (String type) {

        int appType = 0;
        // A null or non-numeric type falls back to 4, which has no case, so null is returned.
        try { appType = Integer.parseInt(type); } catch (Exception e) { appType = 4;}
        
        switch (appType) {
        
        case 1:     // BBS Alert
            return new XmlBBSNCTransport();

        case 2:     // Mail Alert
            return new XmlMailNCTransport();

        case 9:     // KMS Alert
            return new XmlKMSNCTransport();

        case 10:     // Common Alert
            return new XmlCommonNCTransport();
        
        default:
            return null;
        
        }
    }
}

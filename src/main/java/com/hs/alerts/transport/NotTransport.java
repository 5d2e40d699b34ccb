/*
 * Packs a raw byte payload behind a 10-byte ASCII header and, when run as a thread, sends that
 * same datagram over UDP to port 7333 on each host in the list. setSendData must be called before
 * start(), since run only reads the hosts and sendData it stores. Each host gets its own socket,
 * and a failed send is logged so the loop goes on to the next host.
 */
package com.hs.alerts.transport;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.apache.log4j.Logger;

public class NotTransport extends Thread {

    private final Logger log = Logger.getLogger("com.hs.alerts");
    private final int port   = 7333;
    private final int headerSize = 10;
    
    protected final static String IOEncType = "UTF-8";
    protected static final String cvFuncName = "NotifyClicknView"; 

    protected static final String DATE_FORMAT = "yyyy.MM.dd HH:mm";

    /**
     * Overwritten with each resolved host in turn; only run uses it.
     */
    private InetAddress    server;
    private List<String>   hosts;
    private String         typeASize;
    private byte []        sendData;

    public void setSendData (List<String> hosts, String notifyType, int skipSize, byte[] byteSendData) {
        this.hosts = hosts;
        log.debug("host : " + hosts);
        
        // The payload is byteSendData less its first skipSize bytes, plus one trailing zero byte.
        // 50 bytes with skipSize 1 gives a 60-byte array that advertises 50.
        sendData   = new byte[byteSendData.length - skipSize + 1 + headerSize];
        // Digits of the payload length followed by the notify type, e.g. 50 and "01" give "5001".
        typeASize = new String(Integer.toString(sendData.length-headerSize)+notifyType);
        
        // header: payload size followed by notify type, left-padded with '0'
        byte[] type = new byte[headerSize];
        for (int i=0; i<type.length; i++) 
            type[i] = 0x30;
        // Right-aligns typeASize in the header: "5001" has length 4, so j is 6 and the header
        // reads "0000005001". Text longer than 10 chars makes j negative and throws here, outside
        // the try.
        int j=headerSize-typeASize.length();
        for (int i=0; i<typeASize.length(); i++) {
            type[j+i] = (byte)typeASize.charAt(i);
        }
            
        try {
            System.arraycopy(type,         0, sendData, 0,            type.length);
            // The final byte is never written and keeps the zero the new array starts with.
            System.arraycopy(byteSendData, skipSize, sendData, type.length,  byteSendData.length - skipSize); 
        } catch (Exception e) {
            log.error(e);
        }
        
    }
    
    @Override
    public void run () { 
        log.debug("host : " + hosts);
        if (hosts==null || hosts.size()==0) return;
        log.debug("size : " + hosts.size());
        DatagramSocket socket = null;
        DatagramPacket output = null;
        
        try {
            for (int i=0; i<hosts.size(); i++) {
                try {
                    socket = new DatagramSocket();
                    String host = hosts.get(i);
                    log.debug("host : " + host);
                    server = InetAddress.getByName(host);
        
                    output = new DatagramPacket(sendData, sendData.length, server , port);
                    socket.send(output);
                } catch (Exception sendErr) {
                    log.error(sendErr);

                    // The replacement socket is closed by the finally block. If opening it throws,
                    // that exception escapes to the outer catch and the remaining hosts are
                    // skipped.
                    if(socket != null) {
                        socket.close();
                        socket = null;
                        socket = new DatagramSocket();                             
                    }

                } finally {
                    if (socket!=null) socket.close();
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

}
